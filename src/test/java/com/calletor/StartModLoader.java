package com.calletor;

import net.neoforged.fml.loading.ModLoader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts the stand-in mod loader before JUnit loads any test class, so that the mixin targets the
 * tests name load with the mod's mixins applied.
 */
public final class StartModLoader implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // Mixins reach only classes loaded after this call, so it must run before any test
            // class loads.
            ModLoader.start();
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in mod loader did not start", e);
        }
    }
}

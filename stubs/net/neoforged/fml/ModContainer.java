package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Stand-in for NeoForge's ModContainer, handed to the mod's constructor by the loader. A registered
 * config is loaded right away, as the client host does for its CLIENT configs; with no config file
 * here, every value starts at its default.
 */
public class ModContainer {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.acceptConfig();
    }
}

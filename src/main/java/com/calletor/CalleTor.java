/*
 * Registers the mod's client config spec, CpfConfig.SPEC, with its mod container when the mod is
 * constructed.
 */
package com.calletor;

import com.calletor.config.CpfConfig;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(CalleTor.MOD_ID)
public final class CalleTor {
    public static final String MOD_ID = "calletor";
    /**
     * Version string also printed in the snapshot cache's one-time warning.
     */
    public static final String VERSION = "1.0.4";

    public CalleTor(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, CpfConfig.SPEC);
    }
}

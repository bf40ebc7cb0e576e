package net.neoforged.fml.config;

/**
 * Stand-in for NeoForge's ModConfig: only the config type that the mod registers.
 */
public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        /**
         * Only CLIENT here; NeoForge also has COMMON and SERVER.
         */
        CLIENT
    }
}

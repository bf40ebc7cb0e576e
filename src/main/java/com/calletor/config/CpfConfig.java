/*
 * Declares four boolean toggles on one shared ModConfigSpec builder, builds the spec from them,
 * and exposes each toggle through a static accessor that reads it through a single fallback
 * helper. All four toggles default to true, and the accessors pass true again as the fallback, so
 * every optimization stays on whenever its value cannot be read.
 */
package com.calletor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Runtime toggles for the individual optimizations.
 */
public final class CpfConfig
{
    /**
     * Static fields initialize in textual order, so every define must come before SPEC is built
     * from this builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue REPLACE_CURIOS_QUERY_CACHE = BUILDER
            .comment("Use Curios Performance Fix's shared equipment snapshot instead of Curios' per-query tick cache for item/predicate lookups.")
            .translation("calletor.config.replaceCuriosQueryCache")
            .define("replaceCuriosQueryCache", true);

    public static final ModConfigSpec.BooleanValue OPTIMIZE_RELICS = BUILDER
            .comment("Reuse the shared Curios snapshot for Relics equipped-curio lookups when Relics is installed.")
            .translation("calletor.config.optimizeRelics")
            .define("optimizeRelics", true);

    public static final ModConfigSpec.BooleanValue OPTIMIZE_MORE_RELICS = BUILDER
            .comment("Reuse the shared Curios snapshot for More Relics equipped-relic scans when More Relics is installed.")
            .translation("calletor.config.optimizeMoreRelics")
            .define("optimizeMoreRelics", true);

    public static final ModConfigSpec.BooleanValue OPTIMIZE_RENDER = BUILDER
            .comment("Skip Curios render-layer work for entities that have no renderable normal or cosmetic curios.")
            .translation("calletor.config.optimizeRender")
            .define("optimizeRender", true);

    /**
     * Built after all four defines; moving it above any define would leave that value out of the
     * spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private CpfConfig()
    {
    }

    public static boolean replaceCuriosQueryCache()
    {
        // The fallback passed here matches the define default, so an unreadable value behaves like
        // an untouched config.
        return get(REPLACE_CURIOS_QUERY_CACHE, true);
    }

    public static boolean optimizeRelics()
    {
        return get(OPTIMIZE_RELICS, true);
    }

    public static boolean optimizeMoreRelics()
    {
        return get(OPTIMIZE_MORE_RELICS, true);
    }

    public static boolean optimizeRender()
    {
        return get(OPTIMIZE_RENDER, true);
    }

    /**
     * Reads a value, falling back to the default when it is missing or cannot be read yet.
     */
    private static boolean get(final ModConfigSpec.BooleanValue value, final boolean defaultValue)
    {
        try
        {
            // The value is read on every call, so a changed setting applies to the next caller
            // without a restart.
            final Boolean boxed = value.get();
            return boxed == null ? defaultValue : boxed;
        }
        catch (final Throwable ignored)
        {
            // Any failure, such as reading before the config is loaded, yields the fallback
            // instead of propagating into the injected Curios, Relics or More Relics code.
            return defaultValue;
        }
    }
}

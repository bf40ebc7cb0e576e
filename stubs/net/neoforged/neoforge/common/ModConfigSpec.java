package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for NeoForge's ModConfigSpec: boolean values defined on a builder, readable and settable
 * only once the host has loaded the spec, as with the real one.
 */
public final class ModConfigSpec {
    private volatile boolean loaded;

    private ModConfigSpec() {
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The host's config load; values keep their defaults until the host sets them.
     */
    public void acceptConfig() {
        loaded = true;
    }

    public static final class Builder {
        private final List<BooleanValue> values = new ArrayList<>();

        public Builder comment(String comment) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        /**
         * Unlike NeoForge, which keys the value by this path in the config file, the stub ignores
         * path.
         */
        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec();
            for (BooleanValue value : values) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static final class BooleanValue {
        private volatile ModConfigSpec spec;
        private volatile Boolean value;

        private BooleanValue(boolean defaultValue) {
            this.value = defaultValue;
        }

        public Boolean get() {
            checkLoaded();
            return value;
        }

        /**
         * Called by the host's config load, e.g. when the user edits the config file.
         */
        public void set(Boolean value) {
            checkLoaded();
            this.value = value;
        }

        private void checkLoaded() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
        }
    }
}

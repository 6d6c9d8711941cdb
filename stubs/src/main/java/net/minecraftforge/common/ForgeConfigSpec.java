// Stand-in for Forge's ForgeConfigSpec: typed config values at dotted paths, filled from a TOML file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public void acceptConfig(UnmodifiableConfig data) {
        values.forEach(v -> v.load(data));
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** comment: text for the file above the next entry; this stand-in only reads files, so it is not kept */
        public Builder comment(String... comment) {
            return this;
        }

        /** push: enters a section */
        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            return this;
        }

        /** pop: leaves the innermost section */
        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        /** define: a boolean entry in the current section */
        public BooleanValue define(String name, boolean defaultValue) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            BooleanValue value = new BooleanValue(full, defaultValue);
            values.add(value);
            return value;
        }

        /** build */
        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /** get: the loaded value; the default until loaded, or when the entry is missing or of the wrong type */
        @Override
        public T get() {
            return value;
        }

        @SuppressWarnings("unchecked")
        void load(UnmodifiableConfig data) {
            Object raw = data.get(path);
            value = defaultValue.getClass().isInstance(raw) ? (T) raw : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }
}

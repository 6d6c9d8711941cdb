// Stand-in for Minecraft's Holder: a registry value with its key and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey: the key, empty for a direct holder */
    Optional<ResourceKey<T>> m_203543_();

    /** is(ResourceKey): whether this holder has that key */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(k -> k == key).orElse(false);
    }

    /** is(TagKey): whether this holder is in that tag */
    boolean m_203656_(TagKey<T> tag);

    /** direct: a holder with no key and no tags */
    static <T> Holder<T> m_205709_(T value) {
        return new Holder<>() {
            @Override
            public T m_203334_() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.empty();
            }

            @Override
            public boolean m_203656_(TagKey<T> tag) {
                return false;
            }
        };
    }

    /** A holder owned by a registry. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        final Set<TagKey<T>> tags = new CopyOnWriteArraySet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}

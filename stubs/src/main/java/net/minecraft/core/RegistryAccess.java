// Stand-in for Minecraft's RegistryAccess: a set of registries looked up by their keys.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** EMPTY: an access with no registries */
    Frozen f_243945_ = new ImmutableRegistryAccess(Map.of());

    /** registry: the registry for a key, if present */
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** registries: every (key, registry) entry */
    Stream<RegistryEntry<?>> m_206193_();

    /** A frozen access, as the world-creation context and the server hold. */
    interface Frozen extends RegistryAccess {
    }

    /** One registry and its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> f_206233_, Registry<T> f_206234_) {
    }

    /** A fixed access over a map of registries. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries;

        public ImmutableRegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) {
            this.registries = new LinkedHashMap<>(registries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<RegistryEntry<?>> m_206193_() {
            return registries.entrySet().stream().map(e -> new RegistryEntry(e.getKey(), e.getValue()));
        }
    }
}

// Stand-in for Minecraft's Registry: keys, values and holders of one kind.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** key: the key that names this registry */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** keySet: the ids of every entry */
    Set<ResourceLocation> m_6566_();

    /** holders: every entry's reference holder */
    Stream<Holder.Reference<T>> m_203611_();

    /** getHolder: the holder for a key, if registered */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** getHolderOrThrow */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /** get: the value for an id, or null */
    default T m_7745_(ResourceLocation id) {
        return m_203636_(ResourceKey.m_135785_(m_123023_(), id)).map(Holder.Reference::m_203334_).orElse(null);
    }
}

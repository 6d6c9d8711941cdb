// Stand-in for Minecraft's MappedRegistry: an ordered, writable registry with tags.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** register: adds a value under a key and returns its holder */
    public Holder.Reference<T> m_255290_(ResourceKey<T> valueKey, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(valueKey, value);
        // A repeated id silently replaces the earlier holder here, while Minecraft's registry
        // rejects duplicate keys.
        entries.put(valueKey.m_135782_(), ref);
        return ref;
    }

    /** bindTags: puts the holders of these ids into a tag */
    public void bindTag(TagKey<T> tag, Collection<ResourceLocation> ids) {
        // Tags only accumulate here and unknown ids are skipped, while Minecraft's binding
        // replaces all holders' tags at once.
        for (ResourceLocation id : ids) {
            Holder.Reference<T> ref = entries.get(id);
            if (ref != null) {
                ref.tags.add(tag);
            }
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return new LinkedHashSet<>(entries.keySet());
    }

    @Override
    public Stream<Holder.Reference<T>> m_203611_() {
        return entries.values().stream().collect(Collectors.toList()).stream();
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> valueKey) {
        if (valueKey == null || valueKey.m_135782_() == null || !valueKey.m_211136_().equals(key.m_135782_())) {
            return Optional.empty();
        }
        return Optional.ofNullable(entries.get(valueKey.m_135782_()));
    }
}

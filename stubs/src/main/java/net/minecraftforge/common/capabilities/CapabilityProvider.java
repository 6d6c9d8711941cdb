// Stand-in for Forge's CapabilityProvider: the attached capabilities of a level, saved and loaded with it.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Unlike Forge's CapabilityProvider, this one has no invalidate or revive step, so getCapability
 * keeps answering after its owner is removed.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** gatherCapabilities: posts AttachCapabilitiesEvent and keeps what was attached */
    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps.putAll(event.getCapabilities());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider provider : caps.values()) {
            LazyOptional<T> result = provider.getCapability(cap, side);
            if (result.isPresent()) {
                return result;
            }
        }
        return LazyOptional.empty();
    }

    /** serializeCaps: each serializable provider's NBT under its key */
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        caps.forEach((key, provider) -> {
            // Only a CompoundTag result is saved. Forge stores each serializable provider's tag
            // whatever its type, and returns null rather than an empty tag when nothing is
            // attached.
            if (provider instanceof INBTSerializable<?> s && s.serializeNBT() instanceof CompoundTag nbt) {
                tag.m_128365_(key.toString(), nbt);
            }
        });
        return tag;
    }

    /** deserializeCaps: hands each provider the NBT saved under its key */
    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        caps.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> s && tag.m_128425_(key.toString(), CompoundTag.TAG_COMPOUND)) {
                ((INBTSerializable<CompoundTag>) s).deserializeNBT(tag.m_128469_(key.toString()));
            }
        });
    }
}

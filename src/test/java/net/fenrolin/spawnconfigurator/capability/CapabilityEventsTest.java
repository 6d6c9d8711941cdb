/*
 * Tests CapabilityEvents.Provider directly by passing fresh attach events for a server's levels to
 * the handler. One test fills a Provider, copies its saved data into a second Provider, and then
 * loads an empty Provider's data to show that every field resets to null or false. The other test
 * checks that levels other than f_46428_ get no capability.
 */
package net.fenrolin.spawnconfigurator.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.fenrolin.spawnconfigurator.TestHost;

import org.junit.jupiter.api.Test;

class CapabilityEventsTest {
    /**
     * A fresh server for each test instance, which supplies the levels the attach events wrap.
     */
    private final MinecraftServer server = TestHost.newServer();

    @SuppressWarnings("unchecked")
    private ICapabilitySerializable<CompoundTag> attach(ResourceKey<Level> dimension) {
        AttachCapabilitiesEvent<Level> event = new AttachCapabilitiesEvent<>(Level.class, server.m_129880_(dimension));
        CapabilityEvents.onAttachCapabilitiesEvent(event);
        return (ICapabilitySerializable<CompoundTag>) event.getCapabilities().get(CapabilityEvents.SPAWN_CONFIG_ID);
    }

    @Test
    void overworldProviderKeepsTheConfigurationAcrossSaveAndLoad() {
        ICapabilitySerializable<CompoundTag> provider = attach(Level.f_46428_);
        ISpawnConfigCapability cap = provider.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY).orElseThrow(AssertionError::new);
        cap.setSelectedDimension(ResourceLocation.parse("minecraft:the_nether"));
        cap.setSelectedBiome(ResourceLocation.parse("minecraft:crimson_forest"));
        cap.setExactSpawnPoint(new BlockPos(192, 32, -128));
        cap.setSpawnConfigAppliedToWorld(true);

        // A second Provider plays the level loaded from disk: it starts empty and takes in the
        // first one's saved tag.
        ICapabilitySerializable<CompoundTag> loaded = attach(Level.f_46428_);
        loaded.deserializeNBT(provider.serializeNBT());
        ISpawnConfigCapability copy = loaded.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY).orElseThrow(AssertionError::new);
        assertEquals(ResourceLocation.parse("minecraft:the_nether"), copy.getSelectedDimension());
        assertEquals(ResourceLocation.parse("minecraft:crimson_forest"), copy.getSelectedBiome());
        assertEquals(new BlockPos(192, 32, -128), copy.getExactSpawnPoint());
        assertTrue(copy.isSpawnConfigAppliedToWorld());

        ICapabilitySerializable<CompoundTag> empty = attach(Level.f_46428_);
        // Loading an empty Provider's tag into loaded clears the fields seen through copy, which
        // shows the same instance is overwritten in place.
        loaded.deserializeNBT(empty.serializeNBT());
        assertNull(copy.getSelectedDimension());
        assertNull(copy.getSelectedBiome());
        assertNull(copy.getExactSpawnPoint());
        assertFalse(copy.isSpawnConfigAppliedToWorld());
    }

    @Test
    void onlyTheOverworldGetsTheCapability() {
        // The handler adds nothing for f_46429_. For f_46430_, the capabilities the server itself
        // attached are checked instead.
        assertNull(attach(Level.f_46429_));
        assertFalse(server.m_129880_(Level.f_46430_).getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY).isPresent());
    }
}

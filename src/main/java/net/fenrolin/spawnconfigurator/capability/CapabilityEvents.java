/*
 * Gives level f_46428_ a spawn config capability. The register handler declares
 * ISpawnConfigCapability, and the attach handler adds a Provider to each level whose key equals
 * Level.f_46428_. The Provider's single SpawnConfigCapability is written and read back through its
 * serialize and deserialize calls. Other code reaches the stored data by asking that level for
 * SPAWN_CONFIG_CAPABILITY.
 */
package net.fenrolin.spawnconfigurator.capability;

import com.mojang.logging.LogUtils;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;

import org.slf4j.Logger;

/**
 * Registers the spawn configuration capability and attaches it to the overworld, where the login
 * and packet handlers look it up. It is saved and loaded with that level.
 */
public class CapabilityEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The anonymous CapabilityToken subclass carries the type argument that CapabilityManager
     * resolves.
     */
    public static final Capability<ISpawnConfigCapability> SPAWN_CONFIG_CAPABILITY = CapabilityManager.get(new CapabilityToken<>(){});

    /**
     * The key under which the Provider is added to a level's capabilities. Tests read the Provider
     * back by this key.
     */
    public static final ResourceLocation SPAWN_CONFIG_ID = ResourceLocation.parse(SpawnConfigurator.MOD_ID + ":spawn_config");

    public static void onRegisterCapabilitiesEvent(RegisterCapabilitiesEvent event) {
        event.register(ISpawnConfigCapability.class);
        LOGGER.info("Registered spawn config capability");
    }

    public static void onAttachCapabilitiesEvent(AttachCapabilitiesEvent<Level> event) {
        // Levels other than f_46428_ get no Provider, so asking them for the capability gives an
        // empty optional.
        if (event.getObject().m_46472_().equals(Level.f_46428_)) {
            event.addCapability(SPAWN_CONFIG_ID, new Provider());
        }
    }

    /**
     * Holds one SpawnConfigCapability for a level and saves it through its own NBT methods.
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final SpawnConfigCapability instance = new SpawnConfigCapability();
        /**
         * Built once per Provider, so every lookup returns the same instance.
         */
        private final LazyOptional<ISpawnConfigCapability> optional = LazyOptional.of(() -> instance);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // orEmpty returns optional only when cap is SPAWN_CONFIG_CAPABILITY and an empty one
            // otherwise. The side is ignored.
            return SPAWN_CONFIG_CAPABILITY.orEmpty(cap, optional);
        }

        @Override
        public CompoundTag serializeNBT() {
            // Delegates to the instance, so the saved tag has whatever layout
            // SpawnConfigCapability writes.
            return instance.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            instance.deserializeNBT(nbt);
        }
    }
}

package net.fenrolin.spawnconfigurator.capability;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for the capability that stores spawn configuration data.
 */
public interface ISpawnConfigCapability {
    /**
     * Gets the ResourceLocation of the selected dimension ID.
     * @return ResourceLocation of the dimension ID, or null if not set
     */
    @Nullable
    ResourceLocation getSelectedDimension();
    
    /**
     * Sets the selected dimension by ID
     * @param dimension ResourceLocation of the dimension ID
     */
    void setSelectedDimension(@Nullable ResourceLocation dimension);
    
    /**
     * Gets the selected biome resource location
     */
    @Nullable
    ResourceLocation getSelectedBiome();
    
    /**
     * Sets the selected biome
     */
    void setSelectedBiome(@Nullable ResourceLocation biome);
    
    /**
     * Gets the exact spawn position within the biome
     */
    @Nullable
    BlockPos getExactSpawnPoint();
    
    /**
     * Sets the exact spawn position
     */
    void setExactSpawnPoint(@Nullable BlockPos pos);
    
    /**
     * Checks if the spawn config has been applied to a world
     */
    boolean isSpawnConfigAppliedToWorld();
    
    /**
     * Sets whether the spawn config has been applied to a world
     */
    void setSpawnConfigAppliedToWorld(boolean applied);
}

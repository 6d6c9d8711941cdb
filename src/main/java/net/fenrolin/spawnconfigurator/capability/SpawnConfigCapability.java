/*
 * Holds one set of spawn settings in mutable fields: a dimension, a biome, an exact block position
 * and a flag saying whether they were applied to a world. It converts that state to and from an
 * NBT compound tag. Unset (null) values are left out when writing and reset to null when reading,
 * so a round trip keeps null as null.
 */
package net.fenrolin.spawnconfigurator.capability;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the spawn configuration capability
 */
public class SpawnConfigCapability implements ISpawnConfigCapability {
    /**
     * All fields start unset or false, so a new instance reports no selection until the setters or
     * deserializeNBT fill them.
     */
    private ResourceLocation selectedDimension = null;
    private ResourceLocation selectedBiome = null;
    private BlockPos exactSpawnPoint = null;
    private boolean spawnConfigAppliedToWorld = false;
    
    @Override
    @Nullable
    public ResourceLocation getSelectedDimension() {
        return selectedDimension;
    }
    
    @Override
    public void setSelectedDimension(@Nullable ResourceLocation dimension) {
        this.selectedDimension = dimension;
    }
    
    @Override
    @Nullable
    public ResourceLocation getSelectedBiome() {
        return selectedBiome;
    }
    
    @Override
    public void setSelectedBiome(@Nullable ResourceLocation biome) {
        this.selectedBiome = biome;
    }
    
    @Override
    @Nullable
    public BlockPos getExactSpawnPoint() {
        return exactSpawnPoint;
    }
    
    @Override
    public void setExactSpawnPoint(@Nullable BlockPos pos) {
        this.exactSpawnPoint = pos;
    }
    
    @Override
    public boolean isSpawnConfigAppliedToWorld() {
        return spawnConfigAppliedToWorld;
    }
    
    @Override
    public void setSpawnConfigAppliedToWorld(boolean applied) {
        this.spawnConfigAppliedToWorld = applied;
    }
    
    /**
     * Serializes this capability to NBT
     */
    public CompoundTag serializeNBT() {
        // Each nullable field is written only when set, under the same key that deserializeNBT
        // reads. Dimension and biome are stored as their text form, and the position as a nested
        // compound.
        CompoundTag nbt = new CompoundTag();
        
        if (selectedDimension != null) {
            nbt.m_128359_("selectedDimension", selectedDimension.toString());
        }
        
        if (selectedBiome != null) {
            nbt.m_128359_("selectedBiome", selectedBiome.toString());
        }
        
        if (exactSpawnPoint != null) {
            nbt.m_128365_("exactSpawnPoint", NbtUtils.m_129224_(exactSpawnPoint));
        }
        
        // The flag is written every time, so any serialized tag holds at least this key, even when
        // nothing is selected.
        nbt.m_128379_("spawnConfigAppliedToWorld", spawnConfigAppliedToWorld);
        
        return nbt;
    }
    
    /**
     * Deserializes this capability from NBT
     */
    public void deserializeNBT(CompoundTag nbt) {
        // A key is accepted only if it is present with the tag type that serializeNBT writes for
        // it. A missing or differently typed entry sets the field to null, so values left from
        // earlier state never survive a load.
        if (nbt.m_128425_("selectedDimension", 8)) {
            this.selectedDimension = ResourceLocation.m_135820_(nbt.m_128461_("selectedDimension"));
        } else {
            this.selectedDimension = null;
        }
        
        if (nbt.m_128425_("selectedBiome", 8)) {
            this.selectedBiome = ResourceLocation.m_135820_(nbt.m_128461_("selectedBiome"));
        } else {
            this.selectedBiome = null;
        }
        
        if (nbt.m_128425_("exactSpawnPoint", 10)) {
            this.exactSpawnPoint = NbtUtils.m_129239_(nbt.m_128469_("exactSpawnPoint"));
        } else {
            this.exactSpawnPoint = null;
        }
        
        // The flag is read without a presence check and always overwrites the current value.
        this.spawnConfigAppliedToWorld = nbt.m_128471_("spawnConfigAppliedToWorld");
    }
}

// Stand-in for Minecraft's Registries: the keys that name the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

public final class Registries {
    private Registries() {}

    /** BLOCK */
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.m_135788_(ResourceLocation.parse("block"));
    /** BIOME */
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.m_135788_(ResourceLocation.parse("worldgen/biome"));
    /** DIMENSION_TYPE */
    public static final ResourceKey<Registry<DimensionType>> f_256787_ = ResourceKey.m_135788_(ResourceLocation.parse("dimension_type"));
    /** LEVEL_STEM */
    public static final ResourceKey<Registry<LevelStem>> f_256862_ = ResourceKey.m_135788_(ResourceLocation.parse("dimension"));
    /** DIMENSION: the keys of levels */
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.m_135788_(ResourceLocation.parse("dimension"));
}

// Stand-in for Minecraft's LevelStem: a dimension's type and its generator.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** f_63975_ is type(); generator is generator(). */
public record LevelStem(Holder<DimensionType> f_63975_, ChunkGenerator generator) {
}

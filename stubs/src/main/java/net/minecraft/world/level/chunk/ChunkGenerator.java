// Stand-in for Minecraft's ChunkGenerator: gives each position its generated block and biome.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkGenerator {
    /** The generated block at a position, for a level whose lowest y is minY. */
    public abstract BlockState blockAt(int x, int y, int z, int minY);

    /** The biome at a position. */
    public abstract Holder<Biome> biomeAt(int x, int y, int z);

    /** getSeaLevel */
    public int seaLevel() {
        return 63;
    }
}

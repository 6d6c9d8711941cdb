// Stand-in for Minecraft's NoiseBasedChunkGenerator: a small fixed layout (no noise) for the overworld, nether and end.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Overworld (sea level 63, ground top at y 63): plains around the origin; forest (trees) east at
 * x 150..400; lush caves under the plains at x 400..650 (open cave y 40..47); desert west at
 * x -400..-150; stony peaks north at z -400..-150 (stone to y 139); ocean south at z 150..400
 * (water over a floor at 40) and frozen ocean at z 400..600 (ice on top); all within |other| < 150.
 * Nether (roof of netherrack to 126, bedrock at 0 and 127): nether wastes with ground top at 34;
 * crimson forest east (x 150..400) and warped forest west (x -400..-150) on nylium with top 31;
 * a lava sea south (z 150..400) up to 31. End: the main island (radius 100, end stone 40..64) in
 * the_end (radius under 1000), a ring of end highlands (radius 1000..1300, end stone 50..70),
 * small end islands (void) beyond.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final String preset;
    private final Registry<Biome> biomes;

    public NoiseBasedChunkGenerator(String preset, Registry<Biome> biomes) {
        this.preset = preset;
        this.biomes = biomes;
    }

    private static boolean in(int v, int from, int to) {
        return v >= from && v < to;
    }

    private ResourceKey<Biome> biomeKey(int x, int y, int z) {
        switch (preset) {
            case "nether":
                if (in(x, 150, 400) && Math.abs(z) < 150) return Biomes.CRIMSON_FOREST;
                if (in(x, -400, -150) && Math.abs(z) < 150) return Biomes.WARPED_FOREST;
                return Biomes.NETHER_WASTES;
            case "end":
                double r = Math.sqrt((double) x * x + (double) z * z);
                return r < 1000 ? Biomes.THE_END : r < 1300 ? Biomes.END_HIGHLANDS : Biomes.SMALL_END_ISLANDS;
            default:
                if (Math.abs(z) < 150) {
                    if (in(x, 150, 400)) return Biomes.FOREST;
                    if (in(x, -400, -150)) return Biomes.DESERT;
                    if (in(x, 400, 650) && y < 50) return Biomes.LUSH_CAVES;
                }
                if (Math.abs(x) < 150) {
                    if (in(z, -400, -150)) return Biomes.STONY_PEAKS;
                    if (in(z, 150, 400)) return Biomes.OCEAN;
                    if (in(z, 400, 600)) return Biomes.FROZEN_OCEAN;
                }
                return Biomes.f_48202_;
        }
    }

    @Override
    public Holder<Biome> biomeAt(int x, int y, int z) {
        return biomes.m_246971_(biomeKey(x, y, z));
    }

    @Override
    public int seaLevel() {
        return preset.equals("nether") ? 32 : 63;
    }

    private static BlockState state(Block block) {
        return block.m_49966_();
    }

    @Override
    public BlockState blockAt(int x, int y, int z, int minY) {
        if (y == minY) {
            return state(Blocks.f_50752_);
        }
        ResourceKey<Biome> biome = biomeKey(x, 64, z);
        switch (preset) {
            case "nether": {
                if (y == 127) return state(Blocks.f_50752_);
                if (y > 127) return state(Blocks.f_50016_);
                if (y > 100) return state(Blocks.NETHERRACK);
                boolean lavaSea = Math.abs(x) < 150 && in(z, 150, 400);
                if (lavaSea) return state(y <= 21 ? Blocks.NETHERRACK : y <= 31 ? Blocks.LAVA : Blocks.f_50016_);
                if (biome == Biomes.CRIMSON_FOREST || biome == Biomes.WARPED_FOREST) {
                    if (y < 31) return state(Blocks.NETHERRACK);
                    if (y == 31) return state(biome == Biomes.CRIMSON_FOREST ? Blocks.f_50699_ : Blocks.f_50690_);
                    return state(Blocks.f_50016_);
                }
                return state(y <= 34 ? Blocks.NETHERRACK : Blocks.f_50016_);
            }
            case "end": {
                double r = Math.sqrt((double) x * x + (double) z * z);
                if (r < 100 && in(y, 40, 65)) return state(Blocks.END_STONE);
                if (r >= 1000 && r < 1300 && in(y, 50, 71)) return state(Blocks.END_STONE);
                return state(Blocks.f_50016_);
            }
            default: {
                int top = biome == Biomes.STONY_PEAKS ? 139 : biome == Biomes.OCEAN || biome == Biomes.FROZEN_OCEAN ? 40 : 63;
                if (in(x, 400, 650) && Math.abs(z) < 150 && in(y, 40, 48)) return state(Blocks.f_50016_);
                if (y < top - 3) return state(Blocks.STONE);
                if (y < top) return state(biome == Biomes.DESERT ? Blocks.SAND : biome == Biomes.STONY_PEAKS ? Blocks.STONE : Blocks.DIRT);
                if (y == top) {
                    if (biome == Biomes.DESERT || top == 40) return state(Blocks.SAND);
                    return state(biome == Biomes.STONY_PEAKS ? Blocks.STONE : Blocks.GRASS_BLOCK);
                }
                if (top == 40 && y < 63) return state(biome == Biomes.FROZEN_OCEAN && y == 62 ? Blocks.ICE : Blocks.WATER);
                if (biome == Biomes.FOREST && Math.floorMod(x, 12) == 6 && Math.floorMod(z, 12) == 6 && in(y, 64, 68)) {
                    return state(Blocks.OAK_LOG);
                }
                if (biome == Biomes.FOREST && in(y, 67, 70) && Math.abs(Math.floorMod(x, 12) - 6) <= 1
                        && Math.abs(Math.floorMod(z, 12) - 6) <= 1) {
                    return state(Blocks.OAK_LEAVES);
                }
                return state(Blocks.f_50016_);
            }
        }
    }
}

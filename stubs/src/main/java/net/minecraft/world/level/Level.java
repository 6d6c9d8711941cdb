// Stand-in for Minecraft's Level: an in-memory world of generated plus placed blocks, with heightmaps and biomes.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class Level extends CapabilityProvider<Level> {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ChunkGenerator generator;
    private final Map<BlockPos, BlockState> placed = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, ChunkGenerator generator) {
        super(Level.class);
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.generator = generator;
    }

    /** dimension: this level's key */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** dimensionType */
    public DimensionType m_6042_() {
        return dimensionType;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return false;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return dimensionType.minY();
    }

    /** getMaxBuildHeight: one above the highest block */
    public int m_151558_() {
        return dimensionType.minY() + dimensionType.height();
    }

    /** getSeaLevel */
    public int m_5736_() {
        return generator.seaLevel();
    }

    /** The generator of this level's blocks and biomes. */
    public ChunkGenerator generator() {
        return generator;
    }

    /** getBlockState: a placed block, else the generated one; air outside the build height */
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < m_141937_() || y >= m_151558_()) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = placed.get(pos);
        return state != null ? state : generator.blockAt(pos.m_123341_(), y, pos.m_123343_(), m_141937_());
    }

    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** setBlock: places a block (flags are accepted and ignored) */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) {
            return false;
        }
        placed.put(pos.m_7949_(), state);
        return true;
    }

    /** getHeight: one above the highest block the heightmap counts, or the minimum when none */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (type.isOpaque(m_8055_(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    /** canSeeSky: nothing but air above this position */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /** getBiome */
    public Holder<Biome> m_204166_(BlockPos pos) {
        int y = Math.max(m_141937_(), Math.min(m_151558_() - 1, pos.m_123342_()));
        return generator.biomeAt(pos.m_123341_(), y, pos.m_123343_());
    }

    @Override
    public String toString() {
        return "Level[" + dimension.m_135782_() + "]";
    }
}

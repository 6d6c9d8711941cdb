// Stand-in for Minecraft's FlatLevelSource: a generator of stacked layers from the bottom of the world, one biome.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * Keeps ChunkGenerator's sea level of 63, whereas Minecraft's FlatLevelSource reports -63.
 */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        this.settings = settings;
    }

    /** settings */
    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    @Override
    public BlockState blockAt(int x, int y, int z, int minY) {
        int top = minY;
        for (FlatLayerInfo layer : settings.getLayersInfo()) {
            top += layer.height();
            if (y < top) {
                return layer.block().m_49966_();
            }
        }
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public Holder<Biome> biomeAt(int x, int y, int z) {
        return settings.biome();
    }
}

package net.fenrolin.spawnconfigurator.world;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

import org.slf4j.Logger;

/**
 * Generates the waiting room structure in the waiting dimension.
 * This creates a simple black room with glowstone lighting for players to wait in.
 */
public class WaitingRoomGenerator {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Block states for the waiting room
    private static final BlockState BLACK_CONCRETE = Blocks.f_50505_.m_49966_();
    private static final BlockState GLOWSTONE = Blocks.f_50141_.m_49966_();

    /**
     * Generates the waiting room in the specified level.
     *
     * @param level The waiting dimension level
     */
    public static void generateWaitingRoom(ServerLevel level) {
        if (level == null) {
            LOGGER.error("Cannot generate waiting room: level is null");
            return;
        }

        LOGGER.info("Generating waiting room at {}", WaitingDimension.WAITING_ROOM_CENTER);

        // Get center position
        BlockPos center = WaitingDimension.WAITING_ROOM_CENTER;
        int size = WaitingDimension.WAITING_ROOM_SIZE;
        // With size 10 this is 5, giving an 11 by 7 by 11 box: x and z from -5 to 5, y from -3 to
        // 3 around the centre.
        int halfSize = size / 2;

        // Generate the room structure
        for (int x = -halfSize; x <= halfSize; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -halfSize; z <= halfSize; z++) {
                    // Skip interior
                    if (x > -halfSize && x < halfSize &&
                            y > -3 && y < 3 &&
                            z > -halfSize && z < halfSize) {
                        // Skips x and z from -4 to 4 and y from -2 to 2, so only the one-block
                        // shell is filled.
                        continue;
                    }

                    // Calculate position
                    BlockPos pos = center.m_7918_(x, y, z);

                    // Place black concrete
                    level.m_7731_(pos, BLACK_CONCRETE, 3);

                    // Add glowstone on ceiling in a pattern
                    if (y == 3 && x % 3 == 0 && z % 3 == 0) {
                        // Overwrites the concrete just placed. Java's % keeps -3 % 3 at 0, so x
                        // and z take -3, 0 and 3, giving 9 glowstone blocks in the ceiling.
                        level.m_7731_(pos, GLOWSTONE, 3);
                    }
                }
            }
        }

        // Clear air inside the room
        for (int x = -halfSize + 1; x < halfSize; x++) {
            // Empties the same interior the shell loop skipped, clearing blocks left from earlier
            // runs. It must run before the glowstone under the centre (y 63) is placed, since that
            // block lies inside this range.
            for (int y = -2; y < 3; y++) {
                for (int z = -halfSize + 1; z < halfSize; z++) {
                    BlockPos pos = center.m_7918_(x, y, z);
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }

        // Add a glowstone block just below the room center
        level.m_7731_(center.m_7495_(), GLOWSTONE, 3);

        LOGGER.info("Waiting room generation complete");
    }

    /**
     * Creates a chunk generator for the waiting dimension.
     *
     * @param biomeRegistry Registry of biomes to use
     * @return FlatLevelSource with plains biome
     */
    public static ChunkGenerator createChunkGenerator(Registry<Biome> biomeRegistry) {
        // The whole flat world uses plains as its single biome.
        ResourceKey<Biome> plainsBiomeKey = Biomes.f_48202_;
        Holder<Biome> plainsBiome = biomeRegistry.m_246971_(plainsBiomeKey);

        // Create flat world settings
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(
                Optional.empty(),
                plainsBiome,
                List.of()
        );

        // Add a bedrock layer through reflection
        try {
            // Any failure in this block is logged, and the generator is still built from the
            // settings without the bedrock layer.
            Method getLayersMethod =
                    FlatLevelGeneratorSettings.class.getMethod("getLayersInfo");
            List<FlatLayerInfo> layers =
                    (List<FlatLayerInfo>) getLayersMethod.invoke(settings);
            // Adds a bedrock layer one block thick to the settings' layer list.
            layers.add(new FlatLayerInfo(1, Blocks.f_50752_));
        } catch (Exception e) {
            LOGGER.error("Failed to add bedrock layer to flat world", e);
        }

        // Return as a chunk generator
        return new FlatLevelSource(settings);
    }
}

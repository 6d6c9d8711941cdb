/*
 * Checks two public helpers on their own, without a server. The generator built from the vanilla
 * biome registry must be a flat source with one layer at height 0 and nothing above it.
 * ServerSpawnConfig's static fields must be filled by setConfig and cleared by resetConfig.
 */
package net.fenrolin.spawnconfigurator.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.fenrolin.spawnconfigurator.ServerSpawnConfig;

import org.junit.jupiter.api.Test;

/** Job 13: the public helpers. */
class WaitingRoomGeneratorTest {
    @Test
    void chunkGeneratorIsFlatPlainsWithABedrockLayer() {
        // Only the biome registry is passed in; the generator takes its biome from it.
        ChunkGenerator generator = WaitingRoomGenerator.createChunkGenerator(VanillaRegistries.createLookup().m_175515_(Registries.f_256952_));
        FlatLevelSource flat = (FlatLevelSource) generator;
        assertTrue(flat.settings().biome().m_203565_(Biomes.f_48202_));
        // A single layer means only height 0 is filled; height 1 above it must be empty.
        assertEquals(1, flat.settings().getLayersInfo().size());
        assertTrue(generator.blockAt(0, 0, 0, 0).m_60713_(Blocks.f_50752_));
        assertTrue(generator.blockAt(0, 1, 0, 0).m_60795_());
    }

    @Test
    void serverSpawnConfigSetsAndResets() {
        // The arguments are the dimension id, its level key, the biome id and the exact point.
        ServerSpawnConfig.setConfig(ResourceLocation.parse("minecraft:the_end"), Level.f_46430_, ResourceLocation.parse("minecraft:the_end"), new BlockPos(0, 65, 0));
        assertTrue(ServerSpawnConfig.isConfigured);
        assertEquals(Level.f_46430_, ServerSpawnConfig.chosenDimensionKey);
        // These fields are static and shared across tests. Resetting leaves the defaults for
        // whatever runs next.
        ServerSpawnConfig.resetConfig();
        assertFalse(ServerSpawnConfig.isConfigured);
        assertNull(ServerSpawnConfig.exactSpawnPoint);
        assertNull(ServerSpawnConfig.chosenBiomeRL);
    }
}

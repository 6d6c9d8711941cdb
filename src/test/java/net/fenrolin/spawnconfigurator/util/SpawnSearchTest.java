/*
 * Exercises SpawnConfigurator.findValidSpawnInBiome, BreadthFirstSpawnFinder and
 * PlayerSpawnHandler.isSpawnPositionSafe on a fresh server's levels. The parameterised test runs
 * one biome per search branch and checks that the spot is in that biome, stands on the expected
 * ground block and passes the safety check. The other tests put hazards around known-safe spots
 * and expect rejection. They also start a search next to an unsafe first node and ask for a biome
 * the world lacks.
 */
package net.fenrolin.spawnconfigurator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;
import net.fenrolin.spawnconfigurator.TestHost;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Job 7: the spawn search branches and the safety rules they rest on. */
class SpawnSearchTest {
    /**
     * A new server per test instance, so hazards placed by one test never reach another.
     */
    private final MinecraftServer server = TestHost.newServer();

    private ServerLevel level(String id) {
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(id)));
    }

    @ParameterizedTest(name = "{1} ({3})")
    @CsvSource({"minecraft:overworld, minecraft:plains, minecraft:grass_block, surface",
            "minecraft:overworld, minecraft:stony_peaks, minecraft:stone, mountain",
            "minecraft:overworld, minecraft:lush_caves, minecraft:stone, cave",
            "minecraft:the_nether, minecraft:warped_forest, minecraft:warped_nylium, nether nylium",
            "minecraft:the_end, minecraft:end_highlands, minecraft:end_stone, end"})
    void eachBranchFindsASafeSpotInTheBiome(String dimension, String biome, String ground, String branch) {
        ServerLevel level = level(dimension);
        // The search starts at x 0, z 0. Null means no waiting player, as the last test's name has
        // it.
        BlockPos spot = SpawnConfigurator.findValidSpawnInBiome(level, ResourceLocation.parse(biome), 0, 0, null);
        assertEquals(biome, level.m_204166_(spot).m_203543_().orElseThrow().m_135782_().toString());
        // The block under the spot is compared by id with the block named in the CSV row.
        assertEquals(ground, level.m_8055_(spot.m_7495_()).m_60734_().id().toString());
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(level, spot));
        // Only the cave branch gets this extra check, and its spot must fail it.
        if (branch.equals("cave")) {
            assertFalse(level.m_45527_(spot));
        }
    }

    /**
     * The placed block stays in the level, so each case below uses its own column 10 blocks
     * further east, clear of earlier hazards.
     */
    private boolean safeWith(ServerLevel level, BlockPos spot, BlockPos where, Block block) {
        level.m_7731_(where, block.m_49966_(), 3);
        return PlayerSpawnHandler.isSpawnPositionSafe(level, spot);
    }

    @Test
    void unsafeSpotsAreRejected() {
        ServerLevel overworld = level("minecraft:overworld");
        BlockPos spot = new BlockPos(0, 64, 0);
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(overworld, spot));
        // The lava sits 2 blocks east and 1 block south of the tested spot.
        assertFalse(safeWith(overworld, spot.m_7918_(30, 0, 0), spot.m_7918_(32, 0, 1), Blocks.LAVA), "lava two blocks away");
        assertFalse(safeWith(overworld, spot.m_7918_(40, 0, 0), spot.m_7918_(40, -1, 0), Blocks.f_50450_), "magma under");
        assertFalse(safeWith(overworld, spot.m_7918_(50, 0, 0), spot.m_7918_(50, -1, 0), Blocks.f_152499_), "powder snow under");
        assertFalse(safeWith(overworld, spot.m_7918_(60, 0, 0), spot.m_7918_(60, 0, 0), Blocks.f_50083_), "fire at the feet");
        assertFalse(safeWith(overworld, spot.m_7918_(70, 0, 0), spot.m_7918_(70, 1, 0), Blocks.STONE), "no head room");
        assertFalse(safeWith(overworld, spot.m_7918_(80, 0, 0), spot.m_7918_(80, 0, 0), Blocks.WATER), "in water");

        // Two neighbours of the edge spot have both blocks below their floor replaced, opening
        // drops on two sides that should still pass.
        BlockPos edge = spot.m_7918_(90, 0, 0);
        for (BlockPos side : new BlockPos[] {edge.m_7918_(1, -1, 0), edge.m_7918_(0, -1, 1)}) {
            overworld.m_7731_(side, Blocks.f_50016_.m_49966_(), 3);
            overworld.m_7731_(side.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
        }
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(overworld, edge), "drops on two sides are fine");
        // The third side is opened in two steps: one block here and the one below it through
        // safeWith.
        overworld.m_7731_(edge.m_7918_(-1, -1, 0), Blocks.f_50016_.m_49966_(), 3);
        assertFalse(safeWith(overworld, edge, edge.m_7918_(-1, -2, 0), Blocks.f_50016_), "a cliff on three sides");

        ServerLevel end = level("minecraft:the_end");
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(end, new BlockPos(0, 65, 0)));
        // Both End spots are at y 65; only the one at x 98 is rejected.
        assertFalse(PlayerSpawnHandler.isSpawnPositionSafe(end, new BlockPos(98, 65, 0)), "the End needs a wide platform");

        ServerLevel nether = level("minecraft:the_nether");
        BlockPos wastes = new BlockPos(0, 35, 0);
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(nether, wastes));
        // The same lava placed 3 blocks out is rejected in the Nether, while the Overworld case
        // used 2 blocks.
        assertFalse(safeWith(nether, wastes, wastes.m_7918_(3, 0, 0), Blocks.LAVA), "the nether looks three blocks out for lava");
        assertFalse(PlayerSpawnHandler.isSpawnPositionSafe(nether, new BlockPos(0, 32, 200)), "over the lava sea");
    }

    /** Far from the origin, a first node in the biome that is unsafe is still searched around. */
    @Test
    void searchAwayFromTheOriginExpandsAroundItsFirstNode() {
        ServerLevel overworld = level("minecraft:overworld");
        overworld.m_7731_(new BlockPos(-160, 63, 100), Blocks.LAVA.m_49966_(), 3); // the first grid node, 50 west
        BlockPos center = new BlockPos(-110, 64, 100);
        // findSafeSpawn returns an Optional, which must hold a spot within the 200 limit.
        BlockPos spot = new BreadthFirstSpawnFinder(overworld, Biomes.DESERT, false, false).findSafeSpawn(center, 200).orElseThrow();
        assertEquals(Biomes.DESERT, overworld.m_204166_(spot).m_203543_().orElseThrow());
        assertTrue(spot.m_123333_(center) < 200 && PlayerSpawnHandler.isSpawnPositionSafe(overworld, spot), spot::toString);
    }

    @Test
    void biomeTheWorldLacksGivesNoSpotWithoutAWaitingPlayer() {
        // Without a waiting player, a biome missing from the world gives null.
        assertEquals(null, SpawnConfigurator.findValidSpawnInBiome(level("minecraft:overworld"), ResourceLocation.parse("minecraft:deep_dark"), 0, 0, null));
    }
}

/*
 * Checks where players come back after death under the mod's respawn handling. configuredPlayer
 * writes a dimension, biome and exact point into the world's config and marks it applied before
 * placing a player. respawn goes through the server's player list and checks that the per-player
 * respawn state is cleared and the list now holds the new player object. The cases cover a broken
 * bed, a valid bed or charged anchor, a stored point made unsafe, a stored point with no safe spot
 * near, a forced End point, and a world with no config.
 */
package net.fenrolin.spawnconfigurator.respawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.fenrolin.spawnconfigurator.TestHost;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;

import org.junit.jupiter.api.Test;

class RespawnTest {
    private final MinecraftServer server = TestHost.newServer();
    private final ISpawnConfigCapability cap = TestHost.config(server);

    private ServerLevel level(ResourceKey<Level> key) {
        return server.m_129880_(key);
    }

    /** A world configured for this spawn, and a player logged in (and moved there by the mod). */
    private ServerPlayer configuredPlayer(ResourceKey<Level> dim, String biome, BlockPos spawn) {
        cap.setSelectedDimension(dim.m_135782_());
        cap.setSelectedBiome(ResourceLocation.parse(biome));
        cap.setExactSpawnPoint(spawn);
        // The config is set and marked applied before placeNewPlayer, so the login finds it in
        // place and does not ask a client for a choice.
        cap.setSpawnConfigAppliedToWorld(true);
        return server.m_6846_().placeNewPlayer(TestHost.profile("Player"));
    }

    private ServerPlayer respawn(ServerPlayer player) {
        ServerPlayer respawned = server.m_6846_().respawn(player, false);
        // The state is keyed by the player's UUID, which the new object shares, so this shows the
        // handler removed its entry.
        assertNull(RespawnStateManager.getPlayerState(player.m_20148_()));
        // Respawn swaps in a new player object; tests must use the returned one.
        assertSame(respawned, server.m_6846_().getPlayer(player.m_20148_()));
        return respawned;
    }

    private static void assertAt(ServerPlayer player, ResourceKey<Level> dim, double x, double y, double z) {
        assertEquals(dim, player.m_9236_().m_46472_());
        // The coordinates are compared as exact doubles, so expected values carry the +0.5
        // block-centre offsets.
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
        assertEquals(z, player.getZ());
    }

    @Test
    void hostWhoseBedIsGoneRespawnsAtTheNetherSpawnChosenForTheNewWorld() {
        // The host joins through the new-world path with the Nether/Crimson Forest choice, and the
        // mod records the exact point it found.
        ServerPlayer host = TestHost.joinNewWorld(server, "minecraft:the_nether", "minecraft:crimson_forest");
        BlockPos spawn = cap.getExactSpawnPoint();
        // The host is moved to another level first, so the respawn must move them back.
        host.m_8999_(level(Level.f_46428_), 20.5, 64, 20.5, 0, 0);
        host.m_9158_(Level.f_46428_, new BlockPos(20, 64, 20), 0, false, false); // its bed, since broken

        ServerPlayer respawned = respawn(host);

        // The host is expected at the centre of the stored block: x + 0.5, y, z + 0.5.
        assertAt(respawned, Level.f_46429_, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        assertEquals(Biomes.CRIMSON_FOREST, level(Level.f_46429_).m_204166_(spawn).m_203543_().orElseThrow());
        // The respawn also saves the configured point as the player's respawn point, so later
        // deaths go there too.
        assertEquals(Level.f_46429_, respawned.m_8963_());
        assertEquals(spawn, respawned.m_8961_());
        assertTrue(TestHost.hasHadFirstSpawn(respawned));
        assertTrue(host.m_213877_());
    }

    @Test
    void aValidBedOrChargedAnchorWinsOverTheConfiguredSpawn() {
        ServerPlayer player = configuredPlayer(Level.f_46429_, "minecraft:crimson_forest", new BlockPos(200, 32, 0));
        BlockPos bed = new BlockPos(20, 64, 20);
        // The bed block is really placed here, unlike in the broken-bed test, so the saved point
        // is valid.
        level(Level.f_46428_).m_7731_(bed, Blocks.RED_BED.m_49966_(), 3);
        player.m_9158_(Level.f_46428_, bed, 0, false, false);

        ServerPlayer respawned = respawn(player);
        // The bed beats the configured Nether point: the player is on the bed's column one block
        // above it.
        assertAt(respawned, Level.f_46428_, 20.5, 65, 20.5);

        BlockPos anchor = new BlockPos(10, 35, 10);
        // The anchor is placed with a charge of 2, so it is usable.
        level(Level.f_46429_).m_7731_(anchor, Blocks.f_50724_.m_49966_().setValue(RespawnAnchorBlock.f_55833_, 2), 3);
        respawned.m_9158_(Level.f_46429_, anchor, 0, false, false);

        // A charged anchor also wins, with the same column-and-one-up placement.
        assertAt(respawn(respawned), Level.f_46429_, 10.5, 36, 10.5);
    }

    @Test
    void unsafeStoredSpawnMovesToANearbySafeSpotAndStoresIt() {
        BlockPos stored = new BlockPos(0, 64, 0);
        ServerPlayer player = configuredPlayer(Level.f_46428_, "minecraft:plains", stored);
        ServerLevel overworld = level(Level.f_46428_);
        // Lava one block east of the stored point makes the point unsafe.
        overworld.m_7731_(stored.m_7918_(1, 0, 0), Blocks.LAVA.m_49966_(), 3);

        ServerPlayer respawned = respawn(player);

        BlockPos moved = cap.getExactSpawnPoint();
        assertNotEquals(stored, moved);
        // The bound is 2 * 32 * 32 + 9 = 2057, which is 32² + 32² + 3².
        assertTrue(moved.m_123331_(stored) <= 2 * 32 * 32 + 9);
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(overworld, moved));
        assertAt(respawned, Level.f_46428_, moved.m_123341_() + 0.5, moved.m_123342_(), moved.m_123343_() + 0.5);
    }

    @Test
    void unsafeStoredSpawnWithNoSafeSpotNearSearchesTheBiomeAgain() {
        BlockPos flooded = new BlockPos(0, 63, 250); // out at sea, 100 blocks from the shore
        ServerPlayer player = configuredPlayer(Level.f_46428_, "minecraft:plains", flooded);
        ServerLevel overworld = level(Level.f_46428_);

        ServerPlayer respawned = respawn(player);

        BlockPos found = cap.getExactSpawnPoint();
        // The found point is more than 64 * 64 = 4096 from the flooded one, so it came from a new
        // search of the biome rather than a nearby fix.
        assertTrue(found.m_123331_(flooded) > 64 * 64);
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(overworld, found));
        assertEquals(Biomes.f_48202_, overworld.m_204166_(found).m_203543_().orElseThrow());
        assertAt(respawned, Level.f_46428_, found.m_123341_() + 0.5, found.m_123342_(), found.m_123343_() + 0.5);
    }

    @Test
    void aRespawnPointInTheEndWithoutSoulDisplacerGoesToTheConfiguredSpawn() {
        ServerPlayer player = configuredPlayer(Level.f_46428_, "minecraft:plains", new BlockPos(0, 64, 0));
        player.m_9158_(Level.f_46430_, new BlockPos(0, 65, 0), 0, true, false); // a forced End point vanilla would use

        // The End point is ignored, and the player lands at the centre of the configured Overworld
        // block, (0.5, 64, 0.5).
        assertAt(respawn(player), Level.f_46428_, 0.5, 64, 0.5);
    }

    @Test
    void aWorldWithoutConfigurationRespawnsAsVanilla() {
        ServerPlayer player = server.m_6846_().placeNewPlayer(TestHost.profile("Player"));
        BlockPos spawn = level(Level.f_46428_).m_220360_();
        // The player is moved to another level first, so reaching the level's spawn proves the
        // respawn moved them.
        player.m_8999_(level(Level.f_46429_), 0.5, 35, 0.5, 0, 0);

        assertAt(respawn(player), Level.f_46428_, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
    }
}

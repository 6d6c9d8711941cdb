/*
 * Exercises SoulDisplacerCompat's per-UUID bookkeeping, which tracks entries only once the
 * souldisplacer mod id counts as loaded. The first test registers a respawn for a joined player.
 * It checks that PlayerSpawnHandler.manualTeleportCheck leaves the player in place while the
 * respawn is active and moves the player to the stored spawn after the entry expires. The second
 * test checks which respawn positions are kept and that the handoff flag is removed only by its
 * own clear call or by a full state reset.
 */
package net.fenrolin.spawnconfigurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;

import org.junit.jupiter.api.Test;

/** Job 12: the calls made for the Soul Displacer mod, with that mod loaded and its API absent. */
class SoulDisplacerCompatTest {
    /**
     * Each test instance gets a new server and a random id, so entries from one test cannot
     * collide with another's.
     */
    private final MinecraftServer server = TestHost.newServer();
    private final UUID id = UUID.randomUUID();

    @Test
    void aRegisteredRespawnDefersTheFirstJoinTeleportForFiveSeconds() throws Exception {
        // When the mod is absent, the test first shows that registering does nothing, then marks
        // the mod loaded and resets the state so that later calls track entries.
        if (!ModList.get().isLoaded("souldisplacer")) {
            SoulDisplacerCompat.registerRespawn(id);
            assertFalse(SoulDisplacerCompat.hasActiveRespawn(id), "nothing is tracked while the mod is absent");
            ModList.get().addLoadedMod("souldisplacer");
            SoulDisplacerCompat.clearLocalCacheAndState();
        }
        ISpawnConfigCapability cap = TestHost.config(server);
        cap.setSelectedDimension(Level.f_46428_.m_135782_());
        cap.setSelectedBiome(ResourceLocation.parse("minecraft:plains"));
        // The capability is filled directly, without a host join, so the player's target is 40,
        // 64, 40 in level f_46428_.
        cap.setExactSpawnPoint(new BlockPos(40, 64, 40));
        ServerPlayer player = server.m_6846_().placeNewPlayer(TestHost.profile("Respawner"));
        // The position on joining, used to show that the deferred check leaves the player where it
        // was.
        BlockPos start = player.m_20183_();

        SoulDisplacerCompat.registerRespawn(player.m_20148_());
        assertTrue(SoulDisplacerCompat.shouldDeferRespawn(player.m_20148_()));
        PlayerSpawnHandler.manualTeleportCheck(player);
        assertEquals(start, player.m_20183_());

        // 5100 waits just past the five-second window named in the test, so the entry has expired
        // before the next check.
        Thread.sleep(5100);
        assertFalse(SoulDisplacerCompat.hasActiveRespawn(player.m_20148_()));
        PlayerSpawnHandler.manualTeleportCheck(player);
        assertEquals(new BlockPos(40, 64, 40), player.m_20183_());
    }

    @Test
    void endPositionsAndHandoffFlagsLastUntilCleared() {
        ModList.get().addLoadedMod("souldisplacer");
        SoulDisplacerCompat.clearLocalCacheAndState();
        SoulDisplacerCompat.registerRespawnPosition(id, new BlockPos(1, 2, 3), Level.f_46429_.m_135782_());
        assertNull(SoulDisplacerCompat.getRespawnPosition(id), "only End positions are kept");
        SoulDisplacerCompat.registerRespawnPosition(id, new BlockPos(1, 2, 3), Level.f_46430_.m_135782_());
        // A kept position makes shouldDeferRespawn true while hasActiveRespawn stays false, so the
        // two are tracked separately.
        assertTrue(SoulDisplacerCompat.shouldDeferRespawn(id));
        assertFalse(SoulDisplacerCompat.hasActiveRespawn(id));

        SoulDisplacerCompat.flagHandoffByMixin(id);
        SoulDisplacerCompat.clearRespawn(id);
        assertFalse(SoulDisplacerCompat.shouldDeferRespawn(id));
        assertTrue(SoulDisplacerCompat.isHandoffByMixinFlagged(id), "clearRespawn leaves the handoff flag");
        SoulDisplacerCompat.clearHandoffByMixinFlag(id);
        assertFalse(SoulDisplacerCompat.isHandoffByMixinFlagged(id));

        // A single clearLocalCacheAndState call removes both the handoff flag and the active
        // respawn.
        SoulDisplacerCompat.flagHandoffByMixin(id);
        SoulDisplacerCompat.registerRespawn(id);
        SoulDisplacerCompat.clearLocalCacheAndState();
        assertFalse(SoulDisplacerCompat.isHandoffByMixinFlagged(id));
        assertFalse(SoulDisplacerCompat.hasActiveRespawn(id));
    }
}

/*
 * Runs whole join flows, each test instance on a fresh server from TestHost.newServer. It checks
 * that a host creating a world spawns in the chosen biome on a safe block and that the capability
 * records the result. It also checks that a guest is moved to the stored spawn only on its first
 * join, that the config and spawn survive a stop and restart on the same save, and that only the
 * world's owner may set the spawn. The last test checks that a biome the world lacks keeps the
 * host in the waiting room until a fallback spot is found. Each flow that reads TRAVELS from
 * LoadAndConfigTest clears it first.
 */
package net.fenrolin.spawnconfigurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;
import net.fenrolin.spawnconfigurator.network.C2SSendSpawnConfigPacket;
import net.fenrolin.spawnconfigurator.network.PacketHandler;
import net.fenrolin.spawnconfigurator.world.WaitingDimension;
import net.fenrolin.spawnconfigurator.world.WaitingDimensionManager;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/** Jobs 6, 8, 9 and 11: a new world's host, later joins, the waiting room and a restart. */
class NewWorldTest {
    /**
     * A field initializer, so JUnit builds a new server, and resets the client's choice, for every
     * test method and every parameter row.
     */
    private final MinecraftServer server = TestHost.newServer();

    /**
     * Each row gives a dimension, a biome and the block id expected under the spawn; for example,
     * the_nether with crimson_forest expects crimson_nylium.
     */
    @ParameterizedTest
    @CsvSource({"minecraft:overworld, minecraft:plains, minecraft:grass_block",
            "minecraft:the_nether, minecraft:crimson_forest, minecraft:crimson_nylium",
            "minecraft:the_end, minecraft:the_end, minecraft:end_stone"})
    void hostOfANewWorldIsAskedAndSpawnsSafelyInTheChosenBiome(String dimension, String biome, String ground) {
        LoadAndConfigTest.TRAVELS.clear();
        ServerPlayer host = TestHost.joinNewWorld(server, dimension, biome);

        ISpawnConfigCapability cap = TestHost.config(server);
        assertTrue(cap.isSpawnConfigAppliedToWorld());
        assertEquals(ResourceLocation.parse(dimension), cap.getSelectedDimension());
        BlockPos spawn = cap.getExactSpawnPoint();
        ServerLevel level = (ServerLevel) host.m_9236_();
        assertEquals(dimension, level.m_46472_().m_135782_().toString());
        assertEquals(spawn, host.m_20183_());
        // level.m_220360_() must match the stored spawn, just as the player's position does.
        assertEquals(spawn, level.m_220360_());
        assertEquals(biome, level.m_204166_(spawn).m_203543_().orElseThrow().m_135782_().toString());
        assertEquals(ground, level.m_8055_(spawn.m_7495_()).m_60734_().id().toString());
        assertTrue(PlayerSpawnHandler.isSpawnPositionSafe(level, spawn));
        assertTrue(TestHost.hasHadFirstSpawn(host));
        // The client's new-world flag is cleared once the reply has gone to the server.
        assertFalse(ClientSpawnConfigData.isNewWorldCreation());
        // Outside the overworld the host waits in the waiting room while the spawn is searched.
        assertEquals(!dimension.equals("minecraft:overworld"), LoadAndConfigTest.TRAVELS.contains(WaitingDimension.WAITING_DIMENSION_KEY));
    }

    @Test
    void laterPlayersAreMovedToTheSpawnOnceAndTheConfigSurvivesARestart() throws Exception {
        // The warped_forest spawn chosen here is where the guest below is expected to land.
        TestHost.joinNewWorld(server, "minecraft:the_nether", "minecraft:warped_forest");
        BlockPos spawn = TestHost.config(server).getExactSpawnPoint();

        // The guest joins through the player list, not through the client, and still lands on the
        // stored spawn in f_46429_.
        ServerPlayer guest = server.m_6846_().placeNewPlayer(TestHost.profile("Guest"));
        assertEquals(Level.f_46429_, guest.m_9236_().m_46472_());
        assertEquals(spawn, guest.m_20183_());
        assertTrue(TestHost.hasHadFirstSpawn(guest));

        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        // 10.5, 64, 10.5 lies in block 10, 64, 10. After a logout and a login the guest must still
        // be there, which shows the move to the spawn happens only once.
        guest.m_8999_(overworld, 10.5, 64, 10.5, 0, 0);
        server.m_6846_().remove(guest);
        guest = server.m_6846_().placeNewPlayer(TestHost.profile("Guest"));
        assertEquals(new BlockPos(10, 64, 10), guest.m_20183_());
        assertEquals(overworld, guest.m_9236_());

        // A separate save folder under GAME_DIR, so that the two servers below share one save and
        // the test's own server is left alone.
        Path save = Files.createTempDirectory(TestHost.GAME_DIR, "restart");
        MinecraftServer first = TestHost.startServer(save);
        TestHost.joinNewWorld(first, "minecraft:overworld", "minecraft:desert");
        BlockPos desertSpawn = TestHost.config(first).getExactSpawnPoint();
        // Stopping writes the save that the second server reads.
        first.stop();
        MinecraftServer second = TestHost.startServer(save);
        ISpawnConfigCapability cap = TestHost.config(second);
        assertTrue(cap.isSpawnConfigAppliedToWorld());
        assertEquals(ResourceLocation.parse("minecraft:desert"), cap.getSelectedBiome());
        assertEquals(desertSpawn, cap.getExactSpawnPoint());
        // startServer cleared the client's choice, so the host lands on the saved desert spawn
        // without a new choice.
        ServerPlayer host = Minecraft.m_91087_().connect(second, TestHost.profile("Host"));
        assertEquals(desertSpawn, host.m_20183_());
    }

    @Test
    void onlyTheWorldsOwnerIsAskedForTheSpawnAndMaySetIt() {
        // Recorded before anyone joins, so the test can show later that the world spawn did not
        // change.
        BlockPos worldSpawn = server.m_129880_(Level.f_46428_).m_220360_();
        Minecraft.m_91087_().connect(server, TestHost.profile("Host")); // asked, but nothing was chosen
        Minecraft.m_91087_().disconnect();

        // A guest whose client holds a choice of its own joins the world opened to the network.
        ClientSpawnConfigData.setSelection(ResourceLocation.parse("minecraft:the_end"), ResourceLocation.parse("minecraft:the_end"));
        ClientSpawnConfigData.setNewWorldCreation(true);
        Minecraft.m_91087_().connect(server, TestHost.profile("Guest"));
        // Runs the queued tasks so that the request reaches the guest before the flag is checked.
        server.runPendingTasks();
        assertTrue(ClientSpawnConfigData.isNewWorldCreation(), "the guest was asked");

        // The guest's client now sends a choice. The server must leave the capability unset and
        // the world spawn unchanged.
        PacketHandler.sendToServer(new C2SSendSpawnConfigPacket(ResourceLocation.parse("minecraft:the_end"), ResourceLocation.parse("minecraft:the_end")));
        server.runPendingTasks();
        assertEquals(null, TestHost.config(server).getSelectedDimension());
        assertFalse(TestHost.config(server).isSpawnConfigAppliedToWorld());
        assertEquals(worldSpawn, server.m_129880_(Level.f_46428_).m_220360_());
    }

    @Test
    void waitingRoomIsBuiltAtStartAndAPlayerWaitsThereDuringABackgroundSearch() {
        // Spot checks of the room's blocks at fixed offsets from WAITING_ROOM_CENTER.
        ServerLevel waiting = server.m_129880_(WaitingDimension.WAITING_DIMENSION_KEY);
        BlockPos c = WaitingDimension.WAITING_ROOM_CENTER;
        assertTrue(waiting.m_8055_(c.m_7918_(5, 0, 2)).m_60713_(Blocks.f_50505_));
        assertTrue(waiting.m_8055_(c.m_7918_(-3, 3, 3)).m_60713_(Blocks.f_50141_));
        assertTrue(waiting.m_8055_(c.m_7918_(1, 3, 3)).m_60713_(Blocks.f_50505_));
        assertTrue(waiting.m_8055_(c.m_7495_()).m_60713_(Blocks.f_50141_));
        assertTrue(waiting.m_8055_(c.m_7918_(2, 1, -4)).m_60795_());

        // A nether biome this world lacks: the quick search fails, the host is parked in the waiting
        // room and the background search ends in the fallback column search, which brings it out.
        LoadAndConfigTest.TRAVELS.clear();
        ClientSpawnConfigData.setSelection(ResourceLocation.parse("minecraft:the_nether"), ResourceLocation.parse("minecraft:soul_sand_valley"));
        ClientSpawnConfigData.setNewWorldCreation(true);
        ServerPlayer host = Minecraft.m_91087_().connect(server, TestHost.profile("Host"));
        List<ResourceKey<Level>> travels = LoadAndConfigTest.TRAVELS;
        // Waits until at least four travels are recorded and the host is no longer waiting, within
        // the 20000 limit. runTasksUntil must report success.
        assertTrue(server.runTasksUntil(() -> travels.size() >= 4 && !WaitingDimensionManager.isPlayerWaiting(host.m_20148_()), 20000));
        // Only the last two travels are fixed: into the waiting dimension, then out to f_46429_.
        assertEquals(List.of(WaitingDimension.WAITING_DIMENSION_KEY, Level.f_46429_), travels.subList(travels.size() - 2, travels.size()));
        assertEquals(new BlockPos(0, 35, 0), host.m_20183_());
        // The fallback spot does not mark the config as applied.
        assertFalse(TestHost.config(server).isSpawnConfigAppliedToWorld());
    }
}

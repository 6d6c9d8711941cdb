/*
 * Checks what mod loading leaves in place and how the config file changes a new world's start. The
 * first test checks the mod instance, the capability registration, both packet types, the default
 * config value, and, on a fresh server, the capability on level f_46428_ and one block of the
 * waiting room. The second test writes a TOML file that turns the waiting dimension off, reloads
 * it, and checks that the host travels straight to the chosen dimension. TRAVELS is shared with
 * NewWorldTest, which also clears and reads it.
 */
package net.fenrolin.spawnconfigurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.config.ModConfig;
import net.fenrolin.spawnconfigurator.network.C2SSendSpawnConfigPacket;
import net.fenrolin.spawnconfigurator.network.PacketHandler;
import net.fenrolin.spawnconfigurator.network.S2CRequestSpawnConfigPacket;
import net.fenrolin.spawnconfigurator.world.WaitingDimension;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: what loading puts in place, and the config file. */
class LoadAndConfigTest {
    /**
     * A synchronized list, so that adds from the listener and reads from the tests do not
     * interleave within a single call.
     */
    static final List<ResourceKey<Level>> TRAVELS = Collections.synchronizedList(new ArrayList<>());

    static {
        // In a static block, so the listener is added once per JVM and not once per test instance.
        MinecraftForge.EVENT_BUS.addListener((EntityTravelToDimensionEvent e) -> TRAVELS.add(e.getDimension()));
    }

    @Test
    void loadingRegistersTheCapabilityPacketsConfigAndListeners() {
        assertNotNull(SpawnConfigurator.getInstance());
        assertTrue(CapabilityEvents.SPAWN_CONFIG_CAPABILITY.isRegistered());
        assertTrue(PacketHandler.INSTANCE.isRegistered(C2SSendSpawnConfigPacket.class));
        assertTrue(PacketHandler.INSTANCE.isRegistered(S2CRequestSpawnConfigPacket.class));
        assertTrue(ModConfig.USE_WAITING_DIMENSION.get());

        MinecraftServer server = TestHost.newServer();
        // The attach listener put the capability on the overworld; the server-start listener built the room.
        assertTrue(server.m_129880_(Level.f_46428_).getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY).isPresent());
        // Only one block of the room is checked here. NewWorldTest checks several more.
        assertTrue(server.m_129880_(WaitingDimension.WAITING_DIMENSION_KEY).m_8055_(WaitingDimension.WAITING_ROOM_CENTER.m_7495_()).m_60713_(Blocks.f_50141_));
    }

    @Test
    void waitingDimensionOffInTheConfigFileSkipsTheWaitingRoom() throws Exception {
        Path file = TestHost.GAME_DIR.resolve("config/spawnconfigurator-common.toml");
        Files.createDirectories(file.getParent());
        // Writes the setting under the [general] table. The reload on the next line finds the file
        // by its name.
        Files.writeString(file, "[general]\nuseWaitingDimension = false\n");
        try {
            ConfigTracker.INSTANCE.reload(file.getFileName().toString());
            assertFalse(ModConfig.USE_WAITING_DIMENSION.get());
            MinecraftServer server = TestHost.newServer();
            // Cleared after the server has started, so that only the travels from joinNewWorld are
            // counted.
            TRAVELS.clear();
            ServerPlayer host = TestHost.joinNewWorld(server, "minecraft:the_nether", "minecraft:crimson_forest");
            // Exactly one travel, straight to f_46429_, with no stop in the waiting dimension.
            assertEquals(List.of(Level.f_46429_), TRAVELS);
            assertTrue(host.m_9236_().m_8055_(host.m_20183_().m_7495_()).m_60713_(Blocks.f_50699_));
        } finally {
            Files.delete(file);
            ConfigTracker.INSTANCE.reload(file.getFileName().toString());
        }
        assertTrue(ModConfig.USE_WAITING_DIMENSION.get());
    }
}

/*
 * Drives the spawn selection screen through the client as a player would and checks where a
 * confirmed choice ends up. A confirm made from the create-world screen keeps the choice in
 * ClientSpawnConfigData and returns to that same screen. A confirm made from any other parent
 * writes the choice to the server's spawn config, either at once or, when no player is connected
 * yet, by a later resend. The last test follows a choice from world creation to the host's first
 * spawn. Each test instance builds its own server through TestHost, and `config` is read from that
 * server.
 */
package net.fenrolin.spawnconfigurator.client;

import static net.fenrolin.spawnconfigurator.client.Gui.BIOME;
import static net.fenrolin.spawnconfigurator.client.Gui.DIMENSION;
import static net.fenrolin.spawnconfigurator.client.Gui.MC;
import static net.fenrolin.spawnconfigurator.client.Gui.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.fenrolin.spawnconfigurator.TestHost;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;
import net.fenrolin.spawnconfigurator.client.gui.CustomSpawnSelectionScreen;

import org.junit.jupiter.api.Test;

/** Job 5 (Confirm) and the client's half of job 6 (answering the server's request). */
class SaveAndCloseTest {
    /**
     * The same profile is used for every connect, so the host can be looked up on the server by
     * this id.
     */
    private static final GameProfile HOST = TestHost.profile("Host");
    /**
     * confirmFromMenu leaves the dimension row alone, so its Overworld choice should arrive here.
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.parse("minecraft:overworld");
    /**
     * One ">" on the biome row moves from Plains to Stony Peaks, which is the biome
     * confirmFromMenu should deliver.
     */
    private static final ResourceLocation STONY_PEAKS = ResourceLocation.parse("minecraft:stony_peaks");
    /**
     * JUnit makes a new instance for each test, so every test gets a new server and none shares
     * config with another.
     */
    private final MinecraftServer server = TestHost.newServer();
    private final ISpawnConfigCapability config = TestHost.config(server);
    /** A parent screen that is not world creation, such as the game menu. */
    private final Screen menu = new Screen(Component.m_237113_("Game Menu")) {};

    /** Opens a fresh create-world screen, steps the arrows from Overworld/Plains and confirms. */
    private static CreateWorldScreen confirmNewWorldChoice(int dimensionSteps, int biomeSteps) {
        // A fresh create-world screen resets the choice to Overworld/Plains, so the step counts
        // are counted from there.
        CreateWorldScreen createWorld = CreateWorldScreen.openFresh(MC);
        press("Spawn Configurator");
        // The dimension row is stepped before the biome row because a dimension change can replace
        // the biome. For example, (2, 1) goes Overworld, The End, The Nether, and then Crimson
        // Forest to Nether Wastes.
        press(">", DIMENSION, dimensionSteps);
        press(">", BIOME, biomeSteps);
        press("Confirm");
        return createWorld;
    }

    /** Confirms Overworld/Stony Peaks on a selection screen opened from the game menu. */
    private void confirmFromMenu() {
        MC.m_91152_(new CustomSpawnSelectionScreen(menu, server.m_206579_()));
        press(">", BIOME, 1);
        press("Confirm");
        // Confirm must return to the exact parent object it was opened from.
        assertSame(menu, MC.f_91080_);
    }

    @Test
    void confirmFromWorldCreationKeepsTheChoiceThroughTheCreateWorldScreensReinit() {
        CreateWorldScreen createWorld = confirmNewWorldChoice(2, 1);

        // This is the same CreateWorldScreen instance, not a rebuilt one, so its state and hooks
        // survive the round trip.
        assertSame(createWorld, MC.f_91080_);
        assertEquals(List.of(ResourceLocation.parse("minecraft:the_nether"), ResourceLocation.parse("minecraft:nether_wastes")),
                List.of(ClientSpawnConfigData.selectedDimension, ClientSpawnConfigData.selectedBiome));
        // The world-creation flag stays set, so the choice is held on the client for the coming
        // world and is not sent.
        assertTrue(ClientSpawnConfigData.isNewWorldCreation());
        // setScreen reruns init on the way back. A count of one shows the button is not added a
        // second time.
        assertEquals(1, createWorld.widgets("Spawn Configurator").size());
    }

    @Test
    void confirmFromAnotherScreenSendsTheChoiceToTheServer() {
        MC.connect(server, HOST); // the server's request at login finds no choice to answer with
        confirmFromMenu();

        // Confirming while connected wrote both ids into the server's config.
        assertEquals(OVERWORLD, config.getSelectedDimension());
        assertEquals(STONY_PEAKS, config.getSelectedBiome());
        // Confirming outside world creation leaves the world-creation flag cleared.
        assertFalse(ClientSpawnConfigData.isNewWorldCreation());
    }

    @Test
    void confirmWithoutAPlayerIsSentAgainHalfASecondLater() {
        config.setSpawnConfigAppliedToWorld(true); // so the login below does not ask the client
        // No player is connected yet, so the first send cannot reach the server.
        confirmFromMenu();
        MC.connect(server, HOST);
        // Straight after login the biome is still unset, which shows the first send was dropped.
        assertNull(config.getSelectedBiome());

        // The server runs its tasks until the resend lands, with 3000 as the limit. The name asks
        // for a resend after half a second.
        assertTrue(server.runTasksUntil(() -> STONY_PEAKS.equals(config.getSelectedBiome()), 3000));
        assertEquals(OVERWORLD, config.getSelectedDimension());
    }

    @Test
    void theHostOfTheNewWorldAnswersTheServersRequestWithTheConfirmedChoice() {
        // Two dimension steps and no biome steps give The Nether with Crimson Forest.
        CreateWorldScreen createWorld = confirmNewWorldChoice(2, 0);
        // Pressing Create New World runs this hook, which joins the test server as the host.
        createWorld.onCreate = () -> MC.connect(server, HOST);
        press("Create New World");

        ServerPlayer host = server.m_6846_().getPlayer(HOST.getId());
        // The server answers the login, searches for a spot and places the host. The wait allows
        // up to 20000, far more than the resend test allows.
        assertTrue(server.runTasksUntil(() -> TestHost.hasHadFirstSpawn(host), 20000));
        // After the host answers with the held choice, the world-creation flag is cleared.
        assertFalse(ClientSpawnConfigData.isNewWorldCreation());
        assertEquals(ResourceLocation.parse("minecraft:crimson_forest"), config.getSelectedBiome());
        // The host's level must be the one for the chosen dimension.
        assertSame(Level.f_46429_, host.m_9236_().m_46472_());
        // The block under the host's feet is checked against the block expected in Crimson Forest.
        assertTrue(host.m_9236_().m_8055_(host.m_20183_().m_7495_()).m_60713_(Blocks.f_50699_));
    }
}

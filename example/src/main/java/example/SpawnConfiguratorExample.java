// Example host: plays the game's part for the mod on the stand-in game (loads it, creates a world, walks a player through its jobs).
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;

/**
 * Usage: SpawnConfiguratorExample DIMENSION BIOME, e.g. minecraft:the_nether minecraft:crimson_forest.
 * Each step prints one line starting with "==".
 */
public class SpawnConfiguratorExample {
    /**
     * Filled by the travel listener registered in main with the target dimension of each
     * EntityTravelToDimensionEvent, in order, as text. It is static and never cleared, so it also
     * holds travels from before the host joined. main searches it for
     * spawnconfigurator:waiting_dimension.
     */
    private static final List<String> TRAVELS = new ArrayList<>();

    /**
     * Runs the steps in an order they depend on: the game folder is set before the mods load, the
     * create-world flow stores the client's choice before the host connects, and the first server
     * stops before a second opens the same save. Missing arguments default to minecraft:overworld
     * and minecraft:plains, and extra arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        String dimension = args.length > 0 ? args[0] : "minecraft:overworld";
        String biome = args.length > 1 ? args[1] : "minecraft:plains";
        Path gameDir = Files.createTempDirectory("spawnconfigurator-example");
        // Must come before ModLoader.loadMods on the next line, so that loading sees the temp
        // folder as the game directory.
        FMLPaths.setGameDir(gameDir);
        ModLoader.loadMods();
        // Registered after loading, so only travels from here on are recorded.
        MinecraftForge.EVENT_BUS.addListener((EntityTravelToDimensionEvent e) -> TRAVELS.add(e.getDimension().m_135782_().toString()));
        say("mod loaded; game folder " + gameDir);

        Minecraft client = Minecraft.m_91087_();
        CreateWorldScreen createWorld = CreateWorldScreen.openFresh(client);
        say("create-world screen shows: " + client.render().texts().stream().map(t -> t.text()).toList());
        // A y of 0 turns off the row filter in press, so the first widget with this label is
        // pressed, whatever its row.
        press(client.f_91080_, "Spawn Configurator", 0);
        // Read again after the press, so that the later steps act on the screen the press opened.
        Screen selection = client.f_91080_;
        say("opened " + selection.getClass().getSimpleName());
        // Row 60 holds the dimension and row 100 the biome. The || stops before the biome is tried
        // when the dimension is not offered.
        if (!choose(selection, 60, dimension) || !choose(selection, 100, biome)) {
            say("not offered: " + dimension + " / " + biome + "; the screen offers " + client.render().texts().stream().map(t -> t.text()).toList());
            return;
        }
        say("selection screen draws: " + client.render().texts().stream().map(t -> t.text() + " @" + t.x() + "," + t.y()).toList());
        press(selection, "Confirm", 0);
        say("back on " + client.f_91080_.getClass().getSimpleName());

        Path save = gameDir.resolve("saves/New World");
        // Built on the save folder under the game folder, which the restart step below opens
        // again.
        MinecraftServer server = new MinecraftServer(save);
        // Set before Create New World is pressed, so that the press starts this server.
        createWorld.onCreate = server::start;
        press(createWorld, "Create New World", 0);
        // A random UUID makes the host a new player on every run.
        ServerPlayer host = client.connect(server, new GameProfile(UUID.randomUUID(), "Host"));
        // The result is not checked, so describe prints the host's state whether or not the
        // first-spawn flag was set before the 30000 limit.
        server.runTasksUntil(() -> spawned(host), 30000);
        describe("host", host);
        say("host passed through the waiting dimension: " + TRAVELS.contains("spawnconfigurator:waiting_dimension") + " (travels " + TRAVELS + ")");

        GameProfile guestProfile = new GameProfile(UUID.randomUUID(), "Guest");
        // The guest is placed straight through the player list, not through the client.
        ServerPlayer guest = server.m_6846_().placeNewPlayer(guestProfile);
        describe("guest after first login", guest);
        // The .5 coordinates put the guest in the middle of block 20, 64, 20, which is the block
        // named in the label two lines down.
        guest.m_8999_(server.m_129880_(Level.f_46428_), 20.5, 64, 20.5, 0, 0);
        // Removing the guest and placing the same profile again acts as a logout and a login.
        server.m_6846_().remove(guest);
        describe("guest after moving to 20 64 20, logging out and in again", server.m_6846_().placeNewPlayer(guestProfile));

        // The returned player is a new object, and only it is described afterward.
        ServerPlayer respawned = server.m_6846_().respawn(host, false);
        describe("host after death and respawn", respawned);

        // The first server stops before the second opens the same save, so the capability read
        // below comes from what was saved.
        server.stop();
        MinecraftServer restarted = new MinecraftServer(save);
        restarted.start();
        // orElseThrow ends the run with an AssertionError if level f_46428_ has no spawn config
        // capability.
        ISpawnConfigCapability cap = restarted.m_129880_(Level.f_46428_)
                .getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY).orElseThrow(AssertionError::new);
        say("after restart the world keeps: dimension " + cap.getSelectedDimension() + ", biome " + cap.getSelectedBiome()
                + ", spawn " + cap.getExactSpawnPoint() + ", applied " + cap.isSpawnConfigAppliedToWorld());
        restarted.stop();
        // System.exit ends the process even if other non-daemon threads are still running.
        System.exit(0);
    }

    private static void say(String line) {
        System.out.println("== " + line);
    }

    /**
     * Reads the spawnconfigurator:hasHadFirstSpawn entry inside the PlayerPersisted compound of
     * the player's persistent data.
     */
    private static boolean spawned(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_("spawnconfigurator:hasHadFirstSpawn");
    }

    /**
     * Prints one line with the dimension, the block position, the biome ("?" when the biome holder
     * has no key), the block state at pos.m_7495_() and the first-spawn flag.
     */
    private static void describe(String who, ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        say(who + ": " + player.m_9236_().m_46472_().m_135782_() + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                + ", biome " + player.m_9236_().m_204166_(pos).m_203543_().map(k -> k.m_135782_().toString()).orElse("?")
                + ", standing on " + player.m_9236_().m_8055_(pos.m_7495_()) + ", first spawn done " + spawned(player));
    }

    /**
     * Presses the first widget with this label, limited to row y unless y is 0. It throws
     * IllegalStateException when nothing matches, so a missing button stops the example.
     */
    private static void press(Screen screen, String message, int y) {
        AbstractWidget widget = screen.widgets(message).stream().filter(w -> y == 0 || w.y == y).findFirst()
                .orElseThrow(() -> new IllegalStateException("no button " + message));
        widget.press();
    }

    /**
     * Returns the value shown by the CycleButton on row rowY, or null when that row has none.
     * choose compares this value with the wanted ResourceLocation.
     */
    private static Object shown(Screen screen, int rowY) {
        return screen.widgets().stream().filter(w -> w instanceof CycleButton<?> && w.y == rowY)
                .map(w -> ((CycleButton<?>) w).m_168883_()).findFirst().orElse(null);
    }

    /** Presses the row's ">" until its cycle button shows the wanted value; false when it is not offered. */
    private static boolean choose(Screen screen, int rowY, String wanted) {
        // The starting value marks where a full cycle ends.
        Object first = shown(screen, rowY);
        // The check comes before each press, so a value that is already shown needs no press.
        do {
            if (ResourceLocation.parse(wanted).equals(shown(screen, rowY))) {
                return true;
            }
            // orElseThrow ends the run when row rowY has no ">" button.
            AbstractWidget next = screen.widgets(">").stream().filter(w -> w.y == rowY).findFirst().orElseThrow();
            // When f_93623_ is false the row cannot advance, so the wanted value is reported as
            // not offered.
            if (!next.f_93623_) {
                return false;
            }
            next.press();
        } while (!Objects.equals(shown(screen, rowY), first));
        return false;
    }
}

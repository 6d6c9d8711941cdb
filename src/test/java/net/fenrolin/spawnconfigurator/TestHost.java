package net.fenrolin.spawnconfigurator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;

/** Loads the mod once per test JVM, as the stand-in loader does, and starts servers on fresh saves. */
public final class TestHost {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("spawnconfigurator-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setGameDir(GAME_DIR);
        ModLoader.loadMods();
    }

    private TestHost() {}

    /** A started server on a new save folder, with the client disconnected and the client choice cleared. */
    public static MinecraftServer newServer() {
        try {
            return startServer(Files.createTempDirectory(GAME_DIR, "save"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MinecraftServer startServer(Path save) {
        Minecraft.m_91087_().disconnect();
        ClientSpawnConfigData.resetSelection();
        SoulDisplacerCompat.clearLocalCacheAndState();
        MinecraftServer server = new MinecraftServer(save);
        server.start();
        return server;
    }

    public static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
    }

    /**
     * Creates a new world as a player would: the client keeps the choice made at world creation,
     * the host logs in, and the server's tasks run until the host is flagged as spawned.
     */
    public static ServerPlayer joinNewWorld(MinecraftServer server, String dimension, String biome) {
        ClientSpawnConfigData.setSelection(ResourceLocation.parse(dimension), ResourceLocation.parse(biome));
        ClientSpawnConfigData.setNewWorldCreation(true);
        ServerPlayer host = Minecraft.m_91087_().connect(server, profile("Host"));
        server.runTasksUntil(() -> hasHadFirstSpawn(host), 20000);
        return host;
    }

    public static boolean hasHadFirstSpawn(ServerPlayer player) {
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128471_(SpawnConfigurator.FIRST_SPAWN_TAG);
    }

    public static ISpawnConfigCapability config(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        return overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY).orElseThrow(AssertionError::new);
    }
}

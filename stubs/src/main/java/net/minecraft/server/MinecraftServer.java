// Stand-in for Minecraft's (integrated) MinecraftServer: levels from the registries, a task queue, start/stop with a save folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

public class MinecraftServer implements Executor {
    private final Path saveDir;
    private final RegistryAccess.Frozen registries = VanillaRegistries.createLookup();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList;
    private Thread serverThread;
    private GameType defaultGameType = GameType.SURVIVAL;
    private GameProfile singleplayerProfile;

    /** An integrated server whose world is saved in saveDir. */
    public MinecraftServer(Path saveDir) {
        this.saveDir = saveDir;
        this.playerList = new PlayerList(this, saveDir.resolve("playerdata"));
    }

    /** Starts on the calling thread: about-to-start, levels (capabilities attached, saved data read), started. */
    public void start() {
        serverThread = Thread.currentThread();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        registries.m_175515_(Registries.f_256862_).m_203611_().forEach(stem -> {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, stem.m_205785_().m_135782_());
            ServerLevel level = new ServerLevel(this, key, stem.m_203334_());
            levels.put(key, level);
            CompoundTag saved = read(levelFile(key));
            if (saved != null) {
                level.load(saved);
            }
        });
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Saves the players and every level, then drops the players. */
    public void stop() {
        runPendingTasks();
        playerList.m_11302_();
        playerList.getPlayers().forEach(playerList::remove);
        levels.forEach((key, level) -> {
            try {
                NbtIo.m_128944_(level.save(), levelFile(key));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private Path levelFile(ResourceKey<Level> key) {
        return saveDir.resolve("dimensions").resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_() + ".dat");
    }

    private static CompoundTag read(Path file) {
        try {
            return NbtIo.m_128953_(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return registries;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** isSingleplayer: an integrated server is */
    public boolean m_129792_() {
        return true;
    }

    /** The client that joins first owns this integrated server, as the one that opens it does in the game. */
    public void setSingleplayerProfileIfUnset(GameProfile profile) {
        if (singleplayerProfile == null) singleplayerProfile = profile;
    }

    /** isSingleplayerOwner */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    /** isHardcore */
    public boolean m_7035_() {
        return false;
    }

    /** setDefaultGameMode */
    public void m_7835_(GameType gameType) {
        defaultGameType = gameType;
    }

    public GameType getDefaultGameType() {
        return defaultGameType;
    }

    /** execute: runs at once on the server thread, else queues for the server thread */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks (call on the server thread). */
    public void runPendingTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /** Runs queued tasks until the condition holds or the time is up; returns the condition. */
    public boolean runTasksUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runPendingTasks();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }
}

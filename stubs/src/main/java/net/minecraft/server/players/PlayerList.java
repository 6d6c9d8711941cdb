// Stand-in for Minecraft's PlayerList: logs players in and out, keeps their saved data, respawns them.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.MixinWeaver;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class PlayerList {
    private final MinecraftServer server;
    private final Path playerDir;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server, Path playerDir) {
        this.server = server;
        this.playerDir = playerDir;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** Logs a player in: restores its saved data or places it at the world spawn, then posts PlayerLoggedInEvent. */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        CompoundTag saved = read(profile.getId());
        ServerLevel level = overworld;
        if (saved != null) {
            ServerLevel savedLevel = server.m_129880_(levelKey(saved.m_128461_("Dimension")));
            level = savedLevel != null ? savedLevel : overworld;
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) {
            player.setPersistentData(saved.m_128469_("ForgeData"));
            player.setPos(Double.parseDouble(saved.m_128461_("X")), Double.parseDouble(saved.m_128461_("Y")), Double.parseDouble(saved.m_128461_("Z")));
            if (saved.m_128441_("SpawnPos")) {
                player.m_9158_(levelKey(saved.m_128461_("SpawnDimension")), NbtUtils.m_129239_(saved.m_128469_("SpawnPos")), 0, saved.m_128471_("SpawnForced"), false);
            }
        } else {
            BlockPos spawn = overworld.m_220360_();
            // Placed on the center of the spawn column; the game's ServerPlayer constructor moves
            // a new player to a nearby spot within the spawn radius.
            player.setPos(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        }
        level.players().add(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs a player out, saving its data. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        player.serverLevel().players().remove(player);
        player.setRemoved(true);
    }

    /** saveAll */
    public void m_11302_() {
        players.forEach(this::save);
    }

    private static ResourceKey<Level> levelKey(String id) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(id));
    }

    private void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("ForgeData", player.getPersistentData().m_6426_());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        // Coordinates are kept as strings under X, Y and Z, unlike the game's Pos list of doubles.
        tag.m_128359_("X", Double.toString(player.getX()));
        tag.m_128359_("Y", Double.toString(player.getY()));
        tag.m_128359_("Z", Double.toString(player.getZ()));
        if (player.m_8961_() != null) {
            tag.m_128359_("SpawnDimension", player.m_8963_().m_135782_().toString());
            tag.m_128365_("SpawnPos", NbtUtils.m_129224_(player.m_8961_()));
            tag.m_128379_("SpawnForced", player.m_8964_());
        }
        try {
            NbtIo.m_128944_(tag, playerDir.resolve(player.m_20148_() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CompoundTag read(UUID id) {
        try {
            return NbtIo.m_128953_(playerDir.resolve(id + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * respawn: picks the respawn level (the respawn dimension while its bed or charged anchor is
     * valid, else the overworld), creates the new player there with the same profile, copies what
     * the game copies, posts PlayerEvent.Clone and PlayerRespawnEvent, and returns the new player.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything) {
        MixinWeaver.inject(PlayerList.class, "respawn", "HEAD", new CallbackInfoReturnable<ServerPlayer>("respawn", false), player, keepEverything);
        players.remove(player);
        player.serverLevel().players().remove(player);
        player.setRemoved(true);
        BlockPos bed = player.m_8961_();
        ServerLevel respawnLevel = server.m_129880_(player.m_8963_());
        Optional<Vec3> bedSpot = respawnLevel != null && bed != null
                ? Player.m_36130_(respawnLevel, bed, player.m_8962_(), player.m_8964_(), keepEverything) : Optional.empty();
        ServerLevel serverlevel1 = bedSpot.isPresent() ? respawnLevel : server.m_129880_(Level.f_46428_);
        serverlevel1 = MixinWeaver.modifyVariable(PlayerList.class, "respawn", "serverlevel1", serverlevel1, player, keepEverything);

        ServerPlayer newPlayer = new ServerPlayer(server, serverlevel1, player.m_36316_());
        // Only persistent data carries over here; the game's restoreFrom also copies other state,
        // such as the ender chest.
        CompoundTag data = player.getPersistentData();
        if (keepEverything) {
            newPlayer.setPersistentData(data.m_6426_());
        } else if (data.m_128441_(Player.PERSISTED_NBT_TAG)) {
            newPlayer.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, data.m_128469_(Player.PERSISTED_NBT_TAG).m_6426_());
        }
        newPlayer.m_9158_(player.m_8963_(), player.m_8961_(), player.m_8962_(), player.m_8964_(), false);
        BlockPos spawn = serverlevel1.m_220360_();
        // Without a bed spot this is the exact spawn column center, with no search for a nearby
        // safe spot as the game does.
        Vec3 at = bedSpot.orElse(new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5));
        newPlayer.setPos(at.x(), at.y(), at.z());
        serverlevel1.players().add(newPlayer);
        players.add(newPlayer);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(newPlayer, player, !keepEverything));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(newPlayer, false));
        MixinWeaver.inject(PlayerList.class, "respawn", "RETURN", new CallbackInfoReturnable<>("respawn", false, newPlayer), player, keepEverything);
        return newPlayer;
    }
}

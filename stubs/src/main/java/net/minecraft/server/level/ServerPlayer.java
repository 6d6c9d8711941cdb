// Stand-in for Minecraft's ServerPlayer: a player on the server, with its respawn point and teleports.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(server.getDefaultGameType());
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** serverLevel */
    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    /** teleportTo: moves the player into a level at a position */
    public void m_8999_(ServerLevel target, double nx, double ny, double nz, float yaw, float pitch) {
        if (target != level) {
            // Posted, but a cancel is ignored; in Forge a cancelled travel event stops the
            // teleport.
            MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.m_46472_()));
            serverLevel().players().remove(this);
            target.players().add(this);
            level = target;
        }
        setPos(nx, ny, nz);
        yRot = yaw;
        xRot = pitch;
    }

    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    /** getRespawnPosition: null when none is set */
    public BlockPos m_8961_() {
        return respawnPosition;
    }

    /** getRespawnAngle */
    public float m_8962_() {
        return respawnAngle;
    }

    /** isRespawnForced */
    public boolean m_8964_() {
        return respawnForced;
    }

    /** setRespawnPosition: a null dimension or position clears it back to the overworld */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // The sendMessage flag is ignored here; the game tells the player when a new spawn point
        // is set.
        if (dimension == null || pos == null) {
            respawnDimension = Level.f_46428_;
            respawnPosition = null;
            respawnAngle = 0;
            respawnForced = false;
        } else {
            respawnDimension = dimension;
            respawnPosition = pos.m_7949_();
            respawnAngle = angle;
            respawnForced = forced;
        }
    }
}

/*
 * Hooks the server's player respawn at three points so that a stored custom spawn can override
 * where a player comes back. At the start, RespawnStateManager.beginRespawn records a per-player
 * RespawnState keyed by the player's UUID. When respawn first stores its target level, that state
 * may swap in a different level. At return, the new player is moved onto the exact stored block
 * and the state is removed. The middle and final hooks only read the state, so the head hook must
 * run first.
 */
package net.fenrolin.spawnconfigurator.mixin;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.fenrolin.spawnconfigurator.respawn.RespawnMode;
import net.fenrolin.spawnconfigurator.respawn.RespawnStateManager;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    @Unique private static final Logger SPAWNCONFIGURATOR_MIXIN_LOGGER = LogUtils.getLogger();

    /**
     * Hook into the respawn method to begin tracking the respawn process.
     */
    @Inject(method = "respawn", at = @At("HEAD"))
    private void spawnconfigurator_onRespawnStart(ServerPlayer player, boolean keepEverything,
                                                  CallbackInfoReturnable<ServerPlayer> cir) {
        // Let the state manager handle all the respawn logic
        RespawnStateManager.beginRespawn(player);
    }

    /**
     * Modifies the dimension level that the player will respawn in, based on our state tracking.
     */
    @ModifyVariable(method = "respawn", name = "serverlevel1",
            at = @At(value = "STORE", ordinal = 0))
    public ServerLevel spawnconfigurator_modifyRespawnLevel(ServerLevel originalTargetLevel,
                                                            ServerPlayer player) {
        // A state exists only if beginRespawn reached one of its storing branches; its early
        // returns store nothing, so a null here keeps the vanilla level.
        RespawnStateManager.RespawnState state =
                RespawnStateManager.getPlayerState(player.m_20148_());

        if (state == null || !state.isProcessing()) {
            return originalTargetLevel;
        }

        // Only CUSTOM_SPAWN replaces the level; the other two modes keep whatever level respawn
        // already chose, including one from a bed or anchor.
        switch (state.getMode()) {
            case VANILLA_RESPAWN:
            case END_RESPAWN:
                return originalTargetLevel; // Use the vanilla level for these cases

            case CUSTOM_SPAWN:
                if (state.getTargetDimension() != null && state.getTargetPos() != null) {
                    // If either stored field is null or the dimension key has no loaded level,
                    // control breaks out of the switch and the vanilla level is kept.
                    ServerLevel targetLevel = player.m_20194_().m_129880_(state.getTargetDimension());
                    if (targetLevel != null) {
                        // The stored dimension and position go to m_9158_ on the old player before
                        // the level is returned; the returned level then becomes the value respawn
                        // stores in serverlevel1.
                        player.m_9158_(state.getTargetDimension(), state.getTargetPos(), 0.0f, true, false);
                        return targetLevel;
                    }
                }
                break;
        }

        return originalTargetLevel;
    }

    /**
     * Final injection point to ensure correct spawn position is set
     */
    @Inject(method = "respawn", at = @At("RETURN"))
    private void spawnconfigurator_enforceSpawnPoint(ServerPlayer player, boolean keepAllPlayerData,
                                                     CallbackInfoReturnable<ServerPlayer> cir) {
        // A null result means there is no new player to move, so the method returns before any
        // teleport or state clearing.
        ServerPlayer respawnedPlayer = cir.getReturnValue();
        if (respawnedPlayer == null) {
            return;
        }

        RespawnStateManager.RespawnState state =
                RespawnStateManager.getPlayerState(player.m_20148_());

        // Every field is checked again because the mid-method swap only changes the level; the
        // exact coordinates are applied here to the returned player, not to the argument.
        if (state != null && state.isProcessing() && state.getMode() == RespawnMode.CUSTOM_SPAWN &&
                state.getTargetPos() != null && state.getTargetDimension() != null) {

            // For custom spawns, ensure the player is teleported to the exact position
            ServerLevel targetLevel = respawnedPlayer.m_20194_().m_129880_(state.getTargetDimension());
            if (targetLevel != null) {
                // Block coordinates are centred on x and z, so a stored position of (10, 64, -3)
                // puts the player at (10.5, 64, -2.5), while the player's own m_146908_ and
                // m_146909_ values are passed through unchanged.
                respawnedPlayer.m_8999_(targetLevel,
                        state.getTargetPos().m_123341_() + 0.5,
                        state.getTargetPos().m_123342_(),
                        state.getTargetPos().m_123343_() + 0.5,
                        respawnedPlayer.m_146908_(),
                        respawnedPlayer.m_146909_());
            }
        }

        // Clear the respawn state after completing
        RespawnStateManager.clearPlayerState(player.m_20148_());
    }
}

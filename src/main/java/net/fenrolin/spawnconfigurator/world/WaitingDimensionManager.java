package net.fenrolin.spawnconfigurator.world;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.fenrolin.spawnconfigurator.config.ModConfig;

import org.slf4j.Logger;

/**
 * Manages player teleportation between the waiting dimension and target dimension.
 * This class handles all the logic for moving players during the spawn selection process.
 */
@Mod.EventBusSubscriber(modid = "spawnconfigurator")
public class WaitingDimensionManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Maps player UUIDs to their target dimensions
    private static final Map<UUID, WaitingPlayerData> WAITING_PLAYERS = new HashMap<>();

    /**
     * Data structure to track waiting players and their target dimension.
     */
    public static class WaitingPlayerData {
        private final ResourceLocation targetDimension;
        private final ResourceLocation targetBiome;

        public WaitingPlayerData(ResourceLocation targetDimension, ResourceLocation targetBiome) {
            this.targetDimension = targetDimension;
            this.targetBiome = targetBiome;
        }

        public ResourceLocation getTargetDimension() {
            return targetDimension;
        }

        public ResourceLocation getTargetBiome() {
            return targetBiome;
        }
    }

    /**
     * Sends a player to the waiting dimension.
     *
     * @param player Player to send
     * @param targetDimensionRL Target dimension to search for spawn points in
     * @param targetBiomeRL Target biome to search for spawn points in
     */
    public static void sendToWaitingDimension(ServerPlayer player, ResourceLocation targetDimensionRL, ResourceLocation targetBiomeRL) {
        // When disabled, nothing is recorded, so isPlayerWaiting stays false and onSpawnPointFound
        // later does nothing for this player.
        if (!ModConfig.USE_WAITING_DIMENSION.get()) {
            // If waiting dimension is disabled, just let the player stay where they are
            LOGGER.info("Waiting dimension is disabled in config, skipping for player {}", player.m_7755_().getString());
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            LOGGER.error("Cannot send player to waiting dimension: server is null");
            return;
        }

        // Returns before the player is recorded, so a missing level leaves no stale waiting entry.
        ServerLevel waitingDimension = server.m_129880_(WaitingDimension.WAITING_DIMENSION_KEY);
        if (waitingDimension == null) {
            LOGGER.error("Waiting dimension not found, cannot teleport player {}", player.m_7755_().getString());
            return;
        }

        // Store the target dimension and biome for this player
        WAITING_PLAYERS.put(player.m_20148_(), new WaitingPlayerData(targetDimensionRL, targetBiomeRL));

        // Send player to waiting dimension
        LOGGER.info("Sending player {} to waiting dimension while searching for spawn in dimension {} biome {}",
                player.m_7755_().getString(), targetDimensionRL, targetBiomeRL);

        // Teleport the player to the waiting room center
        BlockPos spawnPos = WaitingDimension.WAITING_ROOM_CENTER;
        // Adding 0.5 centres the player on the block; with the centre at y 64, the feet start at
        // 64.5 and come to rest on the glowstone placed at y 63.
        player.m_8999_(waitingDimension, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_() + 0.5, spawnPos.m_123343_() + 0.5, 0, 0);
    }

    /**
     * Checks if a player is currently tracked as waiting.
     *
     * @param playerUUID UUID of the player to check
     * @return True if the player is tracked as waiting
     */
    public static boolean isPlayerWaiting(UUID playerUUID) {
        return WAITING_PLAYERS.containsKey(playerUUID);
    }

    /**
     * Gets the data for a player in the waiting dimension.
     *
     * @param playerUUID UUID of the player to check
     * @return WaitingPlayerData for the player, or null if not in waiting dimension
     */
    public static WaitingPlayerData getWaitingPlayerData(UUID playerUUID) {
        return WAITING_PLAYERS.get(playerUUID);
    }

    /**
     * Removes a player from the waiting dimension tracking.
     *
     * @param playerUUID UUID of the player to remove
     */
    public static void removeWaitingPlayer(UUID playerUUID) {
        WAITING_PLAYERS.remove(playerUUID);
    }

    /**
     * Called when a valid spawn point is found for a player.
     * Teleports the player from the waiting dimension to the target dimension at the spawn point.
     *
     * @param player Player to teleport
     * @param targetDimension Target dimension to teleport to
     * @param spawnPos Spawn position in the target dimension
     */
    public static void onSpawnPointFound(ServerPlayer player, ResourceKey<Level> targetDimension, BlockPos spawnPos) {
        // Only tracked players are moved, so a call for someone who was never sent to the waiting
        // room leaves them in place.
        if (!isPlayerWaiting(player.m_20148_())) {
            // Player isn't in waiting dimension
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            LOGGER.error("Cannot teleport player from waiting dimension: server is null");
            return;
        }

        // On either failure below, the player stays tracked, so a later call can still move them.
        ServerLevel targetLevel = server.m_129880_(targetDimension);
        if (targetLevel == null) {
            LOGGER.error("Target dimension not found, cannot teleport player {}", player.m_7755_().getString());
            return;
        }

        // Teleport player to the found spawn point
        LOGGER.info("Teleporting player {} from waiting dimension to found spawn point at {} in dimension {}",
                player.m_7755_().getString(), spawnPos, targetDimension.m_135782_());

        // Y is not offset, so the feet land on the found position's bottom face, while x and z are
        // centred. Yaw and pitch are reset to 0. Tracking is removed only after this teleport
        // call.
        player.m_8999_(targetLevel, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, 0, 0);

        // Remove player from waiting dimension tracking
        removeWaitingPlayer(player.m_20148_());
    }

    /**
     * Called when the server is about to start.
     * Logs whether the waiting dimension is disabled.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        LOGGER.info("Server about to start, ensuring waiting dimension is ready");

        // Skip if waiting dimension is disabled
        if (!ModConfig.USE_WAITING_DIMENSION.get()) {
            LOGGER.info("Waiting dimension is disabled in config");
            return;
        }
    }

    /**
     * Called when the server has started.
     * Generates the waiting room in the waiting dimension.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Skip if waiting dimension is disabled
        if (!ModConfig.USE_WAITING_DIMENSION.get()) {
            return;
        }

        MinecraftServer server = event.getServer();
        // The room is rebuilt on every server start, overwriting whatever blocks are inside its
        // box.
        ServerLevel waitingDimension = server.m_129880_(WaitingDimension.WAITING_DIMENSION_KEY);

        if (waitingDimension != null) {
            LOGGER.info("Server started, generating waiting room");

            // Generate waiting room structure
            WaitingRoomGenerator.generateWaitingRoom(waitingDimension);
        } else {
            LOGGER.error("Waiting dimension not found, cannot generate waiting room");
        }
    }
}

/*
 * Decides, at the start of each respawn, where a player should come back, and keeps that decision
 * in a per-player map for the PlayerList mixin to read. beginRespawn checks, in order, for an
 * active Soul Displacer respawn, a usable bed or anchor, and the stored custom spawn with safety
 * repairs, and finally runs a fresh biome search. It stores the first result it finds as a
 * RespawnState. The mixin reads that state through getPlayerState while respawn runs and removes
 * it with clearPlayerState at the end. Custom spawn data comes from the spawn config capability on
 * the Overworld, and any repaired point found here is written back to it.
 */
package net.fenrolin.spawnconfigurator.respawn;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraftforge.common.util.LazyOptional;
import net.fenrolin.spawnconfigurator.SoulDisplacerCompat;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;

import org.slf4j.Logger;

/**
 * Manages the state of player respawns shared with the mixin classes.
 */
public class RespawnStateManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Thread-safe map to track respawn state for each player
    private static final Map<UUID, RespawnState> playerStates = new ConcurrentHashMap<>();

    /**
     * An immutable record of one respawn decision; position and dimension are null only in the
     * Soul Displacer state, and every state created in this class passes true for isProcessing.
     */
    public static class RespawnState {
        private final RespawnMode mode;
        private final BlockPos targetPos;
        private final ResourceKey<Level> targetDimension;
        private final boolean isProcessing;

        public RespawnState(RespawnMode mode, @Nullable BlockPos pos, @Nullable ResourceKey<Level> dim, boolean processing) {
            this.mode = mode;
            this.targetPos = pos;
            this.targetDimension = dim;
            this.isProcessing = processing;
        }

        public RespawnMode getMode() { return mode; }
        @Nullable public BlockPos getTargetPos() { return targetPos; }
        @Nullable public ResourceKey<Level> getTargetDimension() { return targetDimension; }
        public boolean isProcessing() { return isProcessing; }
    }

    /**
     * Begins tracking a player's respawn process.
     */
    public static synchronized void beginRespawn(ServerPlayer player) {
        // This UUID is the map key that the mixin later passes to getPlayerState and
        // clearPlayerState.
        UUID playerId = player.m_20148_();

        // Determine respawn mode based on context
        RespawnMode mode = determineRespawnMode(player);

        // The spawn config capability lives on the Overworld
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        // Without the Overworld or its capability no state is stored, so the mixin reads null and
        // leaves vanilla respawn untouched.
        if (overworld == null) {
            LOGGER.error("No overworld found for capability check during respawn");
            return;
        }

        LazyOptional<ISpawnConfigCapability> capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
        if (!capOpt.isPresent()) {
            LOGGER.error("Cannot get spawn config capability during respawn");
            return;
        }

        ISpawnConfigCapability cap = capOpt.orElseThrow(AssertionError::new);
        // These capability values drive the custom branches below; the mode computed above only
        // feeds the log message, and each stored state's mode is set by whichever check below
        // succeeds first.
        BlockPos customSpawn = cap.getExactSpawnPoint();
        ResourceLocation customDim = cap.getSelectedDimension();

        // Check player's vanilla spawn data
        BlockPos respawnPos = player.m_8961_();
        ResourceKey<Level> respawnDim = player.m_8963_();

        // Log detailed info about current state
        LOGGER.info("Begin respawn for player {} - Mode: {}, CustomSpawn: {}, CustomDim: {}, ConfigApplied: {}",
                player.m_7755_().getString(), mode, customSpawn, customDim, cap.isSpawnConfigAppliedToWorld());

        // Check if Soul Displacer is active
        if (SoulDisplacerCompat.hasActiveRespawn(playerId)) {
            LOGGER.info("Active Soul Displacer respawn detected for {}", player.m_7755_().getString());
            // An active Soul Displacer respawn takes precedence over every other case, storing
            // VANILLA_RESPAWN with no position so that the mixin keeps the level vanilla picks.
            playerStates.put(playerId, new RespawnState(RespawnMode.VANILLA_RESPAWN, null, null, true));
            return;
        }

        // Check for valid bed/anchor
        if (respawnPos != null && respawnDim != null) {
            // The player's respawn position and dimension must both be set, and the level must be
            // loaded, before the block itself is checked.
            ServerLevel respawnLevel = player.m_20194_().m_129880_(respawnDim);
            if (respawnLevel != null && isValidRespawnPoint(player, respawnLevel, respawnPos)) {
                LOGGER.info("Valid bed/anchor respawn found for {} at {} in {}",
                        player.m_7755_().getString(), respawnPos, respawnDim.m_135782_());
                // A usable bed or anchor is stored with its position, but the mixin ignores the
                // position for VANILLA_RESPAWN and only keeps the vanilla level.
                playerStates.put(playerId, new RespawnState(RespawnMode.VANILLA_RESPAWN, respawnPos, respawnDim, true));
                return;
            }
        }

        // Check if we have stored custom spawn location
        if (customSpawn != null && customDim != null && cap.isSpawnConfigAppliedToWorld()) {
            LOGGER.info("Using stored custom spawn for {} at {} in {}",
                    player.m_7755_().getString(), customSpawn, customDim);

            // The stored ResourceLocation becomes a level key in the dimension registry so that
            // the level can be looked up by key.
            ResourceKey<Level> targetDim = ResourceKey.m_135785_(Registries.f_256858_, customDim);

            // Get the target level to check safety
            ServerLevel targetLevel = player.m_20194_().m_129880_(targetDim);
            if (targetLevel != null) {
                // Check if the spawn point is still safe
                if (PlayerSpawnHandler.isSpawnPositionSafe(targetLevel, customSpawn)) {
                    LOGGER.info("Stored spawn point verified safe, using for respawn");
                    playerStates.put(playerId, new RespawnState(RespawnMode.CUSTOM_SPAWN, customSpawn, targetDim, true));
                    return;
                } else {
                    LOGGER.warn("Stored spawn point no longer safe, searching for nearby safe location");

                    // Try to find a nearby safe spot
                    BlockPos nearestSafe = PlayerSpawnHandler.findSafeSpotNearby(targetLevel, customSpawn, 32);
                    // A hit from findSafeSpotNearby, called with 32 around the stored point,
                    // replaces the capability's point, so later respawns start from the repaired
                    // spot.
                    if (nearestSafe != null) {
                        LOGGER.info("Found safe spawn point nearby at {} in {}", nearestSafe, targetDim.m_135782_());
                        // Update capability with new position
                        cap.setExactSpawnPoint(nearestSafe);
                        playerStates.put(playerId, new RespawnState(RespawnMode.CUSTOM_SPAWN, nearestSafe, targetDim, true));
                        return;
                    }

                    // If no nearby safe spot found, do area search
                    LOGGER.error("Could not find safe spawn point nearby. Will trigger full biome search via SpawnConfigurator.findValidSpawnInBiome");
                    // The stored point's x and z are passed as the search origin instead of 0, 0.
                    BlockPos newSpawn = SpawnConfigurator.findValidSpawnInBiome(targetLevel, cap.getSelectedBiome(),
                            customSpawn.m_123341_(), customSpawn.m_123343_(), player);
                    // If this search also fails, or the target level was not loaded, control falls
                    // through to the fresh retry below.
                    if (newSpawn != null) {
                        LOGGER.info("Found new safe spawn via biome search at {} in {}", newSpawn, targetDim.m_135782_());
                        cap.setExactSpawnPoint(newSpawn);
                        playerStates.put(playerId, new RespawnState(RespawnMode.CUSTOM_SPAWN, newSpawn, targetDim, true));
                        return;
                    }
                }
            }
        }

        // Try one more time with a completely fresh spawn point
        LOGGER.error("Could not determine valid spawn point for {}. Retrying spawn configuration from scratch.",
                player.m_7755_().getString());

        // This retry also runs when the stored-spawn branch was skipped, for example when the
        // applied flag is still false after the packet's biome search failed; like the packet, it
        // searches from origin 0, 0.
        ServerLevel targetLevel = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, customDim));
        if (targetLevel != null && customDim != null && cap.getSelectedBiome() != null) {
            // Get a biome-valid spawn point with default coordinates
            BlockPos newSpawn = SpawnConfigurator.findValidSpawnInBiome(
                    targetLevel, cap.getSelectedBiome(), 0, 0, player);

            // On failure nothing is put in the map, so the mixin reads null and the vanilla
            // respawn level is kept.
            if (newSpawn != null) {
                LOGGER.info("Successfully found new spawn point at {} in {} after retry", newSpawn, customDim);
                cap.setExactSpawnPoint(newSpawn);
                // Setting the flag here lets the next respawn take the stored-spawn branch instead
                // of searching again.
                cap.setSpawnConfigAppliedToWorld(true);
                playerStates.put(playerId, new RespawnState(RespawnMode.CUSTOM_SPAWN,
                        newSpawn, ResourceKey.m_135785_(Registries.f_256858_, customDim), true));
                return;
            }
        }

        // If we still have nothing, this is a critical error that should never happen
        LOGGER.error("CRITICAL: All spawn point location attempts failed for {}. This should never happen!",
                player.m_7755_().getString());
    }

    /**
     * Handles custom spawn respawn using the mod's stored spawn point
     */
    private static void handleCustomSpawn(ServerPlayer player) {
        // Unlike beginRespawn, this path uses the capability's point as it is, with no safety
        // check or search, and stores nothing when the Overworld, the capability, the point, the
        // dimension or the level is missing.
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        if (overworld == null) {
            LOGGER.error("Cannot handle custom spawn: overworld is null");
            return;
        }

        LazyOptional<ISpawnConfigCapability> capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
        if (!capOpt.isPresent()) {
            LOGGER.error("Cannot handle custom spawn: capability not present");
            return;
        }

        ISpawnConfigCapability cap = capOpt.orElseThrow(AssertionError::new);
        BlockPos exactSpawnPoint = cap.getExactSpawnPoint();
        ResourceLocation selectedDimension = cap.getSelectedDimension();

        if (exactSpawnPoint != null && selectedDimension != null) {
            ResourceKey<Level> targetDim = ResourceKey.m_135785_(Registries.f_256858_, selectedDimension);
            ServerLevel targetLevel = player.m_20194_().m_129880_(targetDim);

            // Only when the level is loaded does it pass nulls to m_9158_ on the player and then
            // store the state, replacing any earlier state for this player.
            if (targetLevel != null) {
                // Clear the vanilla respawn position
                player.m_9158_(null, null, 0.0F, false, false);

                // Track respawn state
                playerStates.put(player.m_20148_(), new RespawnState(
                        RespawnMode.CUSTOM_SPAWN, exactSpawnPoint, targetDim, true
                ));

                LOGGER.info("Set custom spawn state for {} to use world spawn at {} in {}",
                        player.m_7755_().getString(), exactSpawnPoint, targetDim.m_135782_());
            } else {
                LOGGER.error("Target dimension {} not found", selectedDimension);
            }
        } else {
            LOGGER.error("Cannot handle respawn: No spawn point or dimension found in capability! " +
                    "exactSpawnPoint={}, selectedDimension={}", exactSpawnPoint, selectedDimension);
        }
    }

    /**
     * Gets the current respawn state for a player.
     */
    public static synchronized RespawnState getPlayerState(UUID playerId) {
        // Returns null when no state was stored or it has already been cleared; the mixin treats
        // null as leaving vanilla respawn alone.
        return playerStates.get(playerId);
    }

    /**
     * Clears the respawn state for a player after processing is complete.
     */
    public static synchronized void clearPlayerState(UUID playerId) {
        // Removing the entry also clears the Soul Displacer handoff flag for the same UUID, so the
        // mixin's RETURN hook resets both together.
        playerStates.remove(playerId);
        SoulDisplacerCompat.clearHandoffByMixinFlag(playerId);
    }

    /**
     * Determines the appropriate respawn mode based on the player's context.
     */
    private static RespawnMode determineRespawnMode(ServerPlayer player) {
        // isRespawnInEnd holds whether the dimension from m_8963_, which beginRespawn treats as
        // the respawn dimension, equals Level.f_46430_.
        boolean isRespawnInEnd = player.m_8963_().equals(Level.f_46430_);
        boolean hasSoulDisplacer = SoulDisplacerCompat.hasActiveRespawn(player.m_20148_());

        // Priority 1: If in End without active Soul Displacer, use custom spawn
        if (isRespawnInEnd && !hasSoulDisplacer) {
            LOGGER.info("Player {} in End but Soul Displacer depleted, using CUSTOM_SPAWN",
                    player.m_7755_().getString());
            return RespawnMode.CUSTOM_SPAWN;
        }

        // Priority 2: If it's active Soul Displacer respawn, use vanilla
        if (hasSoulDisplacer) {
            LOGGER.info("Active Soul Displacer detected for {}, using VANILLA_RESPAWN",
                    player.m_7755_().getString());
            return RespawnMode.VANILLA_RESPAWN;
        }

        // Priority 3: Check for valid bed/anchor
        BlockPos respawnPos = player.m_8961_();
        ResourceKey<Level> respawnDim = player.m_8963_();

        if (respawnPos != null && respawnDim != null) {
            ServerLevel respawnLevel = player.m_20194_().m_129880_(respawnDim);
            if (respawnLevel != null && isValidRespawnPoint(player, respawnLevel, respawnPos)) {
                LOGGER.info("Valid bed/anchor respawn found for {} at {} in {}, using VANILLA_RESPAWN",
                        player.m_7755_().getString(), respawnPos, respawnDim.m_135782_());
                return RespawnMode.VANILLA_RESPAWN;
            }
        }

        // Priority 4: Check for custom spawn point
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        // Example trace: with a respawn dimension other than Level.f_46430_, no Soul Displacer, no
        // usable bed, and a capability holding a point, a dimension and the applied flag, the
        // result is CUSTOM_SPAWN here.
        if (overworld != null) {
            LazyOptional<ISpawnConfigCapability> capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
            if (capOpt.isPresent()) {
                ISpawnConfigCapability cap = capOpt.orElseThrow(AssertionError::new);
                BlockPos customSpawn = cap.getExactSpawnPoint();
                ResourceLocation customDim = cap.getSelectedDimension();

                if (customSpawn != null && customDim != null && cap.isSpawnConfigAppliedToWorld()) {
                    LOGGER.info("Using custom spawn point for {} at {} in {}",
                            player.m_7755_().getString(), customSpawn, customDim);
                    return RespawnMode.CUSTOM_SPAWN;
                }
            }
        }

        // Priority 5: End fallback
        if (isRespawnInEnd) {
            LOGGER.info("Player {} in End with active Soul Displacer, using END_RESPAWN",
                    player.m_7755_().getString());
            return RespawnMode.END_RESPAWN;
        }

        // Default to custom spawn
        LOGGER.info("No valid respawn method found for {}, defaulting to CUSTOM_SPAWN",
                player.m_7755_().getString());
        // Any case not matched above ends here, so CUSTOM_SPAWN is also the result when no custom
        // point is stored.
        return RespawnMode.CUSTOM_SPAWN;
    }

    /**
     * Validates a respawn point based on the type of block at the position.
     */
    private static boolean isValidRespawnPoint(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // In this branch only the block at pos decides; in other dimensions the player's stored
        // respawn data must also match this level.
        if (level.m_46472_().equals(Level.f_46429_)) {
            // For Nether, check if it's a respawn anchor with charges
            if (level.m_8055_(pos).m_60713_(Blocks.f_50724_)) {
                // The charge property must be above zero and m_55850_ must accept the level, so an
                // anchor with 0 charges returns false whatever the level check says.
                int charges = level.m_8055_(pos).m_61143_(RespawnAnchorBlock.f_55833_);
                return charges > 0 && RespawnAnchorBlock.m_55850_(level);
            }
            // Any other block at this position rejects the point.
            return false;
        } else {
            // Otherwise, check that the player's respawn block (e.g. a bed) is still usable
            return player.m_8961_() != null &&
                    player.m_8963_().equals(level.m_46472_()) &&
                    Player.m_36130_(level, pos,
                            player.m_8962_(), false, false).isPresent();
        }
    }

}

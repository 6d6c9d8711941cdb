package net.fenrolin.spawnconfigurator.event;

import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.fenrolin.spawnconfigurator.SoulDisplacerCompat;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.config.ModConfig;
import net.fenrolin.spawnconfigurator.respawn.RespawnMode;
import net.fenrolin.spawnconfigurator.respawn.RespawnStateManager;
import net.fenrolin.spawnconfigurator.world.WaitingDimensionManager;

import org.slf4j.Logger;

/**
 * Decides where a player is sent on first join and after death: a valid bed or anchor, the
 * configured custom spawn, or a waiting dimension while a spawn point is searched for in the
 * background.
 */
@Mod.EventBusSubscriber(modid = "spawnconfigurator")
public class PlayerSpawnHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Helper method to find the corresponding LevelKey for a DimensionType ID
    public static Optional<ResourceKey<Level>> findLevelKeyForDimensionType(MinecraftServer server, ResourceLocation dimensionTypeRL) {
        if (server == null) {
            LOGGER.error("findLevelKeyForDimensionType: MinecraftServer instance is null.");
            return Optional.empty();
        }
        RegistryAccess registryAccess = server.m_206579_();
        var levelStemRegistryOpt = registryAccess.m_6632_(Registries.f_256862_);

        if (levelStemRegistryOpt.isEmpty()) {
            LOGGER.error("findLevelKeyForDimensionType: LevelStem registry not found");
            return Optional.empty();
        }
        var levelStemRegistry = levelStemRegistryOpt.get();

        // Returns the first level stem whose dimension type has the given id. A stem whose
        // dimension type holder has no key can never match.
        for (Holder.Reference<LevelStem> levelStemHolder : levelStemRegistry.m_203611_().toList()) {
            LevelStem stem = levelStemHolder.m_203334_();
            ResourceKey<LevelStem> currentLevelStemKey = levelStemHolder.m_205785_();
            Holder<DimensionType> dimensionTypeHolder = stem.f_63975_();

            Optional<ResourceKey<DimensionType>> optDimTypeKey = dimensionTypeHolder.m_203543_();
            if (optDimTypeKey.isPresent() && optDimTypeKey.get().m_135782_().equals(dimensionTypeRL)) {
                // The Level key is built from the stem key's own id, so this relies on a stem and
                // its level sharing one id.
                return Optional.of(ResourceKey.m_135785_(Registries.f_256858_, currentLevelStemKey.m_135782_()));
            }
        }
        LOGGER.debug("findLevelKeyForDimensionType: No matching LevelKey found for {}", dimensionTypeRL);
        return Optional.empty();
    }

    public static void manualTeleportCheck(ServerPlayer player) {
        LOGGER.debug("Manual teleport check for {}", player.m_7755_().getString());
        // The flag lives inside the "PlayerPersisted" subtag; handleCustomSpawnPoint writes it
        // there after a direct teleport.
        if (player.getPersistentData().m_128441_(Player.PERSISTED_NBT_TAG)) {
            CompoundTag fullPlayerData = player.getPersistentData();
            CompoundTag persistentData = fullPlayerData.m_128469_(Player.PERSISTED_NBT_TAG);
            boolean hasHadFirstSpawn = persistentData.m_128471_(SpawnConfigurator.FIRST_SPAWN_TAG);
            if (hasHadFirstSpawn) {
                LOGGER.debug("Player {} has already had first spawn, skipping teleport", player.m_7755_().getString());
                return;
            }
        }
        if (SoulDisplacerCompat.hasActiveRespawn(player.m_20148_())) {
            LOGGER.info("Active Soul Displacer respawn detected for {}, skipping teleport", player.m_7755_().getString());
            return;
        }
        handleCustomSpawn(player, true);
    }

    /**
     * Order matters: an active Soul Displacer respawn wins over everything, first joins skip the
     * bed check, and respawns only reach the custom spawn when no valid bed or anchor exists.
     */
    private static void handleCustomSpawn(ServerPlayer player, boolean isFirstJoin) {
        // Check if player has an active Soul Displacer respawn
        if (SoulDisplacerCompat.hasActiveRespawn(player.m_20148_())) {
            LOGGER.info("Active Soul Displacer respawn detected for {}, deferring to Soul Displacer", player.m_7755_().getString());
            return;
        }

        // No active Soul Displacer respawn but the respawn point is still in that dimension: invalidate it
        if (!SoulDisplacerCompat.hasActiveRespawn(player.m_20148_()) &&
                player.m_8963_().equals(Level.f_46430_)) {

            LOGGER.info("Soul Displacer depleted for {}, clearing respawn data and reverting to custom spawn", player.m_7755_().getString());

            // Clear the respawn point so it's treated as no spawn point
            player.m_9158_(null, null, 0, false, false);

            // Continue to custom spawn logic below
        }

        // FIRST JOIN: Always send to custom spawn
        if (isFirstJoin) {
            handleFirstJoinSpawn(player);
            return;
        }
        // RESPAWN: Check bed/respawn anchor FIRST
        BlockPos respawnPos = player.m_8961_();
        ResourceKey<Level> respawnDim = player.m_8963_();
        // If the respawn level can't be loaded, the bed or anchor is ignored and the custom spawn
        // is used.
        if (respawnPos != null && respawnDim != null) {
            ServerLevel respawnLevel = player.m_20194_().m_129880_(respawnDim);
            if (respawnLevel != null) {
                boolean isValidRespawn = Player.m_36130_(respawnLevel, respawnPos, player.m_8962_(), false, false).isPresent();
                if (isValidRespawn) {
                    LOGGER.debug("Valid bed/respawn anchor found for {}, using that instead of custom spawn", player.m_7755_().getString());
                    // Returning without a teleport leaves the respawn position as vanilla chose
                    // it.
                    return; // Let vanilla handle the respawn
                } else {
                    LOGGER.debug("Bed/respawn anchor for {} is invalid, falling back to custom spawn", player.m_7755_().getString());
                }
            }
        }
        handleCustomSpawnPoint(player);
    }

    private static void handleFirstJoinSpawn(ServerPlayer player) {
        if (player.m_20194_() == null) {
            LOGGER.error("Server is null for player {}", player.m_7755_().getString());
            return;
        }
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        if (overworld == null) {
            LOGGER.error("Overworld is null for player {}", player.m_7755_().getString());
            return;
        }
        var capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
        // This guard is needed because handleCustomSpawnPoint throws AssertionError when the
        // capability is absent.
        if (!capOpt.isPresent()) return;

        // Send to custom spawn for first join
        handleCustomSpawnPoint(player);
    }

    /**
     * Needs both a selected dimension and a selected biome; with either missing the player stays
     * where vanilla put them.
     */
    private static void handleCustomSpawnPoint(ServerPlayer player) {
        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        var capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
        var cap = capOpt.orElseThrow(AssertionError::new);

        // Check if we have a custom spawn configuration
        if (cap.getSelectedDimension() == null || cap.getSelectedBiome() == null) {
            // No custom spawn configured, let vanilla handle it
            return;
        }

        // Map dimensionType ID -> valid LevelKey
        var selectedDimensionTypeRL = cap.getSelectedDimension();
        var optLevelKey = findLevelKeyForDimensionType(player.m_20194_(), selectedDimensionTypeRL);
        if (optLevelKey.isEmpty()) {
            LOGGER.error("Could not map dimension type {} to valid LevelKey for {}", selectedDimensionTypeRL, player.m_7755_().getString());
            return;
        }
        ResourceKey<Level> targetLevelKey = optLevelKey.get();
        ServerLevel targetLevel = player.m_20194_().m_129880_(targetLevelKey);
        if (targetLevel == null) {
            LOGGER.error("Target level is null for dimension {}", targetLevelKey.m_135782_());
            return;
        }

        BlockPos spawnPos = cap.getExactSpawnPoint();
        if (spawnPos == null) {
            spawnPos = targetLevel.m_220360_(); // Fallback to world spawn if needed
        }

        // The waiting dimension is only used when the config enables it, the target isn't the
        // Overworld, and no exact point is stored yet. Once the background search stores a point,
        // later calls teleport directly.
        boolean useWaitingDimensionConfig = ModConfig.USE_WAITING_DIMENSION.get();
        boolean exactSpawnPointIsNull = (cap.getExactSpawnPoint() == null); // Whether the cap had no exact spawn point before the fallback

        boolean isTargetNonOverworld = !targetLevelKey.equals(Level.f_46428_);

        // Use the waiting dimension while a spawn point is searched for in a non-Overworld target
        if (useWaitingDimensionConfig && isTargetNonOverworld && exactSpawnPointIsNull) {
            LOGGER.debug("Sending {} to waiting dimension (target: {}, biome: {})",
                    player.m_7755_().getString(), targetLevelKey.m_135782_(), cap.getSelectedBiome());
            WaitingDimensionManager.sendToWaitingDimension(player, targetLevelKey.m_135782_(), cap.getSelectedBiome());
            startSpawnPointSearchThread(player, targetLevelKey, cap);
        } else if (spawnPos != null) {
            // Teleport directly to the known spawn position
            LOGGER.info("Teleporting {} to spawn point {} in dimension {}",
                    player.m_7755_().getString(), spawnPos, targetLevelKey.m_135782_());
            // Adding 0.5 to X and Z centres the player on the block, while Y stays at the stored
            // block height.
            player.m_8999_(targetLevel, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
            CompoundTag persistentData = player.getPersistentData();
            // Creating the subtag first means the lookup below returns the stored compound, so the
            // flag write is kept rather than lost on a detached tag.
            if (!persistentData.m_128441_(Player.PERSISTED_NBT_TAG)) {
                persistentData.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
            }
            persistentData = persistentData.m_128469_(Player.PERSISTED_NBT_TAG);
            persistentData.m_128379_(SpawnConfigurator.FIRST_SPAWN_TAG, true);
        } else {
            LOGGER.error("No valid spawn position found for player {} in dimension {}", player.m_7755_().getString(), targetLevelKey.m_135782_());
        }
    }

    /**
     * The search runs off the server thread, and all changes to the player are handed back to the
     * main thread through execute.
     */
    private static void startSpawnPointSearchThread(ServerPlayer player, ResourceKey<Level> targetLevelKey, ISpawnConfigCapability cap) {
        LOGGER.info("Starting background thread to find spawn point for player {} in LevelKey {} biome {}",
                player.m_7755_().getString(), targetLevelKey.m_135782_(), cap.getSelectedBiome());

        new Thread(() -> {
            try {
                ServerLevel targetLevel = player.m_20194_().m_129880_(targetLevelKey);
                if (targetLevel == null) {
                    LOGGER.error("CRITICAL: Target level {} is null for player {}. Player will remain in waiting dimension.",
                            targetLevelKey.m_135782_(), player.m_7755_().getString());
                    return;
                }

                // The biome search is started from X 0, Z 0 of the target level, not from the
                // player's position.
                BlockPos spawnPos = SpawnConfigurator.findValidSpawnInBiome(targetLevel, cap.getSelectedBiome(), 0, 0, player);
                if (spawnPos == null) {
                    LOGGER.error("CRITICAL: No valid spawn position found in dimension {} for player {}. Player will remain in waiting dimension.",
                            targetLevelKey.m_135782_(), player.m_7755_().getString());
                    return;
                }

                // The point is stored before arrival is confirmed, so it is kept for later joins
                // even if this player leaves first.
                cap.setExactSpawnPoint(spawnPos); // Saves to level's capability

                player.m_20194_().execute(() -> { // Schedule arrival logic on main server thread
                    // The player may have disconnected or the server may have stopped while the
                    // search ran.
                    if (player.m_213877_() || player.m_20194_() == null) { // Player removed or server gone
                        return;
                    }
                    // Arrival is only confirmed once the player already stands in the target level
                    // close to the found point. Otherwise nothing is marked and the first-spawn
                    // flag stays unset.
                    if (player.m_9236_().m_46472_().equals(targetLevelKey) && player.m_20183_().m_123331_(spawnPos) < 16.0) {
                        // Keeps an existing respawn point that is already in the target dimension,
                        // and only sets one when none exists or it points elsewhere.
                        if (player.m_8961_() == null || !player.m_8963_().equals(targetLevelKey)) {
                            player.m_9158_(targetLevelKey, spawnPos, 0.0F, true, false);
                        }
                        cap.setSpawnConfigAppliedToWorld(true);
                        SpawnConfigurator.markFirstSpawnDone(player, "PlayerSpawnHandler.BgThread.ArrivalConfirmed");
                    }
                });

            } catch (Exception e) {
                LOGGER.error("SPAWN HANDLER: Exception in background spawn search thread for player " + player.m_7755_().getString(), e);
                player.m_20194_().execute(() -> { // Schedule fallback logic on main server thread
                    // Fallback on an exception: a player still waiting is released to the
                    // Overworld's spawn rather than left in the waiting dimension.
                    if (WaitingDimensionManager.isPlayerWaiting(player.m_20148_())) {
                        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
                        if (overworld != null) {
                            WaitingDimensionManager.onSpawnPointFound(player, Level.f_46428_, overworld.m_220360_());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Checks if a position has ANY serious safety issues
     * Returns true only for truly dangerous positions
     */
    private static boolean isVeryUnsafe(ServerLevel level, BlockPos pos) {
        // A missing position counts as unsafe, so the caller widens its search.
        if (pos == null) return true;

        // Reject if in lava or surrounded by lava
        if (level.m_6425_(pos).m_192917_(Fluids.f_76195_) || // standing in lava
                level.m_6425_(pos.m_7494_()).m_192917_(Fluids.f_76195_)) { // head in lava
            return true;
        }

        // Only check for lava in immediate surroundings
        int lavaCount = 0;
        // Scans a 5x5 area at feet height, 25 columns including the centre. Four or more lava
        // columns mark the spot as very unsafe.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (level.m_6425_(pos.m_7918_(dx, 0, dz)).m_192917_(Fluids.f_76195_)) {
                    lavaCount++;
                    if (lavaCount >= 4) {
                        return true; // Very lava-heavy
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds a safe spot near the given position
     */
    public static BlockPos findSafeSpotNearby(ServerLevel level, BlockPos center, int radius) {
        // Used to decide how wide and how far out to search. The final result is always checked
        // with isSpawnPositionSafe.
        boolean inDangerZone = isVeryUnsafe(level, center);

        // Expand search based on danger level
        if (inDangerZone) {
            // For example, radius 10 becomes 32 and radius 20 becomes 40.
            radius = Math.max(radius * 2, 32); // At least 32 block radius in very unsafe areas
        }

        // Spiral outward search
        int x = 0, z = 0;
        int dx = 0, dz = -1;
        int maxDist = (2 * radius + 1) * (2 * radius + 1);

        // Skip to outer areas in danger zones
        int startStep = inDangerZone ? 3 : 0;
        // Skipping 3 * 8 = 24 spiral steps starts the search away from the dangerous centre.
        if (startStep > 0) {
            // Skip ahead in the spiral
            for (int i = 0; i < startStep * 8; i++) {
                // Square spiral turn rule: the direction turns 90 degrees at each corner, so the
                // offsets walk outward ring by ring.
                if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1-z)) {
                    int temp = dx;
                    dx = -dz;
                    dz = temp;
                }
                x += dx;
                z += dz;
            }
        }

        // Runs (2 * radius + 1)^2 spiral steps, one column each, enough to cover the square out to
        // radius; for example, radius 32 gives 4225 steps.
        for (int i = 0; i < maxDist; i++) {
            if (Math.abs(x) <= radius && Math.abs(z) <= radius) {
                BlockPos checkPos = center.m_7918_(x, 0, z);

                // Look for a safe Y coordinate around the checked column
                int verticalRange = level.m_46472_() == Level.f_46429_ ? 5 : 3; // Wider for nether
                for (int dy = -verticalRange; dy <= verticalRange; dy++) {
                    BlockPos pos = checkPos.m_7918_(0, dy, 0);

                    if (isSpawnPositionSafe(level, pos)) {
                        return pos;
                    }
                }
            }

            // Spiral logic
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1-z)) {
                int temp = dx;
                dx = -dz;
                dz = temp;
            }
            x += dx;
            z += dz;
        }

        // Try random positions as last resort, more of them in danger zones
        Random random = new Random();
        int attempts = inDangerZone ? 100 : 50;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Radius must be at least 1 here, because Random.nextInt rejects a bound of zero.
            // Offsets range from -radius to radius - 1; for example, radius 16 gives -16 to 15.
            int rx = random.nextInt(radius * 2) - radius;
            int rz = random.nextInt(radius * 2) - radius;
            // The vertical offset is -10 to +10 in the Nether and -5 to +5 elsewhere.
            int ry = level.m_46472_() == Level.f_46429_ ?
                    random.nextInt(21) - 10 : random.nextInt(11) - 5;

            BlockPos pos = center.m_7918_(rx, ry, rz);
            if (isSpawnPositionSafe(level, pos)) {
                return pos;
            }
        }

        return null;
    }


    /**
     * pos is the feet block: feet and head must be free, and the block below is the floor.
     */
    public static boolean isSpawnPositionSafe(ServerLevel level, BlockPos pos) {
        // Basic bounds check
        if (pos == null) return false;

        // 1. Top block and block above must be air
        if (!level.m_8055_(pos).m_60795_() ||
                !level.m_8055_(pos.m_7494_()).m_60795_()) {
            return false;
        }

        BlockState blockBelow = level.m_8055_(pos.m_7495_());

        // 2. Block below must be solid
        if (blockBelow.m_60795_() || !blockBelow.m_60815_()) {
            return false;
        }

        // 3. Not a damaging block
        TagKey<Block> damagingBlocksTag = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.m_135820_("forge:damaging_blocks"));
        if (blockBelow.m_204336_(damagingBlocksTag)) {
            return false;
        }

        // 4. Check for sufficient solid foundation
        int solidBlockCount = 0;
        // At least 5 of the 9 blocks in the 3x3 under the player must be solid. The loops stop
        // counting once 5 are found.
        final int requiredSolidBlocks = 5;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos platformPos = pos.m_7495_().m_7918_(dx, 0, dz);
                if (!level.m_8055_(platformPos).m_60795_() && level.m_8055_(platformPos).m_60815_()) {
                    solidBlockCount++;
                    if (solidBlockCount >= requiredSolidBlocks) break;
                }
            }
            if (solidBlockCount >= requiredSolidBlocks) break;
        }
        if (solidBlockCount < requiredSolidBlocks) {
            return false;
        }

        // 5. Check for cliffs (minor ground variations are ok - just check for big drops)
        int cliffDrops = 0;
        // Check cardinal directions
        for (int dx = -1; dx <= 1; dx += 2) {
            BlockPos sidePos = pos.m_7918_(dx, 0, 0);
            BlockPos belowSidePos = sidePos.m_7495_();
            // A side counts as a drop when the side block and the two blocks under it are all air,
            // which is a fall of at least three blocks.
            if (level.m_8055_(sidePos).m_60795_() && level.m_8055_(belowSidePos).m_60795_()) {
                BlockPos furtherBelowPos = belowSidePos.m_7495_();
                if (level.m_8055_(furtherBelowPos).m_60795_()) {
                    cliffDrops++;
                }
            }
        }
        for (int dz = -1; dz <= 1; dz += 2) {
            BlockPos sidePos = pos.m_7918_(0, 0, dz);
            BlockPos belowSidePos = sidePos.m_7495_();
            if (level.m_8055_(sidePos).m_60795_() && level.m_8055_(belowSidePos).m_60795_()) {
                BlockPos furtherBelowPos = belowSidePos.m_7495_();
                if (level.m_8055_(furtherBelowPos).m_60795_()) {
                    cliffDrops++;
                }
            }
        }
        // If we have cliff drops in more than 2 directions, it's too precarious
        if (cliffDrops >= 3) {
            return false;
        }

        // 6. Reject an unsuitable surface block
        if (blockBelow.m_60713_(Blocks.f_50450_)) {
            return false;
        }

        // 7. In the End, require a wider solid platform
        if (level.m_46472_() == Level.f_46430_) {
            int widerSolidCount = 0;
            // Needs 12 of the 16 ring blocks solid, on top of the 5-of-9 inner check above.
            final int desiredWiderSolid = 12; // out of the 16 blocks in the 5x5 ring around the inner 3x3
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue; // Skip inner 3x3
                    BlockPos checkPos = pos.m_7495_().m_7918_(dx,0,dz);
                    if (!level.m_8055_(checkPos).m_60795_() && level.m_8055_(checkPos).m_60815_()) {
                        widerSolidCount++;
                        if (widerSolidCount >= desiredWiderSolid) break;
                    }
                }
                if (widerSolidCount >= desiredWiderSolid) break;
            }
            if (widerSolidCount < desiredWiderSolid) {
                return false; // Not a wide enough platform
            }
        }

        // 8. Reject another unsuitable surface block
        if (blockBelow.m_60713_(Blocks.f_152499_)) {
            return false;
        }

        // 9. Reject further unsuitable surface blocks
        if (blockBelow.m_60713_(Blocks.f_50451_) ||
                blockBelow.m_60713_(Blocks.f_50692_)) {
            return false;
        }

        // Prevent spawning below the minimum build height
        if (pos.m_123342_() < level.m_141937_()) {
            return false;
        }

        // 10. CRITICAL: Player and head must not be in liquid
        if (!level.m_6425_(pos).m_76178_() ||
                !level.m_6425_(pos.m_7494_()).m_76178_()) {
            return false;
        }

        // 11. Player and head must not be in lava
        if (level.m_6425_(pos).m_192917_(Fluids.f_76195_) ||
                level.m_6425_(pos.m_7494_()).m_192917_(Fluids.f_76195_)) {
            return false;
        }

        // 12. Feet and head blocks must not be one of these blocks
        if (level.m_8055_(pos).m_60713_(Blocks.f_50083_) ||
                level.m_8055_(pos.m_7494_()).m_60713_(Blocks.f_50083_)) {
            return false;
        }
        if (level.m_8055_(pos).m_60713_(Blocks.f_50084_) ||
                level.m_8055_(pos.m_7494_()).m_60713_(Blocks.f_50084_)) {
            return false;
        }

        // 13. Check for nearby lava hazards
        int checkRadius = level.m_46472_() == Level.f_46429_ ? 3 : 2;

        for (int dx = -checkRadius; dx <= checkRadius; dx++) {
            for (int dz = -checkRadius; dz <= checkRadius; dz++) {
                if (dx == 0 && dz == 0) continue; // Skip center

                BlockPos checkPos = pos.m_7918_(dx, 0, dz);

                if (level.m_6425_(checkPos).m_192917_(Fluids.f_76195_)) {
                    return false; // No lava nearby at the same level
                }

                // Check if there's lava one block below this check position
                BlockPos belowCheckPos = checkPos.m_7495_();
                // Lava one block below a neighbour only rejects the spot when that block isn't
                // solid.
                if (level.m_6425_(belowCheckPos).m_192917_(Fluids.f_76195_) &&
                        !level.m_8055_(belowCheckPos).m_60815_()) {
                    return false;
                }
            }
        }

        return true; // Position is safe
    }

    @SubscribeEvent
    public static void onPlayerCloneEvent(PlayerEvent.Clone event) {
        // Only deaths start a custom respawn; other clones, such as returning from the End, are
        // ignored.
        if (!event.isWasDeath()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        RespawnStateManager.RespawnState state = RespawnStateManager.getPlayerState(player.m_20148_());
        // After a death with custom spawn mode, start the respawn if a spawn point is configured
        if (state == null || state.getMode() != RespawnMode.CUSTOM_SPAWN) {
            return;
        }

        ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
        if (overworld == null) return;

        var capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);

        capOpt.ifPresent(capability -> {
            BlockPos spawnPoint = capability.getExactSpawnPoint();
            // The respawn only begins once an exact spawn point has been stored; with no stored
            // point, vanilla respawn applies.
            if (spawnPoint != null) {
                RespawnStateManager.beginRespawn(player);
            }
        });
    }

    /**
     * Handle actual respawn events to teleport the player to the custom spawn
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        RespawnStateManager.RespawnState state = RespawnStateManager.getPlayerState(player.m_20148_());
        // This event is for teleporting the player to the custom spawn point after a respawn.
        if (state == null || state.getMode() != RespawnMode.CUSTOM_SPAWN) {
            return;
        }

        // The teleport needs both a target position and a target dimension, and is skipped if that
        // level isn't loaded.
        if (state.getTargetPos() != null && state.getTargetDimension() != null) {
            ServerLevel targetLevel = player.m_20194_().m_129880_(state.getTargetDimension());
            if (targetLevel != null) {
                player.m_8999_(targetLevel, state.getTargetPos().m_123341_() + 0.5, state.getTargetPos().m_123342_(), state.getTargetPos().m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
                LOGGER.info("Teleported {} to custom spawn at {} in {}",
                        player.m_7755_().getString(), state.getTargetPos(), state.getTargetDimension().m_135782_());
            }
        }
    }
}

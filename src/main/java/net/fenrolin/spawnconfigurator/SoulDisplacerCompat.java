package net.fenrolin.spawnconfigurator;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Compatibility class to detect and handle respawn states with Soul Displacer mod
 */
public class SoulDisplacerCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Timestamps come from System.currentTimeMillis() and are written only when the API is absent
     * or its call throws. A repeat registration overwrites the timestamp and restarts the window.
     * hasActiveRespawn drops stale entries only when it is queried.
     */
    private static final Map<UUID, Long> SOUL_DISPLACER_RESPAWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, BlockPos> RESPAWN_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Milliseconds, compared with a strict greater-than. A registration at 10,000 is still active
     * at 15,000 and expired at 15,001.
     */
    private static final long EXPIRATION_TIME = 5000; // 5 seconds
    private static Boolean modLoaded = null; // Use Boolean object for null check pattern
    private static Boolean apiAvailable = null;
    private static final String SOUL_DISPLACER_MOD_ID = "souldisplacer";
    /**
     * Only true is ever stored, so a missing key means not flagged. clearRespawn leaves these
     * entries in place.
     */
    private static final Map<UUID, Boolean> INTERNAL_HANDOFF_FLAG = new ConcurrentHashMap<>();


    /**
     * Clears local cache and resets mod/API detection state.
     */
    public static void clearLocalCacheAndState() {
        SOUL_DISPLACER_RESPAWNS.clear();
        RESPAWN_POSITIONS.clear();
        INTERNAL_HANDOFF_FLAG.clear(); // Clear this too
        // Setting these to null makes the next isModLoaded or isApiAvailable call run detection
        // again instead of returning the cached answer.
        modLoaded = null;
        apiAvailable = null;
        LOGGER.info("SOUL DISPLACER COMPAT: Cleared local cache and state. Mod loaded, API availability, and handoff flags will be re-evaluated.");
    }

    /**
     * Checks if Soul Displacer mod is loaded
     */
    public static boolean isModLoaded() {
        if (modLoaded == null) {
            modLoaded = ModList.get().isLoaded(SOUL_DISPLACER_MOD_ID);
            if (modLoaded) {
                LOGGER.info("SOUL DISPLACER COMPAT: Soul Displacer mod is loaded");
            } else {
                LOGGER.info("SOUL DISPLACER COMPAT: Soul Displacer mod is not loaded");
            }
        }
        return modLoaded;
    }
    
    /**
     * Register interest in a player's respawn
     */
    public static void registerRespawn(UUID playerUUID) {
        // If the mod is absent, nothing is recorded, not even locally.
        if (!isModLoaded()) {
            return;
        }
        
        // Try to use SoulDisplacerAPI directly if available
        if (isApiAvailable()) {
            // The class and method are looked up on every call. Any exception, including one
            // thrown inside the API method, falls back to local tracking.
            try {
                // Call SoulDisplacerAPI.registerRespawnInterest(playerUUID)
                Class<?> apiClass = Class.forName("net.fenrolin.souldisplacer.api.SoulDisplacerAPI");
                Method registerMethod = apiClass.getMethod("registerRespawnInterest", UUID.class);
                registerMethod.invoke(null, playerUUID);
                
                LOGGER.info("SOUL DISPLACER COMPAT: Successfully registered interest in respawn for player {} via API", playerUUID);
            } catch (Exception e) {
                LOGGER.error("SOUL DISPLACER COMPAT: Error using Soul Displacer API to register respawn", e);
                // Fall back to local tracking
                SOUL_DISPLACER_RESPAWNS.put(playerUUID, System.currentTimeMillis());
            }
        } else {
            // Track the respawn locally
            SOUL_DISPLACER_RESPAWNS.put(playerUUID, System.currentTimeMillis());
            LOGGER.debug("SOUL DISPLACER COMPAT: Using local tracking for player {} respawn (API not available)", playerUUID);
        }
    }
    
    /**
     * Specifically register respawn position (for End dimension)
     */
    public static void registerRespawnPosition(UUID playerUUID, BlockPos pos, ResourceLocation dimension) {
        if (!isModLoaded()) {
            return;
        }
        
        // Only process End dimension respawns
        if (dimension != null && Level.f_46430_.m_135782_().equals(dimension)) {
            // This runs only for a non-null dimension that matches. Stored positions never expire,
            // unlike the timestamps. They are removed only by clearRespawn or
            // clearLocalCacheAndState.
            RESPAWN_POSITIONS.put(playerUUID, pos);
            LOGGER.info("SOUL DISPLACER COMPAT: Registered End dimension respawn position {} for player {}", pos, playerUUID);
        }
    }
    
    /**
     * Checks if a player has an active respawn managed by Soul Displacer
     */
    public static boolean hasActiveRespawn(UUID playerUUID) {
        if (!isModLoaded()) {
            return false;
        }
        
        // Try to use SoulDisplacerAPI directly if available
        if (isApiAvailable()) {
            // A null result from the API fails the Boolean unboxing. Like any other exception, it
            // falls back to the local map.
            try {
                // Call SoulDisplacerAPI.hasValidRespawn(playerUUID)
                Class<?> apiClass = Class.forName("net.fenrolin.souldisplacer.api.SoulDisplacerAPI");
                Method hasRespawnMethod = apiClass.getMethod("hasValidRespawn", UUID.class);
                boolean hasRespawn = (Boolean) hasRespawnMethod.invoke(null, playerUUID);
                
                if (hasRespawn) {
                    LOGGER.info("SOUL DISPLACER COMPAT: API reports active Soul Displacer respawn for player {}", playerUUID);
                }
                
                return hasRespawn;
            } catch (Exception e) {
                LOGGER.error("SOUL DISPLACER COMPAT: Error checking respawn status via Soul Displacer API", e);
                // Fall through to fallback implementation
            }
        }
        
        // Fallback implementation - check if we have recent respawn
        if (!SOUL_DISPLACER_RESPAWNS.containsKey(playerUUID)) {
            return false;
        }
        
        long registrationTime = SOUL_DISPLACER_RESPAWNS.get(playerUUID);
        long currentTime = System.currentTimeMillis();
        
        // Check if registration has expired
        if (currentTime - registrationTime > EXPIRATION_TIME) {
            // Expired, remove it
            SOUL_DISPLACER_RESPAWNS.remove(playerUUID);
            return false;
        }
        
        return true;
    }
    
    /**
     * Gets the respawn position for a player
     */
    public static BlockPos getRespawnPosition(UUID playerUUID) {
        if (!isModLoaded()) {
            return null;
        }
        
        // Try to use SoulDisplacerAPI directly if available
        if (isApiAvailable()) {
            try {
                // Call SoulDisplacerAPI.getRespawnPosition(playerUUID)
                Class<?> apiClass = Class.forName("net.fenrolin.souldisplacer.api.SoulDisplacerAPI");
                Method getPositionMethod = apiClass.getMethod("getRespawnPosition", UUID.class);
                Object result = getPositionMethod.invoke(null, playerUUID);
                
                // A null or non-BlockPos result is not returned. It falls through to the local
                // map.
                if (result instanceof BlockPos pos) {
                    if (pos != null) {
                        LOGGER.info("SOUL DISPLACER COMPAT: Retrieved respawn position {} for player {} via API", pos, playerUUID);
                    }
                    return pos;
                }
            } catch (Exception e) {
                LOGGER.error("SOUL DISPLACER COMPAT: Error getting respawn position from Soul Displacer API", e);
                // Fall through to fallback implementation
            }
        }
        
        // Fallback implementation - get stored position
        return RESPAWN_POSITIONS.get(playerUUID);
    }
    
    /**
     * Checks if we should defer to Soul Displacer for respawn logic
     */
    public static boolean shouldDeferRespawn(UUID playerUUID) {
        if (!isModLoaded()) {
            return false;
        }
        
        // Check for active respawn first
        if (hasActiveRespawn(playerUUID)) {
            LOGGER.info("SOUL DISPLACER COMPAT: shouldDeferRespawn - active respawn detected for {}", playerUUID);
            return true;
        }
        
        // If no active respawn but we have a position, still defer
        BlockPos pos = getRespawnPosition(playerUUID);
        // Stored positions never expire, so this keeps deferring after the five-second window
        // until clearRespawn runs.
        if (pos != null) {
            LOGGER.info("SOUL DISPLACER COMPAT: shouldDeferRespawn - stored respawn position found at {} for {}", pos, playerUUID);
            return true;
        }
        
        return false;
    }
    
    /**
     * Clears respawn data for a player
     */
    public static void clearRespawn(UUID playerUUID) {
        // This does not check isModLoaded, so local state is cleared either way.
        SOUL_DISPLACER_RESPAWNS.remove(playerUUID);
        RESPAWN_POSITIONS.remove(playerUUID);
        // Handoff flags are cleared separately via clearHandoffByMixinFlag
    }
    
    /**
     * Flags that Soul Displacer has fully handled respawn logic.
     * Called by the mixin.
     */
    public static void flagHandoffByMixin(UUID playerUUID) {
        INTERNAL_HANDOFF_FLAG.put(playerUUID, true);
        LOGGER.info("SOUL DISPLACER COMPAT: [FLAG SET] Handoff flagged for player UUID: {}", playerUUID);
    }

    /**
     * Checks if Soul Displacer has fully handled respawn logic.
     */
    public static boolean isHandoffByMixinFlagged(UUID playerUUID) {
        // Unknown UUIDs read as false.
        boolean isFlagged = INTERNAL_HANDOFF_FLAG.getOrDefault(playerUUID, false);
        LOGGER.info("SOUL DISPLACER COMPAT: [FLAG CHECK] Handoff flag for UUID: {} is: {}", playerUUID, isFlagged);
        return isFlagged;
    }

    /**
     * Clears the handoff flag for a player. Should be called after it's consumed or no longer needed.
     */
    public static void clearHandoffByMixinFlag(UUID playerUUID) {
        // The containsKey check only chooses which message is logged. Removing a missing key would
        // change nothing.
        if (INTERNAL_HANDOFF_FLAG.containsKey(playerUUID)) {
            INTERNAL_HANDOFF_FLAG.remove(playerUUID);
            LOGGER.info("SOUL DISPLACER COMPAT: [FLAG CLEARED] Handoff flag cleared for UUID: {}", playerUUID);
        } else {
            LOGGER.info("SOUL DISPLACER COMPAT: [FLAG CLEAR ATTEMPT] Handoff flag for UUID: {} was not set or already cleared.", playerUUID);
        }
    }
    
    /**
     * Checks if the SoulDisplacer API is available.
     */
    private static boolean isApiAvailable() {
        if (!isModLoaded()) { // Ensure mod is loaded before checking API
            return false;
        }
        // The result is cached after the first check until clearLocalCacheAndState. The class name
        // here must match the three reflective lookups above.
        if (apiAvailable == null) {
            try {
                // Check if the API class exists
                Class.forName("net.fenrolin.souldisplacer.api.SoulDisplacerAPI");
                apiAvailable = true;
                LOGGER.info("SOUL DISPLACER COMPAT: Soul Displacer API is available!");
            } catch (ClassNotFoundException e) {
                apiAvailable = false;
                LOGGER.info("SOUL DISPLACER COMPAT: Soul Displacer API not found, using fallback compatibility.");
            }
        }
        return apiAvailable;
    }
}

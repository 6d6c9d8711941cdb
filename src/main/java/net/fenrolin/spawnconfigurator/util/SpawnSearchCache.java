package net.fenrolin.spawnconfigurator.util;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Cache for spawn search results.
 * This class stores positions that have been checked and their results,
 * as well as promising positions that might be worth retrying later.
 */
public class SpawnSearchCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Cache of position results - true for valid spawn points, false otherwise
    private final Map<BlockPos, Boolean> positionCache = new ConcurrentHashMap<>();

    // Promising positions that might be worth retrying later
    private final List<BlockPos> promisingPositions = Collections.synchronizedList(new ArrayList<>());

    // Set of positions that have been checked - for deduplication
    private final Set<BlockPos> checkedPositions = Collections.synchronizedSet(new HashSet<>());

    // Statistics
    private int cacheHits = 0;
    private int cacheMisses = 0;
    private int promisingUsed = 0;

    // Level reference for this cache
    private final ServerLevel level;

    // Maximum cache size to prevent memory issues
    private static final int MAX_CACHE_SIZE = 2000;
    private static final int MAX_PROMISING_SIZE = 200;

    /**
     * Creates a new spawn search cache for the specified level.
     *
     * @param level The server level this cache is associated with
     */
    public SpawnSearchCache(ServerLevel level) {
        this.level = level;
        LOGGER.debug("SpawnSearchCache initialized for dimension: {}", level.m_46472_().m_135782_());
    }

    /**
     * Gets the cached result for a position if available.
     *
     * @param pos The position to check cache for
     * @return Optional containing the result if cached, empty otherwise
     */
    public Optional<Boolean> getCachedResult(BlockPos pos) {
        // A cached false comes back as Optional.of(false), which is distinct from the empty result
        // for a position never cached.
        if (positionCache.containsKey(pos)) {
            cacheHits++;
            return Optional.of(positionCache.get(pos));
        }
        cacheMisses++;
        return Optional.empty();
    }

    /**
     * Caches the result for a position.
     *
     * @param pos The position to cache result for
     * @param isSafe Whether the position is a safe spawn point
     * @param failureReason If not safe, the reason why (for promising positions)
     */
    public void cacheResult(BlockPos pos, boolean isSafe, String failureReason) {
        // Don't exceed maximum cache size to prevent memory issues
        if (positionCache.size() >= MAX_CACHE_SIZE) {
            // When full, only add valid spawn points or positions with a failure reason
            if (!isSafe && (failureReason == null || failureReason.isEmpty())) {
                // Once full, unsafe results without a reason are dropped entirely and are not
                // added to checkedPositions, so hasBeenChecked stays false for them.
                return;
            }

            // If we're at max size, remove some existing entries
            if (positionCache.size() >= MAX_CACHE_SIZE) {
                // Evicts MAX_PROMISING_SIZE entries in key-set iteration order, not oldest first;
                // with 2000 entries this leaves 1800, then the put below makes 1801. The index
                // never runs past the list, since size is at least 2000 here.
                List<BlockPos> keys = new ArrayList<>(positionCache.keySet());
                for (int i = 0; i < MAX_PROMISING_SIZE; i++) {
                    positionCache.remove(keys.get(i));
                }
                LOGGER.debug("SpawnSearchCache: Cleared {} cache entries to prevent memory issues", MAX_PROMISING_SIZE);
            }
        }

        // Cache the result
        positionCache.put(pos, isSafe);
        // Evicted positions stay in checkedPositions and promisingPositions, so hasBeenChecked
        // keeps reporting them after eviction.
        checkedPositions.add(pos);

        // If not safe, check if it's promising enough to save for later
        if (!isSafe && failureReason != null && !failureReason.isEmpty() &&
                promisingPositions.size() < MAX_PROMISING_SIZE) {
            // Save this position for a later retry
            promisingPositions.add(pos);
        }
    }

    /**
     * Gets a list of promising positions to retry.
     *
     * @return List of promising positions
     */
    public List<BlockPos> getPromisingPositions() {
        // Every call counts as a use, even when the list is empty; the copy lets callers iterate
        // without holding the list's lock.
        promisingUsed++;
        return new ArrayList<>(promisingPositions);
    }

    /**
     * Determines if a position has been checked.
     *
     * @param pos The position to check
     * @return True if this position has been checked, false otherwise
     */
    public boolean hasBeenChecked(BlockPos pos) {
        return checkedPositions.contains(pos);
    }

    /**
     * Gets statistics about cache usage.
     *
     * @return String with cache statistics
     */
    public String getStats() {
        // Counters are plain ints and survive clear(), so they cover the whole life of this cache.
        return String.format(
                "Cache size: %d positions, %d promising. Hits: %d, Misses: %d, Promising used: %d",
                positionCache.size(), promisingPositions.size(), cacheHits, cacheMisses, promisingUsed
        );
    }

    /**
     * Clears the cache.
     */
    public void clear() {
        // Statistics counters are left as they are; only the three collections are emptied.
        int size = positionCache.size();
        positionCache.clear();
        promisingPositions.clear();
        checkedPositions.clear();
        LOGGER.debug("SpawnSearchCache: Cleared {} cache entries", size);
    }
}

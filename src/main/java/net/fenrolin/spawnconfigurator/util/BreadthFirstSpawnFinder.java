package net.fenrolin.spawnconfigurator.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;

import org.slf4j.Logger;

/**
 * Breadth-first search for finding safe spawn points.
 * Focuses on the specific biome first, then searches outward when needed.
 */
public class BreadthFirstSpawnFinder {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ServerLevel level;
    private final ResourceKey<Biome> targetBiome;
    /**
     * The cache is created per finder, so results carry over between calls on the same instance
     * and are shared by every column and biome branch below.
     */
    private final SpawnSearchCache cache;
    private final boolean isMountainousBiome;
    private final boolean isCaveBiome;

    // Statistics
    private int positionsChecked = 0;
    private int safePositionsFound = 0;
    private final long startTime;

    public BreadthFirstSpawnFinder(ServerLevel level, ResourceKey<Biome> targetBiome,
                                   boolean isMountainous, boolean isCave) {
        // Elapsed times in the logs are measured from construction, so they include every earlier
        // call on this instance.
        this.startTime = System.currentTimeMillis();
        this.level = level;
        this.targetBiome = targetBiome;
        // A caller can pass false here and still get mountain handling if the biome id matches;
        // the cave flag is taken exactly as passed.
        this.isMountainousBiome = isMountainous || SpawnConfigurator.isMountainousBiome(targetBiome.m_135782_());
        this.isCaveBiome = isCave;
        this.cache = new SpawnSearchCache(level);

        LOGGER.info("BreadthFirstSpawnFinder initialized for biome {} (mountainous: {}, cave: {})",
                targetBiome.m_135782_(), isMountainousBiome, isCave);
    }

    /**
     * Finds a safe spawn position using a breadth-first search.
     */
    public Optional<BlockPos> findSafeSpawn(BlockPos centerPos, int maxRadius) {
        LOGGER.info("BFS: Starting search for safe spawn at {} with radius {}", centerPos, maxRadius);

        // Priority queue ordered by node score
        PriorityQueue<SearchNode> queue = new PriorityQueue<>();
        // Keys are x/z with Y forced to 0, so each column enters the queue at most once per
        // search, whatever height its node carries.
        Set<BlockPos> visitedHorizontal = new HashSet<>();

        // Check the center position first if it is in the target biome
        if (level.m_204166_(centerPos).m_203565_(targetBiome)) {
            LOGGER.info("BFS: Center position is in correct biome, adding to queue");
            // Score 0, so the centre is polled before anything else.
            queue.add(new SearchNode(centerPos, 0, true));
            visitedHorizontal.add(new BlockPos(centerPos.m_123341_(), 0, centerPos.m_123343_()));
        } else {
            LOGGER.info("BFS: Center position not in target biome, will search outward");
        }

        // Add immediate cardinal directions from center at multiple distances
        for (int dir = 0; dir < 4; dir++) {
            int dx = (dir == 0) ? 1 : (dir == 1) ? -1 : 0;
            int dz = (dir == 2) ? 1 : (dir == 3) ? -1 : 0;

            for (int dist = 8; dist <= 32; dist += 8) {
                BlockPos checkPos = centerPos.m_7918_(dx * dist, 0, dz * dist);
                if (level.m_204166_(checkPos).m_203565_(targetBiome)) {
                    BlockPos horizKey = new BlockPos(checkPos.m_123341_(), 0, checkPos.m_123343_());
                    if (!visitedHorizontal.contains(horizKey)) {
                        // These seeds are low priority, so they score distance + 1000 and sit
                        // behind any high-priority node. There are at most 16 of them: 4
                        // directions at 8, 16, 24 and 32 blocks.
                        queue.add(new SearchNode(checkPos, dist, false));
                        visitedHorizontal.add(horizKey);
                    }
                }
            }
        }

        // If we still don't have anything in the queue, add initial grid points
        if (queue.isEmpty()) {
            LOGGER.info("BFS: Queue empty, adding grid points to initialize search");
            // Grid spacing is a quarter of the radius; for example, radius 256 gives spacing 64.
            addInitialGridPoints(centerPos, maxRadius / 4, queue, visitedHorizontal);
        }

        // Iteration limit and logging interval
        final int LOG_INTERVAL = 100;
        final int MAX_ITERATIONS = 10000;

        // BFS search loop
        int iteration = 0;
        // Caps the number of polls at 10000. A single poll can scan dozens of heights, so the cost
        // per iteration varies.
        while (iteration < MAX_ITERATIONS && !queue.isEmpty()) {
            SearchNode current = queue.poll();
            // This counter is a field and is never reset, so counts and the 100-poll log rhythm
            // accumulate across calls on the same finder.
            positionsChecked++;

            // Log progress periodically
            if (positionsChecked % LOG_INTERVAL == 0) {
                LOGGER.info("BFS: Checked {} positions, current queue size: {}, cache: {}",
                        positionsChecked, queue.size(), cache.getStats());
            }

            // Check if current position is safe
            Optional<BlockPos> safePos = checkPositionWithVariants(current.pos);
            if (safePos.isPresent()) {
                safePositionsFound++;
                LOGGER.info("BFS: Found safe position at {} after checking {} positions in {} ms",
                        safePos.get(), positionsChecked, (System.currentTimeMillis() - startTime));
                return safePos;
            }

            // Only add neighbors if we're within search radius
            if (current.distance < maxRadius) {
                addNeighborsToQueue(current, queue, visitedHorizontal);
            }

            iteration++;
        }

        LOGGER.warn("BFS: No safe position found after checking {} positions in {} ms",
                positionsChecked, (System.currentTimeMillis() - startTime));

        // Last resort: check promising positions from cache
        return checkPromisingPositions();
    }

    /**
     * Checks if a position is safe for spawning, handling different biome types.
     */
    private Optional<BlockPos> checkPositionWithVariants(BlockPos pos) {
        if (!level.m_204166_(pos).m_203565_(targetBiome)) {
            return Optional.empty();
        }

        // Mountain handling wins when both flags are set.
        if (isMountainousBiome) {
            return checkMountainousPosition(pos);
        } else if (isCaveBiome) {
            return checkCavePosition(pos);
        } else {
            return checkNormalPosition(pos);
        }
    }

    /**
     * Checks for spawn positions in mountainous biomes using several heightmaps
     * and a vertical scan around the detected surface.
     */
    private Optional<BlockPos> checkMountainousPosition(BlockPos pos) {
        // Use multiple heightmap types for better terrain understanding
        int worldSurfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
        int motionBlockingY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
        int motionBlockingNoLeavesY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());

        // Use the higher of the two motion-blocking heightmaps as the surface
        int surfaceY = Math.max(motionBlockingNoLeavesY, motionBlockingY);

        // Set boundaries for checking Y levels around the detected surface.
        int minY = Math.max(surfaceY - 5, level.m_141937_() + 1);
        // For example, a surface of 120 gives candidates 115 to 150, clamped to one above the
        // build minimum and one below the build maximum.
        int maxY = Math.min(surfaceY + 30, level.m_151558_() - 1); // Look up to 30 blocks above surface

        // Log details for this specific position before checking heights
        LOGGER.debug("Checking mountainous position at ({},{},{}). Surface Y: {}, MotionBlocking: {}, NoLeaves: {}, WorldSurface: {}",
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), surfaceY, motionBlockingY, motionBlockingNoLeavesY, worldSurfaceY);


        // Create a list of potential spawn Y-levels to check
        List<Integer> searchHeights = new ArrayList<>();

        // 1. Add the heightmap values
        searchHeights.add(worldSurfaceY);
        searchHeights.add(motionBlockingY);
        searchHeights.add(motionBlockingNoLeavesY);

        // 2. Add heights from the determined surfaceY upwards
        for (int y = surfaceY; y <= maxY; y++) {
            searchHeights.add(y);
        }

        // 3. Add heights below the surface
        for (int y = surfaceY - 1; y >= minY; y--) {
            searchHeights.add(y);
        }

        // Remove duplicates and sort from highest to lowest
        searchHeights = searchHeights.stream().distinct().sorted((a, b) -> b - a).collect(Collectors.toList());


        LOGGER.debug("Generated {} height variants to check for mountain spawn", searchHeights.size());

        // Check each height variant
        for (int height : searchHeights) {
            // Heightmap values added above can fall outside the window; they are dropped here.
            if (height < minY || height > maxY) continue; // Ensure height is within search bounds

            BlockPos checkPos = new BlockPos(pos.m_123341_(), height, pos.m_123343_());

            // Ensure we are not trying to spawn underground in this mode.
            if (!level.m_45527_(checkPos)) {
                LOGGER.trace("Skipping underground position at Y={} (canSeeSky=false)", height);
                continue;
            }


            // Check cache for this position to avoid redundant checks
            Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
            if (cachedResult.isPresent()) {
                if (cachedResult.get()) {
                    LOGGER.debug("Found cached safe mountain position at {}", checkPos);
                    return Optional.of(checkPos); // Found a known safe spot
                }
                continue; // Skip known unsafe spot
            }

            // Validate terrain support for a surface spawn
            if (!isValidMountainSpawn(checkPos)) {
                // Caching the failure lets later visits to this exact position skip the terrain
                // test.
                cache.cacheResult(checkPos, false, "invalid_mountain_terrain"); // Cache the failure
                continue; // Skip if basic validation fails
            }

            // Perform the final, comprehensive safety check
            boolean isSafe = isPositionSafe(checkPos);
            cache.cacheResult(checkPos, isSafe, isSafe ? null : "mountainous_unsafe"); // Cache the result

            if (isSafe) {
                LOGGER.info("Found safe mountain position at {} (Surface Y: {})", checkPos, surfaceY);
                return Optional.of(checkPos); // Found a safe spot, return immediately
            }
        }

        // If loop finishes without finding a safe spot
        LOGGER.debug("No safe mountain position found at coordinates ({}, {})", pos.m_123341_(), pos.m_123343_());
        return Optional.empty();
    }

    /**
     * Validation for mountain surface spawns.
     * Checks for solid ground support below and around the position.
     */
    private boolean isValidMountainSpawn(BlockPos pos) {
        // Ensure we can see the sky at this position (redundant if calling code checks, but good defense)
        if (!level.m_45527_(pos)) {
            return false;
        }

        // Check block directly below for solid support
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        if (!belowState.m_60783_(level, below, Direction.UP)) {
            // The block below must be solid enough to walk on for a surface spawn.
            return false;
        }

        // Prevent spawning directly on cactus
        if (belowState.m_60713_(Blocks.f_50125_)) {
            return false;
        }

        // Secondary check for enough solid support blocks nearby (helps on edges/cliffs)
        int solidBlocks = 0;
        // The 3×3 patch includes the block directly below, which has already passed. So at least 3
        // of the 8 surrounding blocks must also be solid on top.
        int requiredSolid = 4;
        for(int dx = -1; dx <= 1; dx++) {
            for(int dz = -1; dz <= 1; dz++) {
                BlockPos checkPos = below.m_7918_(dx, 0, dz);
                if (level.m_8055_(checkPos).m_60783_(level, checkPos, Direction.UP)) {
                    solidBlocks++;
                    // If we have enough support blocks, this is considered a valid spawn area
                    if (solidBlocks >= requiredSolid) return true;
                }
            }
        }
        return solidBlocks >= requiredSolid;
    }

    /**
     * Cave position checking with fixed height sampling and Nether specialization
     */
    private Optional<BlockPos> checkCavePosition(BlockPos pos) {
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
        int minY = level.m_141937_() + 1;
        // Caves stay at least 5 below WORLD_SURFACE and never above 128. For example, a surface of
        // 70 gives a limit of 65.
        int maxCaveY = Math.min(surfaceY - 5, 128);

        // --- Nether Specific Handling ---
        if (level.m_46472_() == Level.f_46429_) {
            // Get the biome key of the current position
            ResourceLocation currentBiome = level.m_204166_(pos).m_203543_().map(key -> key.m_135782_()).orElse(null);
            // Only the path part of the id is compared, so any namespace with a matching path
            // takes this branch.
            boolean isCrimsonForest = currentBiome != null && currentBiome.m_135815_().equals("crimson_forest");
            boolean isWarpedForest = currentBiome != null && currentBiome.m_135815_().equals("warped_forest");

            if (isCrimsonForest || isWarpedForest) {
                // Use different Y-levels specifically for Crimson/Warped Forest
                LOGGER.info("Cave position check: Using specific search for {} biome", isCrimsonForest ? "Crimson Forest" : "Warped Forest");
                // The nylium branches use this fixed ceiling of 120 instead of the surface-based
                // limit.
                int effectiveMaxCaveY = 120;
                // Heights are tried in this order, and the first safe one on matching nylium wins,
                // so the order sets the preference around 30 to 38.
                int[] checkLevels = {32, 35, 38, 30, 40, 45, 28, 42, 48, 25, 50};

                for (int baseY : checkLevels) {
                    if (baseY < minY || baseY > effectiveMaxCaveY) continue; // Ensure Y is within bounds

                    BlockPos checkPos = new BlockPos(pos.m_123341_(), baseY, pos.m_123343_());
                    Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
                    if (cachedResult.isPresent()) {
                        // A cached failure simply moves on to the next height.
                        if (cachedResult.get()) return Optional.of(checkPos);
                    } else {
                        if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                            // In crimson/warped forest, only accept positions on the matching nylium
                            BlockState blockBelow = level.m_8055_(checkPos.m_7495_());
                            boolean isCorrectNylium = false;
                            
                            if (isCrimsonForest && blockBelow.m_60713_(Blocks.f_50699_)) {
                                isCorrectNylium = true;
                                LOGGER.info("Found valid Crimson Forest spawn on Crimson Nylium at Y={}", checkPos.m_123342_());
                            } else if (isWarpedForest && blockBelow.m_60713_(Blocks.f_50690_)) {
                                isCorrectNylium = true;
                                LOGGER.info("Found valid Warped Forest spawn on Warped Nylium at Y={}", checkPos.m_123342_());
                            }
                            
                            if (isCorrectNylium) {
                                LOGGER.info("NYLIUM SUCCESS: Spawn point on correct Nylium at {}", checkPos);
                                cache.cacheResult(checkPos, true, null);
                                return Optional.of(checkPos);
                            } else {
                                // This is safe but not on the right block - continue looking!
                                LOGGER.debug("Position {} is safe but not on correct Nylium type, block below is {}", 
                                    checkPos, blockBelow.m_60734_().m_49954_().getString());
                                // Safe positions on the wrong block are cached as failures, so any
                                // later lookup of this exact position in this finder treats it as
                                // unsafe.
                                cache.cacheResult(checkPos, false, "wrong_nylium");
                            }
                        }
                        else cache.cacheResult(checkPos, false, "cave");
                    }
                }
                
                // Secondary height range if the first one doesn't work
                LOGGER.warn("Could not find valid position on correct Nylium in primary height range, trying secondary range");
                // These heights lie above and below the primary list and are only reached after
                // every primary height fails.
                int[] fallbackLevels = {
                    55, 60, 52, 58, 62, 65, 22, 20, 18, 15
                };
                
                for (int baseY : fallbackLevels) {
                    if (baseY < minY || baseY > effectiveMaxCaveY) continue;

                    BlockPos checkPos = new BlockPos(pos.m_123341_(), baseY, pos.m_123343_());
                    Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
                    if (cachedResult.isPresent()) {
                        if (cachedResult.get()) return Optional.of(checkPos);
                    } else {
                        if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                            // Repeat nylium check for fallback levels
                            BlockState blockBelow = level.m_8055_(checkPos.m_7495_());
                            boolean isCorrectNylium = false;
                            
                            if (isCrimsonForest && blockBelow.m_60713_(Blocks.f_50699_)) {
                                isCorrectNylium = true;
                                LOGGER.info("Found valid Crimson Forest spawn in secondary range on Crimson Nylium at Y={}", checkPos.m_123342_());
                            } else if (isWarpedForest && blockBelow.m_60713_(Blocks.f_50690_)) {
                                isCorrectNylium = true;
                                LOGGER.info("Found valid Warped Forest spawn in secondary range on Warped Nylium at Y={}", checkPos.m_123342_());
                            }
                            
                            if (isCorrectNylium) {
                                LOGGER.info("NYLIUM SUCCESS (fallback): Spawn point on correct Nylium at {}", checkPos);
                                cache.cacheResult(checkPos, true, null);
                                return Optional.of(checkPos);
                            } else {
                                cache.cacheResult(checkPos, false, "wrong_nylium");
                            }
                        } else {
                            cache.cacheResult(checkPos, false, "cave");
                        }
                    }
                }
                
                LOGGER.warn("NYLIUM FAILURE: Could not find any position on correct Nylium after checking all height ranges");
                // These two biomes get no generic-cave fallback; without a nylium spot the column
                // is rejected.
                return Optional.empty();

            } else {
                // --- Generic Nether Cave Heights ---
                LOGGER.info("Cave position check: Using standard Nether height order for biome {}", currentBiome);
                int[] checkLevels = {35, 30, 40, 45, 25, 50, 55, 60, 20, 65, 70};
                for (int baseY : checkLevels) {
                    // Heights above the surface-based limit are skipped.
                    if (baseY < minY || baseY > maxCaveY) continue;

                    BlockPos checkPos = new BlockPos(pos.m_123341_(), baseY, pos.m_123343_());
                    Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
                    if (cachedResult.isPresent()) {
                        if (cachedResult.get()) return Optional.of(checkPos);
                    } else {
                        if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                            cache.cacheResult(checkPos, true, null);
                            return Optional.of(checkPos);
                        } else {
                            cache.cacheResult(checkPos, false, "cave");
                        }
                    }
                }
                // If no safe cave position found in Nether generic ranges
                return Optional.empty();
            }

        }
        // --- End Nether Specific Handling ---


        // --- Normal Underground Logic (for non-Nether dimensions) ---
        // Define check levels specifically for caves
        int[] checkLevels = {60, 40, 20, 80, 50, 30, 70, 45, 35, 25, 55};
        for (int baseY : checkLevels) {
            if (baseY < minY || baseY > maxCaveY) continue; // Ensure Y is within valid cave bounds

            BlockPos checkPos = new BlockPos(pos.m_123341_(), baseY, pos.m_123343_());
            Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
            if (cachedResult.isPresent()) {
                if (cachedResult.get()) return Optional.of(checkPos); // Found safe cache
                continue; // Skip known unsafe
            }

            // Check if this cave location is safe for spawning
            if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                cache.cacheResult(checkPos, true, null);
                return Optional.of(checkPos); // Found safe spot
            }
            cache.cacheResult(checkPos, false, "cave"); // Cache unsafe
        }
        return Optional.empty(); // No safe spot found in cave levels for non-Nether
    }


    /**
     * Handles normal biome position checking, focusing on surface spawns.
     * Includes a fallback for dimensions other than the Overworld.
     */
    private Optional<BlockPos> checkNormalPosition(BlockPos pos) {
        int minY = level.m_141937_() + 1;

        // --- NORMAL Overworld handling (Surface Only) ---
        if (level.m_46472_().equals(Level.f_46428_) && !isCaveBiome && !isMountainousBiome) {

            // Get Y value for potential spawn location - use MOTION_BLOCKING_NO_LEAVES
            // If trees are everywhere, allow spawn *under* them.
            int maxY = level.m_151558_() - 1;
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());

            // Enforce a minimum Y value to avoid ending up in caves
            if (surfaceY < 50) { // If surface is too low (likely underground)
                // The scan floor is 50. A surface of 40 scans 55 down to 50, while a surface of 70
                // scans 75 down to 60.
                surfaceY = Math.max(50, surfaceY);
                LOGGER.debug("checkNormalPosition: Adjusting too-low surface Y to {} for surface biome at ({}, {})",
                        surfaceY, pos.m_123341_(), pos.m_123343_());
            }

            // Check a few blocks above and a few blocks below the surface calculation
            for (int y = surfaceY + 5; y >= Math.max(surfaceY - 10, 50); y--) { // Scan down from slightly high
                BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
                Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
                if (cachedResult.isPresent()) {
                    if (cachedResult.get()) return Optional.of(checkPos);
                } else {
                    if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                        cache.cacheResult(checkPos, true, null);
                        return Optional.of(checkPos);
                    }
                    cache.cacheResult(checkPos, false, "normal_overworld_surface_scan");
                }
            }
            // In the Overworld a column with no safe height in this window is rejected outright.
            return Optional.empty(); // Strictly no fallback for Overworld
        }

        // --- Fallback for other dimensions ---

        // Find the initial guess for the surface Y, excluding leaves
        int startSearchY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());

        // --- Anti-Underground Logic for Fallback ---
        // In dimensions with a ceiling, a low initial Y may mean we hit a cave or roof.
        // If so, force the search to start at a more reasonable height (sea level or higher).
        if (level.m_6042_().f_223549_() && startSearchY < 55) {
            int originalSearchY = startSearchY;
            int seaLevel = level.m_5736_(); // Use sea level as a baseline minimum
            startSearchY = Math.max(startSearchY, seaLevel);
            // Add a more absolute minimum to be extra safe.
            startSearchY = Math.max(startSearchY, 55);
            if (startSearchY != originalSearchY) {
                LOGGER.debug("checkNormalPosition (Fallback): Adjusted startSearchY from {} to {} for ({}, {}) due to low MOTION_BLOCKING_NO_LEAVES result.",
                        originalSearchY, startSearchY, pos.m_123341_(), pos.m_123343_());
            }
        }
        // --- End Anti-Underground Logic ---


        // 1. Primary Search: Scan DOWN from the adjusted startSearchY + a few blocks.
        for (int y = startSearchY + 3; y >= Math.max(minY, startSearchY - 10); y--) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
            if (cachedResult.isPresent()) {
                if (cachedResult.get()) return Optional.of(checkPos);
            } else {
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                    cache.cacheResult(checkPos, true, null);
                    return Optional.of(checkPos);
                }
                cache.cacheResult(checkPos, false, "normal_fallback_scan_down");
            }
        }

        // 2. Secondary Search: Scan UP from the adjusted startSearchY. Only scan a few blocks up.
        for (int y = startSearchY + 1; y <= startSearchY + 5; y++) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            Optional<Boolean> cachedResult = cache.getCachedResult(checkPos);
            if (cachedResult.isPresent()) {
                if (cachedResult.get()) return Optional.of(checkPos);
            } else {
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, checkPos)) {
                    cache.cacheResult(checkPos, true, null);
                    return Optional.of(checkPos);
                }
                cache.cacheResult(checkPos, false, "normal_fallback_scan_up");
            }
        }

        // 3. No safe spot found nearby
        return Optional.empty();
    }

    /**
     * Generates and adds neighbor nodes to the search queue.
     */
    private void addNeighborsToQueue(SearchNode current, Queue<SearchNode> queue, Set<BlockPos> visited) {
        // Define 8 directions (including diagonals)
        int[][] directions = {
                {1, 0}, {0, 1}, {-1, 0}, {0, -1},   // Cardinal directions
                {1, 1}, {-1, 1}, {-1, -1}, {1, -1}  // Diagonals
        };

        // Check multiple distances for each direction
        for (int[] dir : directions) {
            int dx = dir[0], dz = dir[1];

            // Each direction yields up to 3 nodes, so one expansion adds up to 24. A diagonal step
            // of 8 moves 8 on both axes but adds only 8 to distance.
            for (int step : new int[]{8, 16, 4}) {
                BlockPos newPos = current.pos.m_7918_(dx * step, 0, dz * step);
                BlockPos horizKey = new BlockPos(newPos.m_123341_(), 0, newPos.m_123343_());

                // Skip if already visited horizontally
                if (visited.contains(horizKey)) continue;

                // Calculate priority - prefer cardinal directions and target biome
                boolean isCardinal = dx == 0 || dz == 0;
                boolean inTargetBiome = level.m_204166_(newPos).m_203565_(targetBiome);
                int newDistance = current.distance + step;

                // Create and add new node
                boolean highPriority = inTargetBiome && isCardinal;
                queue.add(new SearchNode(newPos, newDistance, highPriority));
                // Off-biome columns are marked visited as well. Each is queued once and rejected
                // by the biome test when polled.
                visited.add(horizKey);
            }
        }
    }

    /**
     * Adds initial search points when the queue is empty, using a spiral search,
     * a radial search and finally Minecraft's biome finding.
     */
    private void addInitialGridPoints(BlockPos center, int gridSpacing, PriorityQueue<SearchNode> queue, Set<BlockPos> visited) {
        int maxInitialRadius = 10000; // Maximum radius to check
        int numDirections = 16; // Number of evenly spaced directions to check
        boolean foundAnyBiome = false;

        // First try a spiral search
        int x = 0, z = 0;
        int dx = 0, dz = -1;
        // 200 spiral steps cover roughly a 14×14 block of grid cells. With spacing 64 that reaches
        // about 448 blocks from the centre. Spiral points keep the centre's Y.
        int maxSpiral = 200;

        // Generate points in a spiral pattern
        for (int i = 0; i < maxSpiral && !foundAnyBiome; i++) {
            if (-maxSpiral/2 <= x && x <= maxSpiral/2 && -maxSpiral/2 <= z && z <= maxSpiral/2) {
                BlockPos checkPos = center.m_7918_(x * gridSpacing, 0, z * gridSpacing);
                if (tryAddPositionToQueue(checkPos, center, queue, visited)) {
                    foundAnyBiome = true;
                    LOGGER.info("Found target biome in spiral search at offset ({}, {})",
                            x * gridSpacing, z * gridSpacing);
                }
            }

            // Generate next spiral point
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1-z)) {
                // Turn direction
                int temp = dx;
                dx = -dz;
                dz = temp;
            }
            x += dx;
            z += dz;
        }

        // If spiral search didn't find it, try radial grid search with increasing radii
        if (!foundAnyBiome) {
            // The radius doubles each ring; spacing 64 gives rings 64 to 8192, which is 8 rings of
            // 16 directions. A ring always finishes before the break, so several hits on one ring
            // can all be queued.
            for (int radius = gridSpacing; radius <= maxInitialRadius; radius *= 2) {
                // Check radial points at this distance
                for (int dir = 0; dir < numDirections; dir++) {
                    double angle = 2 * Math.PI * dir / numDirections;
                    int gridX = (int) (radius * Math.cos(angle));
                    int gridZ = (int) (radius * Math.sin(angle));

                    BlockPos checkPos = center.m_7918_(gridX, 0, gridZ);

                    // Choose Y-level for initial search based on biome type
                    int y = getBestInitialHeight(checkPos);
                    // The Y chosen here becomes both the node's height and the height at which the
                    // biome test runs.
                    checkPos = checkPos.m_175288_(y);

                    if (tryAddPositionToQueue(checkPos, center, queue, visited)) {
                        foundAnyBiome = true;
                        LOGGER.info("Found target biome in grid search at radius {} angle {}",
                                radius, Math.toDegrees(angle));
                    }
                }

                if (foundAnyBiome) break;
            }
        }

        // If all else fails, use Minecraft's built-in biome search
        if (!foundAnyBiome) {
            // This last resort reaches out 6400 blocks from the centre, and at most one position
            // is taken from its result.
            Pair<BlockPos, Holder<Biome>> biomeResult = level.m_215069_(
                    holder -> holder.m_203565_(targetBiome),
                    center,
                    6400,
                    32, 32
            );

            if (biomeResult != null) {
                BlockPos biomePos = biomeResult.getFirst();
                tryAddPositionToQueue(biomePos, center, queue, visited);
                LOGGER.info("Found target biome using findClosestBiome3d at {}", biomePos);
                foundAnyBiome = true;
            }
        }

        // If we still haven't found anything, log a warning but don't add fallback points
        if (!foundAnyBiome) {
            LOGGER.warn("BFS: Queue is still empty after attempting to add initial grid points. Search will likely fail.");
        }
    }

    /**
     * Helper method to check if a position is in the target biome and add it to the queue
     */
    private boolean tryAddPositionToQueue(BlockPos pos, BlockPos center, PriorityQueue<SearchNode> queue, Set<BlockPos> visited) {
        if (level.m_204166_(pos).m_203565_(targetBiome)) {
            BlockPos horizKey = new BlockPos(pos.m_123341_(), 0, pos.m_123343_());
            if (!visited.contains(horizKey)) {
                // Every node added through this helper is high priority.
                queue.add(new SearchNode(pos, pos.m_123333_(center), true));
                visited.add(horizKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Determines the best height to start searching at for a position based on biome type
     */
    private int getBestInitialHeight(BlockPos pos) {
        if (isCaveBiome) {
            // For cave biomes, start searching underground
            return Math.max(0, level.m_141937_() + 40);
        }

        // Default to surface
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());

        if (isMountainousBiome) {
            // For mountains, start no lower than Y=100
            return Math.max(surfaceY, 100);
        } else {
            // For normal biomes, search from surface
            return surfaceY;
        }
    }

    /**
     * Tries checking promising positions we found during the search.
     */
    private Optional<BlockPos> checkPromisingPositions() {
        List<BlockPos> promising = cache.getPromisingPositions();
        if (promising.isEmpty()) {
            return Optional.empty();
        }

        LOGGER.info("BFS: Checking {} promising positions as last resort", promising.size());

        // These positions only go through the spawn-safety check, with no biome test. The first
        // safe one in list order is returned.
        for (BlockPos pos : promising) {
            if (PlayerSpawnHandler.isSpawnPositionSafe(level, pos)) {
                LOGGER.info("BFS: Found safe position from promising cache: {}", pos);
                return Optional.of(pos);
            }
        }

        return Optional.empty();
    }

    /**
     * Final safety check for a position.
     */
    private boolean isPositionSafe(BlockPos pos) {
        // The biome is retested at the candidate height, because the caller's test used the node's
        // own Y.
        if (!level.m_204166_(pos).m_203565_(targetBiome)) {
            return false;
        }

        if (isMountainousBiome) {
            // Stricter checks for mountainous terrain
            BlockPos below = pos.m_7495_();
            BlockState belowState = level.m_8055_(below);

            // This repeats the support test from isValidMountainSpawn, so the method also holds
            // when called on its own.
            if (!belowState.m_60783_(level, below, Direction.UP)) {
                return false;
            }
        }

        return PlayerSpawnHandler.isSpawnPositionSafe(level, pos);
    }

    /**
     * Node for the breadth-first search queue.
     */
    private static class SearchNode implements Comparable<SearchNode> {
        final BlockPos pos;
        final int distance;
        final boolean highPriority;
        final double score;

        SearchNode(BlockPos pos, int distance, boolean highPriority) {
            this.pos = pos;
            this.distance = distance;
            this.highPriority = highPriority;

            // Calculate score based on distance and priority
            this.score = distance + (highPriority ? 0 : 1000);
        }

        @Override
        public int compareTo(SearchNode other) {
            int scoreCompare = Double.compare(this.score, other.score);
            if (scoreCompare != 0) return scoreCompare;

            // Tiebreaker: prefer closer distance
            return Integer.compare(this.distance, other.distance);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SearchNode that = (SearchNode) o;
            // Equality includes position, distance and priority, while ordering uses only score
            // and distance.
            return distance == that.distance && highPriority == that.highPriority && pos.equals(that.pos);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pos, distance, highPriority);
        }
    }
}

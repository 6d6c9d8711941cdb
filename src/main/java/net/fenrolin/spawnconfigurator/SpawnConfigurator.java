/*
 * Sets up a Forge mod that picks and applies a player spawn point chosen through a spawn-config
 * capability. The constructor wires the mod-bus and Forge-bus listeners, the config and the
 * waiting dimension, and common setup registers the network packets. On login, onPlayerLoggedIn
 * reads the capability from the level keyed by Level.f_46428_. It then sends a first-time player
 * to the waiting dimension, asks the host for a config by packet, or teleports once to the stored
 * exact spawn point and records FIRST_SPAWN_TAG in the player's persisted NBT.
 * findValidSpawnInBiome locates the target biome, runs BreadthFirstSpawnFinder from a chosen start
 * point, and falls back to the column search in findSafeYLevel.
 */
package net.fenrolin.spawnconfigurator;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;
import net.fenrolin.spawnconfigurator.network.PacketHandler;
import net.fenrolin.spawnconfigurator.network.S2CRequestSpawnConfigPacket;
import net.fenrolin.spawnconfigurator.util.BreadthFirstSpawnFinder;
import net.fenrolin.spawnconfigurator.world.WaitingDimension;
import net.fenrolin.spawnconfigurator.world.WaitingDimensionManager;

import org.slf4j.Logger;

/**
 * Forge loads this class by MOD_ID and calls the constructor, which stores the static instance and
 * does all event and config registration.
 */
@Mod(SpawnConfigurator.MOD_ID)
public class SpawnConfigurator {
    /**
     * Also used as the namespace prefix of FIRST_SPAWN_TAG, so changing it changes the NBT key
     * read from existing players.
     */
    public static final String MOD_ID = "spawnconfigurator";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Assigned in the constructor and returned by getInstance; it stays null until Forge has built
     * the mod.
     */
    private static SpawnConfigurator instance;

    /**
     * Boolean key inside the player's Player.PERSISTED_NBT_TAG compound. Once it is true,
     * onPlayerLoggedIn neither sends the player to the waiting dimension nor teleports them again.
     */
    public static final String FIRST_SPAWN_TAG = MOD_ID + ":hasHadFirstSpawn";

    // ResourceLocations for caves
    private static final ResourceLocation LUSH_CAVES_RL = ResourceLocation.parse("minecraft:lush_caves");
    private static final ResourceLocation DRIPSTONE_CAVES_RL = ResourceLocation.parse("minecraft:dripstone_caves");
    private static final ResourceLocation DEEP_DARK_RL = ResourceLocation.parse("minecraft:deep_dark");

    private static final ResourceLocation SNOWY_SLOPES_RL = ResourceLocation.parse("minecraft:snowy_slopes");
    private static final ResourceLocation JAGGED_PEAKS_RL = ResourceLocation.parse("minecraft:jagged_peaks");
    private static final ResourceLocation FROZEN_PEAKS_RL = ResourceLocation.parse("minecraft:frozen_peaks");
    private static final ResourceLocation STONY_PEAKS_RL = ResourceLocation.parse("minecraft:stony_peaks");
    private static final ResourceLocation WINDSWEPT_HILLS_RL = ResourceLocation.parse("minecraft:windswept_hills");
    /**
     * CAVE_BIOMES and KNOWN_OVERWORLD_CAVE_BIOMES hold the same three ids. The first backs
     * isCaveBiome, and the second is read by findValidSpawnInBiome.
     */
    private static final Set<ResourceLocation> CAVE_BIOMES = new HashSet<>();
    /**
     * Read only by isMountainousBiome. findSafeYLevel and findValidSpawnInBiome classify mountains
     * by substrings of the biome path instead, so ids such as meadow or grove count as mountainous
     * here but not there.
     */
    private static final Set<ResourceLocation> MOUNTAINOUS_BIOMES = new HashSet<>();
    private static final Set<ResourceLocation> KNOWN_OVERWORLD_CAVE_BIOMES = new HashSet<>();


    static {
        // Populate CAVE_BIOMES set
        CAVE_BIOMES.add(LUSH_CAVES_RL);
        CAVE_BIOMES.add(DRIPSTONE_CAVES_RL);
        CAVE_BIOMES.add(DEEP_DARK_RL);

        // Populate MOUNTAINOUS_BIOMES set
        MOUNTAINOUS_BIOMES.add(SNOWY_SLOPES_RL);
        MOUNTAINOUS_BIOMES.add(FROZEN_PEAKS_RL);
        MOUNTAINOUS_BIOMES.add(JAGGED_PEAKS_RL);
        MOUNTAINOUS_BIOMES.add(STONY_PEAKS_RL);
        // These three ids have no named constant and are parsed inline when the class loads.
        MOUNTAINOUS_BIOMES.add(ResourceLocation.parse("minecraft:meadow"));
        MOUNTAINOUS_BIOMES.add(ResourceLocation.parse("minecraft:grove"));
        MOUNTAINOUS_BIOMES.add(WINDSWEPT_HILLS_RL);
        MOUNTAINOUS_BIOMES.add(ResourceLocation.parse("minecraft:windswept_gravelly_hills"));
        MOUNTAINOUS_BIOMES.add(ResourceLocation.parse("minecraft:windswept_forest")); // Often hilly/mountainous

        // Populate KNOWN_OVERWORLD_CAVE_BIOMES
        KNOWN_OVERWORLD_CAVE_BIOMES.add(LUSH_CAVES_RL);
        KNOWN_OVERWORLD_CAVE_BIOMES.add(DRIPSTONE_CAVES_RL);
        KNOWN_OVERWORLD_CAVE_BIOMES.add(DEEP_DARK_RL);
    }


    /**
     * Plain set membership on the full namespaced id. A null id gives false, because HashSet
     * accepts null lookups.
     */
    public static boolean isCaveBiome(ResourceLocation biomeId) {
        return CAVE_BIOMES.contains(biomeId);
    }

    public static boolean isMountainousBiome(ResourceLocation biomeId) {
        return MOUNTAINOUS_BIOMES.contains(biomeId);
    }


    private static final Random RANDOM = new Random();
    /**
     * Radius passed to BreadthFirstSpawnFinder.findSafeSpawn as its search limit.
     */
    private static final int MAX_SEARCH_RADIUS = 10000;
    private static final int SEARCH_STEP = 16;


    /**
     * Registration order: commonSetup and the capability-registration listener go on the mod bus.
     * This instance (for onPlayerLoggedIn and onPlayerRespawn), the client handler instance and
     * PlayerSpawnHandler's static handlers go on the Forge bus. The config and the waiting
     * dimension are registered last.
     */
    public SpawnConfigurator() {
        instance = this;
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        modEventBus.addListener(this::commonSetup);

        modEventBus.addListener(CapabilityEvents::onRegisterCapabilitiesEvent);

        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new SpawnConfiguratorClientEventHandler());
        MinecraftForge.EVENT_BUS.register(PlayerSpawnHandler.class);
        // The generic listener is filtered to Level, so capabilities are attached to levels only.
        // onPlayerLoggedIn later reads that capability from a ServerLevel.
        MinecraftForge.EVENT_BUS.addGenericListener(Level.class, CapabilityEvents::onAttachCapabilitiesEvent);

        LOGGER.info("SpawnConfigurator loaded.");

        // Both config types are written fully qualified because the imported ModConfig is Forge's
        // class, while SPEC comes from the mod's own ModConfig.
        ModLoadingContext.get().registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON, net.fenrolin.spawnconfigurator.config.ModConfig.SPEC);
        WaitingDimension.register();
    }

    /**
     * enqueueWork defers packet registration so that it runs on the main thread after the parallel
     * setup phase, not on a mod-loading worker thread.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            PacketHandler.register();
            LOGGER.info("Network packets registered.");
        });
    }

    public static SpawnConfigurator getInstance() {
        return instance;
    }

    /**
     * Three outcomes, chosen from the capability state. A first spawn with a non-f_46428_
     * dimension goes to the waiting dimension. A host gets a config-request packet while nothing
     * is applied. Once the config is applied, a one-time teleport to the stored exact point
     * happens.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // isHost is m_7779_'s answer for this player's m_36316_ value. It is only consulted
            // while the config has not been applied to the world.
            boolean isHost = serverPlayer.m_20194_().m_7779_(serverPlayer.m_36316_());

            ServerLevel overworld = serverPlayer.m_20194_().m_129880_(Level.f_46428_);
            if (overworld == null) {
                LOGGER.error("Overworld is null for player {}, cannot access capability", serverPlayer.m_36316_().getName());
                return;
            }

            // isPresent is checked before ifPresent so a missing capability is logged and the
            // method stops. Otherwise ifPresent would silently do nothing.
            LazyOptional<ISpawnConfigCapability> capOpt = overworld.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
            if (!capOpt.isPresent()) {
                LOGGER.error("SpawnConfigCapability not found on Overworld for player {}", serverPlayer.m_36316_().getName());
                return;
            }

            capOpt.ifPresent(cap -> {
                // This block only reads NBT; it never creates the persisted compound. A player
                // with no compound or no flag counts as a first spawn.
                if (!cap.isSpawnConfigAppliedToWorld()) {
                    CompoundTag playerData = serverPlayer.getPersistentData();
                    boolean isFirstSpawn = true;

                    if (playerData.m_128441_(Player.PERSISTED_NBT_TAG)) {
                        CompoundTag persistentData = playerData.m_128469_(Player.PERSISTED_NBT_TAG);
                        if (persistentData.m_128471_(FIRST_SPAWN_TAG)) {
                            isFirstSpawn = false;
                        }
                    }

                    ResourceLocation targetDim = cap.getSelectedDimension();
                    // Needs a first spawn, a selected dimension and one that differs from
                    // f_46428_'s location. A null selection or the f_46428_ dimension falls
                    // through to the host check below. The return skips the host packet for this
                    // login.
                    if (isFirstSpawn && targetDim != null && !targetDim.equals(Level.f_46428_.m_135782_())) {
                        LOGGER.info("First spawn with non-overworld spawn selected ({}), sending to waiting dimension", targetDim);
                        ResourceLocation targetBiome = cap.getSelectedBiome();
                        WaitingDimensionManager.sendToWaitingDimension(serverPlayer, targetDim, targetBiome);
                        return;
                    }
                }

                // Non-host players reach here while the config is unapplied and fall through to
                // the last block, which then does nothing because the config is still unapplied.
                if (isHost && !cap.isSpawnConfigAppliedToWorld()) {
                    LOGGER.debug("Requesting spawn config from host {}", serverPlayer.m_36316_().getName());
                    PacketHandler.sendToPlayer(new S2CRequestSpawnConfigPacket(), serverPlayer);
                    return;
                }

                if (cap.isSpawnConfigAppliedToWorld()) {
                    ResourceLocation targetDimensionRL = cap.getSelectedDimension();
                    BlockPos exactSpawnPointFromCap = cap.getExactSpawnPoint();

                    // Both values are needed for the teleport. If either is missing, the method
                    // returns without setting the flag, so a later login tries again.
                    if (targetDimensionRL == null || exactSpawnPointFromCap == null) {
                        LOGGER.error("Spawn config applied but missing essential data for player {}", serverPlayer.m_36316_().getName());
                        return;
                    }

                    CompoundTag playerData = serverPlayer.getPersistentData();
                    CompoundTag persistentData;

                    // The compound is created and attached here so that markFirstSpawnDone later
                    // finds an existing one.
                    if (!playerData.m_128441_(Player.PERSISTED_NBT_TAG)) {
                        persistentData = new CompoundTag();
                        playerData.m_128365_(Player.PERSISTED_NBT_TAG, persistentData);
                        LOGGER.debug("Created new PlayerPersisted data for {}", serverPlayer.m_36316_().getName());
                    } else {
                        persistentData = playerData.m_128469_(Player.PERSISTED_NBT_TAG);
                    }

                    boolean hasHadFirstSpawn = persistentData.m_128471_(FIRST_SPAWN_TAG);

                    if (hasHadFirstSpawn) {
                        LOGGER.debug("Skipping teleport for {}, already had first spawn", serverPlayer.m_36316_().getName());
                        return;
                    }

                    boolean teleportAttemptedOrPlayerAlreadyThere = false;
                    // Squared distance to the centre of the stored block (x+0.5, y, z+0.5). For
                    // example, a player standing at x+1.5 with the same y and z gives 1.0, which
                    // is below 4.0, so anyone within 2 blocks in the right dimension counts as
                    // already there.
                    double distSq = serverPlayer.m_20275_(exactSpawnPointFromCap.m_123341_() + 0.5, exactSpawnPointFromCap.m_123342_(), exactSpawnPointFromCap.m_123343_() + 0.5);
                    if (serverPlayer.m_9236_().m_46472_().m_135782_().equals(targetDimensionRL) && distSq < 4.0) {
                        LOGGER.debug("Player {} already at spawn location", serverPlayer.m_36316_().getName());
                        teleportAttemptedOrPlayerAlreadyThere = true;
                    } else {
                        // Maps the dimension id to a level key through PlayerSpawnHandler. An
                        // empty result or a missing level only logs an error and leaves the flag
                        // unset, so the teleport is retried on the next login.
                        Optional<ResourceKey<Level>> targetDimKeyOpt = PlayerSpawnHandler.findLevelKeyForDimensionType(serverPlayer.m_20194_(), targetDimensionRL);
                        if (targetDimKeyOpt.isPresent()) {
                            ResourceKey<Level> targetDimensionKey = targetDimKeyOpt.get();
                            ServerLevel targetLevel = serverPlayer.m_20194_().m_129880_(targetDimensionKey);
                            if (targetLevel != null) {
                                LOGGER.info("Teleporting {} to spawn at {} in {}", serverPlayer.m_36316_().getName(), exactSpawnPointFromCap, targetDimensionRL);
                                // Teleports to the block centre on x and z, keeping the player's
                                // current m_146908_ and m_146909_ values.
                                serverPlayer.m_8999_(targetLevel, exactSpawnPointFromCap.m_123341_() + 0.5, exactSpawnPointFromCap.m_123342_(), exactSpawnPointFromCap.m_123343_() + 0.5, serverPlayer.m_146908_(), serverPlayer.m_146909_());
                                teleportAttemptedOrPlayerAlreadyThere = true;
                            } else {
                                LOGGER.error("Target dimension {} not found for {}", targetDimensionRL, serverPlayer.m_36316_().getName());
                            }
                        } else {
                            LOGGER.error("Could not map dimension {} to level key for {}", targetDimensionRL, serverPlayer.m_36316_().getName());
                        }
                    }

                    // The flag is set only after a teleport call or when the player is already
                    // there, never after a mapping failure.
                    if (teleportAttemptedOrPlayerAlreadyThere) {
                        markFirstSpawnDone(serverPlayer, "SpawnConfigurator.onPlayerLoggedIn");
                    }
                }
            });
        }
    }

    /**
     * Idempotent: it creates the persisted compound if needed, returns early when the flag is
     * already true, and otherwise sets it and triggers a save. callingMethodName is accepted but
     * not used in the body. A failing save is caught and logged with its message only, and the
     * flag stays set on the in-memory data.
     */
    public static void markFirstSpawnDone(ServerPlayer serverPlayer, String callingMethodName) {
        CompoundTag playerData = serverPlayer.getPersistentData();
        CompoundTag persistentData;

        if (!playerData.m_128441_(Player.PERSISTED_NBT_TAG)) {
            persistentData = new CompoundTag();
            playerData.m_128365_(Player.PERSISTED_NBT_TAG, persistentData);
            LOGGER.debug("Created new PlayerPersisted data while marking first spawn");
        } else {
            persistentData = playerData.m_128469_(Player.PERSISTED_NBT_TAG);
        }

        if (persistentData.m_128471_(FIRST_SPAWN_TAG)) {
            return;
        }

        persistentData.m_128379_(FIRST_SPAWN_TAG, true);
        playerData.m_128365_(Player.PERSISTED_NBT_TAG, persistentData);

        try {
            // The save goes through f_8924_'s m_6846_ and m_11302_. Any exception from that chain
            // lands in the catch below.
            serverPlayer.f_8924_.m_6846_().m_11302_();
            LOGGER.debug("Marked first spawn for {} and saved player data", serverPlayer.m_36316_().getName());
        } catch (Exception e) {
            LOGGER.error("Failed to save player data after marking first spawn for {}: {}", serverPlayer.m_36316_().getName(), e.getMessage());
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!event.isEndConquered() && event.getEntity() instanceof ServerPlayer) {
        }
    }

    /**
     * Scans one column at x,z and returns the first position that
     * PlayerSpawnHandler.isSpawnPositionSafe accepts, or null. The cave flag picks the underground
     * strategy. Otherwise the biome at Y 64 picks either the mountain strategy or the general
     * surface strategy.
     */
    private static BlockPos findSafeYLevel(ServerLevel level, int x, int z, boolean isCaveBiome) {
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos(x, 0, z);
        final int SEARCH_LIMIT_ABOVE_SURFACE = 10;

        // Default bounds: one above m_141937_, up to the MOTION_BLOCKING_NO_LEAVES heightmap value
        // plus 10. The cave branch replaces both.
        int minY = level.m_141937_() + 1;
        int maxY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + SEARCH_LIMIT_ABOVE_SURFACE;

        // The biome is sampled at a fixed Y of 64. A holder without a key leaves biomeId null, and
        // the column is then treated as non-mountainous.
        ResourceLocation biomeId = level.m_204166_(new BlockPos(x, 64, z)).m_203543_().map(key -> key.m_135782_()).orElse(null);
        boolean isMountainousBiome = false;
        if (biomeId != null) {
            // Substring match on the lowercased path. For example, stony_peaks matches "peak" and
            // windswept_hills matches "hill", while meadow matches none of the four words.
            String biomePath = biomeId.m_135815_().toLowerCase();
            isMountainousBiome = biomePath.contains("mountain") || biomePath.contains("peak") ||
                    biomePath.contains("hill") || biomePath.contains("highland");
            if (isMountainousBiome) {
                LOGGER.info("findSafeYLevel: Detected mountainous biome: {}. Using 3D search strategy.", biomeId);
            }
        }

        // Checked first, so the cave flag wins over a mountainous biome. The upper bound is fixed
        // at 128 here, not derived from the heightmap.
        if (isCaveBiome) { // Cave biomes
            minY = Math.max(level.m_141937_() + 1, 0); // Start cave search from Y=0 or world min if higher
            maxY = 128; // Default cap for cave search height

            // Search downwards from Y=70 first, then upwards.

            // Search from Y=70 downwards to minY
            for (int y = 70; y >= minY; y--) {
                // If minY is above 70 this downward loop does no iterations, and only the upward
                // loop runs.
                mutablePos.m_122178_(x, y, z);
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, mutablePos)) {
                    // The WORLD_SURFACE height is re-read for each safe hit. A spot is accepted
                    // only when it lies more than 5 below that height. For example, with a surface
                    // of 64, Y 59 is rejected (59 < 59 is false) and Y 58 is returned.
                    int surfaceYForCave = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                    // Only accept spots more than 5 blocks below the surface
                    if (mutablePos.m_123342_() < surfaceYForCave - 5) {
                        LOGGER.debug("findSafeYLevel (cave): Found safe underground spot at {} (surface Y: {})", mutablePos.m_7949_(), surfaceYForCave);
                        return mutablePos.m_7949_();
                    } else {
                        LOGGER.debug("findSafeYLevel (cave): Safe spot {} at Y={} rejected, too close to surface Y {} (threshold: Y < {} - 5). Continuing search.", mutablePos.m_7949_(), mutablePos.m_123342_(), surfaceYForCave, surfaceYForCave);
                    }
                }
            }
            // If not found below Y=70, search upwards from Y=71 to maxY
            for (int y = 71; y <= maxY; y++) {
                // Same acceptance rule as the downward pass, applied from 71 up to 128.
                mutablePos.m_122178_(x, y, z);
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, mutablePos)) {
                    int surfaceYForCave = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                    if (mutablePos.m_123342_() < surfaceYForCave - 5) {
                        LOGGER.debug("findSafeYLevel (cave): Found safe underground spot at {} (surface Y: {})", mutablePos.m_7949_(), surfaceYForCave);
                        return mutablePos.m_7949_();
                    } else {
                        LOGGER.debug("findSafeYLevel (cave): Safe spot {} at Y={} rejected, too close to surface Y {} (threshold: Y < {} - 5). Continuing search.", mutablePos.m_7949_(), mutablePos.m_123342_(), surfaceYForCave, surfaceYForCave);
                    }
                }
            }

        } else if (isMountainousBiome) {
            LOGGER.info("findSafeYLevel: Using 3D search for mountainous biome at ({},{}).", x, z);

            int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            int motionBlockingY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);

            // Define search order: try heightmaps first, then expand outward
            int[] searchHeights = new int[20]; // Try up to 20 different heights
            searchHeights[0] = surfaceY; // Start at surface level
            searchHeights[1] = motionBlockingY; // Try motion blocking height

            // Fill in other heights with increasing offset from surface
            for (int i = 2; i < searchHeights.length; i++) {
                if (i % 2 == 0) {
                    // Try below surface
                    searchHeights[i] = Math.max(minY, surfaceY - (i / 2) * 5);
                } else {
                    // Try above surface
                    searchHeights[i] = Math.min(maxY, surfaceY + ((i - 1) / 2) * 5);
                }
            }

            // Check each potential height
            for (int height : searchHeights) {
                mutablePos.m_122178_(x, height, z);
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, mutablePos)) {
                    LOGGER.info("findSafeYLevel (mountain): Found safe spot at {} (surface Y: {})", mutablePos.m_7949_(), surfaceY);
                    return mutablePos.m_7949_();
                }
            }

            // If nothing found, try a fine-grained search around the surface
            int rangeFromSurface = 20; // Will search +/- this many blocks from surface
            // Fallback scan at every offset from 0 to 19 above and below the WORLD_SURFACE value.
            // Offset 0 is tried twice, and out-of-bounds heights are skipped rather than clamped.
            for (int offset = 0; offset < rangeFromSurface; offset++) {
                for (int direction : new int[]{1, -1}) { // Try up and down offsets
                    int y = surfaceY + (direction * offset);
                    if (y < minY || y > maxY) continue;

                    mutablePos.m_122178_(x, y, z);
                    if (PlayerSpawnHandler.isSpawnPositionSafe(level, mutablePos)) {
                        LOGGER.info("findSafeYLevel (mountain): Found safe spot at {} after fine-grained search", mutablePos.m_7949_());
                        return mutablePos.m_7949_();
                    }
                }
            }

            LOGGER.debug("findSafeYLevel: Could not find safe Y level in mountainous terrain at X={}, Z={}", x, z);
        } else { // General surface biome logic
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int originalSurfaceY = surfaceY; // Keep a reference for logging

            // If the calculated surfaceY is suspiciously low, raise it to sea level and at least Y=55.
            if (level.m_6042_().f_223549_() && surfaceY < 55) {
                int seaLevel = level.m_5736_();
                surfaceY = Math.max(surfaceY, seaLevel);
                surfaceY = Math.max(surfaceY, 55); // minimum land height

                if (surfaceY != originalSurfaceY) {
                    LOGGER.debug("findSafeYLevel: Adjusted initial surfaceY from {} to {} for ({}, {}) due to low MOTION_BLOCKING_NO_LEAVES result.", originalSurfaceY, surfaceY, x,z);
                }
            }
            // Search around the (potentially adjusted) surfaceY first, then above it.
            for (int y = surfaceY + 5; y >= Math.max(minY, surfaceY - 15); y--) { // Expand search range a bit downwards
                mutablePos.m_122178_(x, y, z);
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, mutablePos)) {
                    LOGGER.debug("findSafeYLevel (surface): Found safe spot at {}", mutablePos.m_7949_());
                    return mutablePos.m_7949_();
                }
            }

            // maxY still comes from the unadjusted heightmap, so after the raise above this loop
            // may not run. For example, a reading of 40 gives a maxY of 50, which is below the
            // start of 69.
            for (int y = surfaceY + 6; y <= maxY; y++) {
                mutablePos.m_122178_(x, y, z);
                if (PlayerSpawnHandler.isSpawnPositionSafe(level, mutablePos)) {
                    LOGGER.debug("findSafeYLevel (surface): Found safe spot at {}", mutablePos.m_7949_());
                    return mutablePos.m_7949_();
                }
            }
        }

        // A null result tells findValidSpawnInBiome that the fallback failed.
        LOGGER.warn("findSafeYLevel: Could not find safe Y level at X={}, Z={}", x, z);
        return null;
    }


    /**
     * Returns a safe position in the target biome or null. It classifies the biome as cave or
     * mountainous, may park the player in the waiting dimension, finds the biome near
     * startX/startZ, chooses a start Y, and runs BreadthFirstSpawnFinder. On failure, a player in
     * the waiting dimension gets a single-column fallback from findSafeYLevel.
     */
    public static BlockPos findValidSpawnInBiome(ServerLevel level, ResourceLocation targetBiomeRL, int startX, int startZ, ServerPlayer player) {
        LOGGER.info("Attempting to find valid spawn in dimension {} for biome {} starting at ({}, {}), player {}", level.m_46472_().m_135782_(), targetBiomeRL, startX, startZ, player != null ? player.m_7755_().getString() : "none");
        ResourceKey<Biome> targetBiomeKey = ResourceKey.m_135785_(Registries.f_256952_, targetBiomeRL);

        boolean isMountainous = false;
        boolean isCave = false;
        String biomePath = targetBiomeRL.m_135815_().toLowerCase();

        // Prioritize specific cave biome identification
        if (KNOWN_OVERWORLD_CAVE_BIOMES.contains(targetBiomeRL)) {
            isCave = true;
        }
        // The Nether is also considered cave-like
        else if (level.m_46472_().equals(Level.f_46429_)) {
            isCave = true;
        } else if (biomePath.contains("mountain") || biomePath.contains("peak") || biomePath.contains("hill") || biomePath.contains("highland")) {
            isMountainous = true;
        }


        // The player is handed to the waiting dimension before the search, but only for levels
        // other than f_46428_. The search below still runs synchronously within this call.
        if (net.fenrolin.spawnconfigurator.config.ModConfig.USE_WAITING_DIMENSION.get() && player != null && !level.m_46472_().equals(Level.f_46428_)) {
            WaitingDimensionManager.sendToWaitingDimension(player, level.m_46472_().m_135782_(), targetBiomeRL);
        }

        BreadthFirstSpawnFinder finder = new BreadthFirstSpawnFinder(level, targetBiomeKey, isMountainous, isCave);

        // The start column's heightmap value. In the f_46430_ level, a reading below 60 is
        // replaced by 70.
        int initialY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, startX, startZ);
        if (level.m_46472_().equals(Level.f_46430_) && initialY < 60) {
            initialY = 70;
            LOGGER.debug("Adjusting initial Y for End dimension search center to {} for ({}, {})", initialY, startX, startZ);
        }
        BlockPos initialSearchCenter = new BlockPos(startX, initialY, startZ);
        Holder<Biome> currentBiomeHolder = level.m_204166_(initialSearchCenter);
        BlockPos bfsStartCenter;

        // m_215069_ is called with a matching predicate, a 5000 radius and steps of 64
        // horizontally and 32 vertically. A null result leaves the BFS starting at the original
        // column.
        if (!currentBiomeHolder.m_203565_(targetBiomeKey)) {
            LOGGER.info("Initial search center {} is not in target biome {}. Searching for biome first.", initialSearchCenter, targetBiomeRL);
            Predicate<Holder<Biome>> biomePredicate = (holder) -> holder.m_203565_(targetBiomeKey);
            int biomeSearchRadius = 5000;
            int horizontalStep = 64;
            int verticalStep = 32;
            Pair<BlockPos, Holder<Biome>> biomeResult =
                    level.m_215069_(biomePredicate, initialSearchCenter, biomeSearchRadius, horizontalStep, verticalStep);

            if (biomeResult != null) {
                BlockPos foundBiomeLocation = biomeResult.getFirst();
                int bfsY;

                // For the f_46430_ level: if the found Y is at least 60, the heightmap value is
                // used as is. Otherwise the heightmap value is used when it is at least 60, else
                // 70. For example, a found Y of 40 with a heightmap of 0 gives 70, and with a
                // heightmap of 65 gives 65.
                if (level.m_46472_().equals(Level.f_46430_)) {
                    int heightmapYAtFound = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_());
                    if (foundBiomeLocation.m_123342_() < 60) {
                        if (heightmapYAtFound < 60) {
                            bfsY = 70;
                            LOGGER.debug("Adjusting BFS start Y for End dimension to {} at ({}, {}) because foundBiomeLocation.getY() ({}) and heightmapY ({}) were < 60", bfsY, foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_(), foundBiomeLocation.m_123342_(), heightmapYAtFound);
                        } else {
                            bfsY = heightmapYAtFound;
                            LOGGER.debug("Using heightmap Y ({}) for BFS start in End dimension at ({}, {}) because foundBiomeLocation.getY() ({}) was < 60 but heightmapY was not.", bfsY, foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_(), foundBiomeLocation.m_123342_());
                        }
                    } else {
                        bfsY = heightmapYAtFound;
                        LOGGER.debug("Using heightmap Y ({}) for BFS start in End dimension at ({}, {}) as foundBiomeLocation.getY() ({}) was >= 60.", bfsY, foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_(), foundBiomeLocation.m_123342_());
                    }
                } else {
                    int yFromBiomeResult = foundBiomeLocation.m_123342_();
                    int heightmapY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_());

                    // The heightmap Y is used when it is at least m_141937_ and, in the f_46428_
                    // level, also not negative. Otherwise the Y from the biome search is used
                    // under the same test. When both fail, a default applies: 65 for f_46428_, 50
                    // for f_46429_, 70 elsewhere.
                    boolean isHeightmapYSuitable = heightmapY >= level.m_141937_();
                    if (level.m_46472_().equals(Level.f_46428_) && heightmapY < 0) {
                        isHeightmapYSuitable = false;
                    }

                    if (isHeightmapYSuitable) {
                        bfsY = heightmapY;
                        LOGGER.debug("Using heightmap Y ({}) for BFS start in {} at ({}, {}). findClosestBiome3d Y was {}.", bfsY, level.m_46472_().m_135782_(), foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_(), yFromBiomeResult);
                    } else {
                        if (yFromBiomeResult >= level.m_141937_() && (!level.m_46472_().equals(Level.f_46428_) || yFromBiomeResult >= 0)) {
                            bfsY = yFromBiomeResult;
                            LOGGER.warn("Heightmap Y ({}) was unsuitable for BFS start in {} at ({}, {}). Using Y from findClosestBiome3d result ({}).", heightmapY, level.m_46472_().m_135782_(), foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_(), bfsY);
                        } else {
                            bfsY = level.m_46472_().equals(Level.f_46428_) ? 65 : (level.m_46472_().equals(Level.f_46429_) ? 50 : 70);
                            LOGGER.warn("Both heightmap Y ({}) and findClosestBiome3d Y ({}) were unsuitable for BFS start in {} at ({}, {}). Using default Y {}.", heightmapY, yFromBiomeResult, level.m_46472_().m_135782_(), foundBiomeLocation.m_123341_(), foundBiomeLocation.m_123343_(), bfsY);
                        }
                    }
                }
                bfsStartCenter = new BlockPos(foundBiomeLocation.m_123341_(), bfsY, foundBiomeLocation.m_123343_());
            } else {
                LOGGER.warn("Could not find target biome {} within {} radius of {}. Spawn search may fail or be inaccurate.", targetBiomeRL, biomeSearchRadius, initialSearchCenter.toString());
                bfsStartCenter = initialSearchCenter;
                LOGGER.info("Biome search failed. Starting BFS from initial search center {}.", bfsStartCenter);
            }
        } else {
            bfsStartCenter = initialSearchCenter;
            LOGGER.info("Initial search center {} is already in target biome {}. Starting BFS from there.", bfsStartCenter, targetBiomeRL);
        }

        // The BFS starts from the chosen centre and is limited to MAX_SEARCH_RADIUS. The finder
        // was built earlier with the cave and mountain flags.
        Optional<BlockPos> foundPos = finder.findSafeSpawn(bfsStartCenter, MAX_SEARCH_RADIUS);
        if (foundPos.isPresent()) {
            BlockPos spawnPos = foundPos.get();
            LOGGER.info("Found valid spawn point: {} in biome {}", spawnPos, targetBiomeRL);
            // The waiting-dimension manager is told only if the player is actually waiting. The
            // position is returned either way.
            if (net.fenrolin.spawnconfigurator.config.ModConfig.USE_WAITING_DIMENSION.get() && player != null && WaitingDimensionManager.isPlayerWaiting(player.m_20148_())) {
                WaitingDimensionManager.onSpawnPointFound(player, level.m_46472_(), spawnPos);
            }
            return spawnPos;
        } else {
            LOGGER.error("Failed to find a valid spawn point in biome {} after extensive search.", targetBiomeRL);
            // The fallback runs only for a waiting player; other callers just get null.
            if (net.fenrolin.spawnconfigurator.config.ModConfig.USE_WAITING_DIMENSION.get() && player != null && WaitingDimensionManager.isPlayerWaiting(player.m_20148_())) {
                LOGGER.warn("Player {} was in waiting dimension, but spawn search failed. Attempting to find a fallback spawn.", player.m_7755_().getString());

                BlockPos safeFallbackLocation = null;
                ResourceKey<Level> fallbackDimensionKey = level.m_46472_();

                LOGGER.info("Fallback Attempt 1: Searching for safe spot near ({}, {}) in dimension {}", startX, startZ, fallbackDimensionKey.m_135782_());

                // Cave-like if the target id is a known cave biome, if the level is f_46429_, or
                // if the biome at the start column's heightmap height is a known cave biome.
                boolean isTargetDimCaveLike = KNOWN_OVERWORLD_CAVE_BIOMES.contains(targetBiomeRL) ||
                        fallbackDimensionKey.equals(Level.f_46429_) ||
                        level.m_204166_(new BlockPos(startX, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, startX, startZ), startZ)).m_203543_().map(key -> KNOWN_OVERWORLD_CAVE_BIOMES.contains(key.m_135782_())).orElse(false);

                // The fallback searches the original startX/startZ column, not the centre the BFS
                // started from.
                BlockPos potentialFallbackInTargetDim = findSafeYLevel(level, startX, startZ, isTargetDimCaveLike);

                if (potentialFallbackInTargetDim != null) {
                    safeFallbackLocation = potentialFallbackInTargetDim;
                    LOGGER.info("Fallback Attempt 1 SUCCESS: Found safe fallback in target dimension {}: {}", fallbackDimensionKey.m_135782_(), safeFallbackLocation);
                } else {
                    // Returning here leaves the player in the waiting dimension without a spawn
                    // point.
                    LOGGER.error("CRITICAL: No safe spawn location found in target dimension. Player {} will remain in waiting dimension until a valid spawn is found.", player.m_7755_().getString());
                    return null;
                }

                if (safeFallbackLocation != null) {
                    LOGGER.info("Teleporting player {} from waiting dimension to determined safe fallback: Dim={}, Pos={}", player.m_7755_().getString(), fallbackDimensionKey.m_135782_(), safeFallbackLocation);
                    // The fallback uses the same level key the search ran in.
                    WaitingDimensionManager.onSpawnPointFound(player, fallbackDimensionKey, safeFallbackLocation);
                }
            }
            // Also reached after a successful fallback, so the fallback position reaches the
            // player only through WaitingDimensionManager and never through the return value.
            return null;
        }
    }
}

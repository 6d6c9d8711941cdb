package net.fenrolin.spawnconfigurator.world;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.slf4j.Logger;

/**
 * Handles the waiting dimension system.
 * This class holds the keys and settings of the dimension where
 * players wait while the server searches for a valid spawn point.
 */
public class WaitingDimension {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One id names both the level key and the dimension type key below, so they stay paired by
     * sharing it.
     */
    public static final ResourceLocation WAITING_DIMENSION_RL = ResourceLocation.parse("spawnconfigurator:waiting_dimension");

    /**
     * Compared by equals in isWaitingDimension, so a level key for this id from any source
     * matches.
     */
    public static final ResourceKey<Level> WAITING_DIMENSION_KEY = ResourceKey.m_135785_(
            Registries.f_256858_, WAITING_DIMENSION_RL);

    public static final ResourceKey<DimensionType> WAITING_DIMENSION_TYPE_KEY = ResourceKey.m_135785_(
            Registries.f_256787_, WAITING_DIMENSION_RL);

    // Waiting room generation configuration
    public static final BlockPos WAITING_ROOM_CENTER = new BlockPos(0, 64, 0);
    /**
     * Half of this, 5, sets the room's reach, so the shell spans -5..5 from the centre on x and z:
     * 11 blocks across.
     */
    public static final int WAITING_ROOM_SIZE = 10;

    /**
     * Register the waiting dimension.
     * This only logs; no registration is done here.
     */
    public static void register() {
        // Only logs; callers must not rely on this to create the dimension.
        LOGGER.info("Registering waiting dimension");
    }

    /**
     * Check if the given dimension ID is the waiting dimension.
     *
     * @param dimensionId Dimension ID to check
     * @return True if this is the waiting dimension
     */
    public static boolean isWaitingDimension(ResourceLocation dimensionId) {
        return WAITING_DIMENSION_RL.equals(dimensionId);
    }

    /**
     * Check if the given dimension key is the waiting dimension.
     *
     * @param dimensionKey Dimension key to check
     * @return True if this is the waiting dimension
     */
    public static boolean isWaitingDimension(ResourceKey<Level> dimensionKey) {
        return WAITING_DIMENSION_KEY.equals(dimensionKey);
    }

    /**
     * Check if a dimension should be hidden from selection UI.
     *
     * @param dimensionId Dimension ID to check
     * @return True if the dimension should be hidden
     */
    public static boolean shouldHideFromSelection(ResourceLocation dimensionId) {
        // Uses the same test as isWaitingDimension, so only the waiting dimension is hidden.
        return WAITING_DIMENSION_RL.equals(dimensionId);
    }
}

package net.fenrolin.spawnconfigurator.client.data;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * All state is static, so one selection is shared by the whole client and outlives screen changes
 * until it is reset or overwritten.
 */
public class ClientSpawnConfigData {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Use ResourceLocation for biome and dimension identification
    public static ResourceLocation selectedDimension = null;
    public static ResourceLocation selectedBiome = null;
    
    // For new world creation tracking
    private static boolean isNewWorldCreation = false;

    /**
     * Also clears the new-world flag, so after a reset the client is in existing-world mode until
     * the flag is set again.
     */
    public static void resetSelection() {
        LOGGER.warn("Resetting spawn selection\u2014was Dim={}, Biome={}", 
            selectedDimension, selectedBiome);
        selectedDimension = null;
        selectedBiome = null;
        // Also reset new world creation flag when selection is reset
        isNewWorldCreation = false;
    }
    
    /**
     * Explicitly sets both dimension and biome selections
     * This is used after confirming selections to store the final values
     */
    public static void setSelection(ResourceLocation dimension, ResourceLocation biome) {
        // Leaves the new-world flag untouched; callers set it separately. Either argument may be
        // null, which keeps hasCompleteSelection false.
        selectedDimension = dimension;
        selectedBiome = biome;
        LOGGER.debug("Spawn selection set to dimension: {} and biome: {}", 
            dimension != null ? dimension.toString() : "null", 
            biome != null ? biome.toString() : "null");
    }
    
    /**
     * Check if we have both dimension and biome selected
     * @return true if both are selected, false otherwise
     */
    public static boolean hasCompleteSelection() {
        return selectedDimension != null && selectedBiome != null;
    }
    
    /**
     * Sets the flag indicating we're creating a new world
     */
    public static void setNewWorldCreation(boolean isNewWorld) {
        isNewWorldCreation = isNewWorld;
        LOGGER.debug("New world creation mode set to: {}", isNewWorld);
    }
    
    /**
     * Checks if we're creating a new world
     * @return true if in new world creation mode, false if editing existing world
     */
    public static boolean isNewWorldCreation() {
        return isNewWorldCreation;
    }
}

/*
 * Keeps one shared, static spawn choice for the whole process: a dimension given as both a
 * location and a level key, a biome location and a block position. setConfig stores all four and
 * marks the choice as made, while resetConfig clears them and the mark.
 */
package net.fenrolin.spawnconfigurator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ServerSpawnConfig {
    public static ResourceLocation chosenDimensionRL = null;
    public static ResourceKey<Level> chosenDimensionKey = null;
    public static ResourceLocation chosenBiomeRL = null;
    public static BlockPos exactSpawnPoint = null;
    /**
     * Only setConfig sets this to true, and it stores its arguments without checking them, so a
     * true flag does not rule out null fields.
     */
    public static boolean isConfigured = false;

    public static void setConfig(ResourceLocation dim, ResourceKey<Level> dimKey, ResourceLocation biome, BlockPos pos) {
        chosenDimensionRL = dim;
        chosenDimensionKey = dimKey;
        chosenBiomeRL = biome;
        exactSpawnPoint = pos;
        isConfigured = true;
    }

    public static void resetConfig() {
        chosenDimensionRL = null;
        chosenDimensionKey = null;
        chosenBiomeRL = null;
        exactSpawnPoint = null;
        isConfigured = false;
    }

}

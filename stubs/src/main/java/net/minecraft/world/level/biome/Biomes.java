// Stand-in for Minecraft's Biomes: keys of the vanilla biomes this stand-in knows, with their dimension tag.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private Biomes() {}

    /** Every vanilla biome here, with the dimension tag it carries ("" for none). */
    public static final Map<ResourceKey<Biome>, String> VANILLA = new LinkedHashMap<>();

    /**
     * Each key is also recorded in VANILLA with its tag as it is created, whereas Minecraft's
     * Biomes only creates keys and biome tag membership there comes from data packs.
     */
    private static ResourceKey<Biome> key(String path, String tag) {
        ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(path));
        VANILLA.put(key, tag);
        return key;
    }

    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = key("plains", "is_overworld");
    public static final ResourceKey<Biome> FOREST = key("forest", "is_overworld");
    public static final ResourceKey<Biome> DARK_FOREST = key("dark_forest", "is_overworld");
    public static final ResourceKey<Biome> DESERT = key("desert", "is_overworld");
    public static final ResourceKey<Biome> MEADOW = key("meadow", "is_overworld");
    public static final ResourceKey<Biome> STONY_PEAKS = key("stony_peaks", "is_overworld");
    public static final ResourceKey<Biome> OCEAN = key("ocean", "is_overworld");
    public static final ResourceKey<Biome> WARM_OCEAN = key("warm_ocean", "is_overworld");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean", "is_overworld");
    public static final ResourceKey<Biome> LUSH_CAVES = key("lush_caves", "is_overworld");
    public static final ResourceKey<Biome> DEEP_DARK = key("deep_dark", "is_overworld");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes", "is_nether");
    public static final ResourceKey<Biome> CRIMSON_FOREST = key("crimson_forest", "is_nether");
    public static final ResourceKey<Biome> WARPED_FOREST = key("warped_forest", "is_nether");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley", "is_nether");
    public static final ResourceKey<Biome> THE_END = key("the_end", "is_end");
    public static final ResourceKey<Biome> END_HIGHLANDS = key("end_highlands", "is_end");
    public static final ResourceKey<Biome> SMALL_END_ISLANDS = key("small_end_islands", "is_end");
    public static final ResourceKey<Biome> THE_VOID = key("the_void", "");
}

// Stand-in for Minecraft's BiomeTags: the dimension tags of biomes.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Declares only the three dimension biome tags, while Minecraft's BiomeTags has many more.
 */
public final class BiomeTags {
    private BiomeTags() {}

    /** IS_OVERWORLD */
    public static final TagKey<Biome> f_215817_ = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse("is_overworld"));
    /** IS_NETHER */
    public static final TagKey<Biome> f_207612_ = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse("is_nether"));
    /** IS_END */
    public static final TagKey<Biome> f_215818_ = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse("is_end"));
}

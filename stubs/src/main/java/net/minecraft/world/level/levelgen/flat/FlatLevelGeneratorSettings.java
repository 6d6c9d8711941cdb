// Stand-in for Minecraft's FlatLevelGeneratorSettings: a flat world's biome and layers, bottom first.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layers = new ArrayList<>();

    public FlatLevelGeneratorSettings(Optional<?> structureOverrides, Holder<Biome> biome, List<?> lakes) {
        this.biome = biome;
    }

    /** getLayersInfo: the live, editable layer list */
    public List<FlatLayerInfo> getLayersInfo() {
        return layers;
    }

    public Holder<Biome> biome() {
        return biome;
    }
}

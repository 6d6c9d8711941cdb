// Stand-in for Minecraft's Biome: a biome value (its id lives in the registry holder).
package net.minecraft.world.level.biome;

public class Biome {
}

// Stand-in for Minecraft's IntegerProperty: a named integer block property with bounds.
package net.minecraft.world.level.block.state.properties;

public record IntegerProperty(String name, int min, int max) {
}

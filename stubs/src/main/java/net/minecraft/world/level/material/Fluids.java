// Stand-in for Minecraft's Fluids: the fluid kinds.
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    /** LAVA */
    public static final Fluid f_76195_ = new Fluid("lava");
}

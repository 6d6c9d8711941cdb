// Stand-in for Minecraft's Fluid: a fluid kind (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState state = new FluidState(this);

    public Fluid(String name) {
        this.name = name;
    }

    /** defaultFluidState */
    public FluidState m_76145_() {
        return state;
    }

    @Override
    public String toString() {
        return name;
    }
}

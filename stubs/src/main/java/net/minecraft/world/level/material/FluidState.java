// Stand-in for Minecraft's FluidState: the fluid at a block position.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** is(Fluid) */
    public boolean m_192917_(Fluid other) {
        return fluid == other;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }
}

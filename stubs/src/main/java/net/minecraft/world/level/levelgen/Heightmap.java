// Stand-in for Minecraft's Heightmap: which blocks count as the top of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    /** The heightmap kinds: the height is one above the highest block that matches. */
    public enum Types {
        WORLD_SURFACE(s -> !s.m_60795_()),
        MOTION_BLOCKING(s -> s.m_60734_().blocksMotion()),
        MOTION_BLOCKING_NO_LEAVES(s -> s.m_60734_().blocksMotion() && !s.m_60734_().isLeaves());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public boolean isOpaque(BlockState state) {
            return opaque.test(state);
        }
    }
}

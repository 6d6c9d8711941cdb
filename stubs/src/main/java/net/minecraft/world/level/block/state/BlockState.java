// Stand-in for Minecraft's BlockState: a block with its property value (only respawn-anchor charge here).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;
    private final int value;

    public BlockState(Block block, int value) {
        this.block = block;
        this.value = value;
    }

    /** isAir */
    public boolean m_60795_() {
        return block.isAir();
    }

    /** canOcclude: a full solid block */
    public boolean m_60815_() {
        return block.isSolid();
    }

    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isFaceSturdy: whether the given face can carry a standing player (full solid blocks) */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) {
        return block.isSolid();
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(IntegerProperty property) {
        @SuppressWarnings("unchecked")
        T v = (T) Integer.valueOf(value);
        return v;
    }

    /** setValue: the same block with another property value */
    public BlockState setValue(IntegerProperty property, int newValue) {
        return new BlockState(block, Math.max(property.min(), Math.min(property.max(), newValue)));
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return block.fluid().m_76145_();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.value == value;
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + value;
    }

    @Override
    public String toString() {
        return block.id() + (value != 0 ? "[" + value + "]" : "");
    }
}

// Stand-in for Minecraft's Block: a block kind with the few physical traits the spawn checks read.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    final ResourceLocation id;
    final boolean air;
    final boolean solid;
    final boolean blocksMotion;
    final boolean leaves;
    final Fluid fluid;
    final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(String id, boolean air, boolean solid, boolean blocksMotion, boolean leaves, Fluid fluid, Set<TagKey<Block>> tags) {
        this.id = ResourceLocation.parse(id);
        this.air = air;
        this.solid = solid;
        this.blocksMotion = blocksMotion;
        this.leaves = leaves;
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.tags = tags;
        this.defaultState = new BlockState(this, 0);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** getName: the block's display text */
    public MutableComponent m_49954_() {
        // Gives the id's path as literal text, where Minecraft's Block.getName gives translatable
        // text built from the description id.
        return Component.m_237113_(id.m_135815_());
    }

    public ResourceLocation id() {
        return id;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public boolean isLeaves() {
        return leaves;
    }

    public Fluid fluid() {
        return fluid;
    }

    /**
     * The tag set is fixed at construction here, unlike Minecraft, where block tags are loaded
     * from data packs.
     */
    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}

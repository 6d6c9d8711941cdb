// Stand-in for Minecraft's FlatLayerInfo: one layer of a flat world.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public class FlatLayerInfo {
    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int height() {
        return height;
    }

    public Block block() {
        return block;
    }
}

// Stand-in for Minecraft's RespawnAnchorBlock: the anchor's charge property and where anchors work.
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class RespawnAnchorBlock {
    private RespawnAnchorBlock() {}

    /** CHARGE: 0 to 4 */
    public static final IntegerProperty f_55833_ = new IntegerProperty("charges", 0, 4);

    /** canSetSpawn: whether anchors work in this level's dimension type */
    public static boolean m_55850_(Level level) {
        return level.m_6042_().respawnAnchorWorks();
    }
}

// Stand-in for Minecraft's DimensionType: the height range and rules of a kind of dimension.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasCeiling;
    private final boolean bedWorks;
    private final boolean respawnAnchorWorks;
    private final int minY;
    private final int height;

    public DimensionType(boolean hasCeiling, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height) {
        this.hasCeiling = hasCeiling;
        this.bedWorks = bedWorks;
        this.respawnAnchorWorks = respawnAnchorWorks;
        this.minY = minY;
        this.height = height;
    }

    /** hasCeiling: a roofed dimension such as the nether */
    public boolean f_223549_() {
        return hasCeiling;
    }

    public boolean bedWorks() {
        return bedWorks;
    }

    public boolean respawnAnchorWorks() {
        return respawnAnchorWorks;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }
}

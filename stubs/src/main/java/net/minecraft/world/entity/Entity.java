// Stand-in for Minecraft's Entity: id, position, rotation, level and Forge's persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    protected double x;
    protected double y;
    protected double z;
    protected float yRot;
    protected float xRot;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getName */
    public abstract Component m_7755_();

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** setPos */
    public void setPos(double nx, double ny, double nz) {
        // Only the three coordinates are stored here, while Minecraft's setPos also moves the
        // bounding box and the cached block and chunk position.
        x = nx;
        y = ny;
        z = nz;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** blockPosition: the block the entity's feet are in */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** distanceToSqr */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /**
     * Takes a plain flag, where Minecraft's setRemoved takes a removal reason and isRemoved checks
     * whether one is set.
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /** getPersistentData: Forge's per-entity custom data */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public void setPersistentData(CompoundTag tag) {
        persistentData = tag;
    }
}

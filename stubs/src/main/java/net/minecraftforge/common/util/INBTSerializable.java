// Stand-in for Forge's INBTSerializable: saves to and loads from an NBT value.
package net.minecraftforge.common.util;

public interface INBTSerializable<T> {
    /** serializeNBT */
    T serializeNBT();

    /** deserializeNBT */
    void deserializeNBT(T nbt);
}

// Stand-in for Forge's ICapabilityProvider: answers capability lookups.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {
    /** getCapability for a side (null: no side) */
    <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side);

    /** getCapability */
    default <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }
}

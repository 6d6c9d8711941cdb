// Stand-in for Forge's Capability: a named capability type, usable once registered.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private final String name;
    volatile boolean registered;

    Capability(String name) {
        this.name = name;
    }

    /** getName: the capability's type name */
    public String getName() {
        return name;
    }

    /** isRegistered */
    public boolean isRegistered() {
        return registered;
    }

    /** orEmpty: the instance when toCheck is this capability, else empty */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> instance) {
        return this == toCheck ? instance.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}

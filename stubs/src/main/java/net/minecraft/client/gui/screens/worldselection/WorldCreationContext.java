// Stand-in for Minecraft's WorldCreationContext: the registries a new world is made from.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;

public class WorldCreationContext {
    private final RegistryAccess.Frozen worldgen;

    public WorldCreationContext(RegistryAccess.Frozen worldgen) {
        this.worldgen = worldgen;
    }

    /** worldgenLoadContext */
    public RegistryAccess.Frozen m_246480_() {
        return worldgen;
    }
}

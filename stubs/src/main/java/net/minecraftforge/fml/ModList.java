// Stand-in for Forge's ModList: the ids of the loaded mods.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    /** get */
    public static ModList get() {
        return INSTANCE;
    }

    /** isLoaded */
    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host: the ids of the loaded mods. */
    public Set<String> loadedModIds() {
        return Set.copyOf(loaded);
    }

    /** Host: declares a mod id as loaded, as if its jar were present. */
    public void addLoadedMod(String modId) {
        loaded.add(modId);
    }
}

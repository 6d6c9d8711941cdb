// Stand-in for Forge's ModLoadingContext: the mod being loaded, and config registration for it.
package net.minecraftforge.fml;

import java.util.Objects;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private volatile String activeModId;

    /** get */
    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Host: the id of the mod being loaded, or null. */
    public String activeModId() {
        return activeModId;
    }

    /** Host: sets (or clears with null) the mod being loaded. */
    public void setActiveModId(String modId) {
        activeModId = modId;
    }

    /** registerConfig: tracks the active mod's config file {@code <modid>-<type>.toml}; it is loaded with the other configs of its type */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, Objects.requireNonNull(activeModId, "no active mod")));
    }
}

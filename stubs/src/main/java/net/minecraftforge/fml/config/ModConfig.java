// Stand-in for Forge's ModConfig: one config file of a mod (type, spec, file name).
package net.minecraftforge.fml.config;

import java.util.Locale;

public class ModConfig {
    /** Type */
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** getFileName */
    public String getFileName() {
        return fileName;
    }

    /** getModId */
    public String getModId() {
        return modId;
    }

    /** getType */
    public Type getType() {
        return type;
    }

    /** getSpec */
    public IConfigSpec<?> getSpec() {
        return spec;
    }
}

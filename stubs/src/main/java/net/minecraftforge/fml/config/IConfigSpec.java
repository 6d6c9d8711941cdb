// Stand-in for Forge's IConfigSpec: a config layout that takes its values from parsed file data.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** acceptConfig: sets every value from the data; missing or wrongly typed entries take their default */
    void acceptConfig(UnmodifiableConfig data);
}

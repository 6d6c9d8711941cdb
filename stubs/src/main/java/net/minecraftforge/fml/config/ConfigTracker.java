// Stand-in for Forge's ConfigTracker: reads mods' config files from <gameDir>/config and posts the config events.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final Map<String, ModConfig> configs = new ConcurrentHashMap<>();

    /** trackConfig: remembers a mod's config by file name until its type is loaded */
    public void trackConfig(ModConfig config) {
        configs.put(config.getFileName(), config);
    }

    /** Host: loads every tracked config of the type and posts ModConfigEvent.Loading for each. */
    public void loadConfigs(ModConfig.Type type) {
        configs.values().stream().filter(c -> c.getType() == type).forEach(c -> load(c, new ModConfigEvent.Loading(c)));
    }

    /** Host: reads a tracked config file again and posts ModConfigEvent.Reloading. */
    public void reload(String fileName) {
        ModConfig config = configs.get(fileName);
        if (config == null) throw new IllegalArgumentException("No config tracked as " + fileName);
        load(config, new ModConfigEvent.Reloading(config));
    }

    private void load(ModConfig config, Event event) {
        Path file = FMLPaths.gameDir().resolve("config").resolve(config.getFileName());
        UnmodifiableConfig data = Config.inMemory();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config.getSpec().acceptConfig(data);
        ModLoader.modBus(config.getModId()).post(event);
    }
}

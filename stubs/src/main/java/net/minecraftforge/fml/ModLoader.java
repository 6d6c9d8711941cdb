// Stand-in for Forge's mod loader: finds mods by META-INF/mods.toml on the classpath and loads them as FML does.
package net.minecraftforge.fml;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public final class ModLoader {
    private static final Map<String, EventBus> BUSES = new ConcurrentHashMap<>();
    private static boolean loaded;

    private ModLoader() {
    }

    /** Host: the MOD event bus of a mod (made on first use). */
    public static EventBus modBus(String modId) {
        return BUSES.computeIfAbsent(modId, id -> new EventBus());
    }

    /**
     * Host: loads every mod found once per JVM: constructs each @Mod class and registers its
     * EventBusSubscriber classes, loads the COMMON configs, then posts RegisterCapabilitiesEvent and
     * FMLCommonSetupEvent on each mod bus.
     */
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        try {
            ClassLoader loader = ModLoader.class.getClassLoader();
            Map<String, List<Class<?>>> mods = new LinkedHashMap<>(); // mod id -> classes of its directory or jar
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                List<Class<?>> classes = scan(url, loader);
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                // A mod id seen again is ignored and the first one kept, whereas FML reports a
                // duplicate mod id as a loading error.
                for (Config entry : toml.<List<Config>>get("mods")) mods.putIfAbsent(entry.get("modId"), classes);
            }
            mods.keySet().forEach(ModList.get()::addLoadedMod);
            mods.forEach((id, classes) -> asMod(id, () -> construct(id, classes)));
            // Only COMMON configs are loaded, whereas Forge also loads CLIENT configs on the
            // client and SERVER configs when a server starts.
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
            postAll(mods.keySet(), RegisterCapabilitiesEvent::new);
            // Forge dispatches FMLCommonSetupEvent to mods in parallel. Here each mod bus gets it
            // in turn on the calling thread, in classpath discovery order.
            postAll(mods.keySet(), FMLCommonSetupEvent::new);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void construct(String id, List<Class<?>> classes) {
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(id))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class for mod " + id));
        try {
            Constructor<?> ctor = modClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + id, e.getCause() != null ? e.getCause() : e);
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().equals(id) || sub.modid().isEmpty())) continue; // empty: every mod of its file
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus(id) : MinecraftForge.EVENT_BUS).register(c);
        }
    }

    private static void postAll(Iterable<String> ids, Supplier<Event> event) {
        for (String id : ids) asMod(id, () -> modBus(id).post(event.get()));
    }

    private static void asMod(String id, Runnable work) {
        ModLoadingContext.get().setActiveModId(id);
        try {
            work.run();
        } finally {
            ModLoadingContext.get().setActiveModId(null);
        }
    }

    /** The classes under the directory or jar that holds the given META-INF/mods.toml. */
    private static List<Class<?>> scan(URL modsToml, ClassLoader loader) throws Exception {
        FileSystem jar = "jar".equals(modsToml.getProtocol())
                ? FileSystems.newFileSystem(Path.of(((JarURLConnection) modsToml.openConnection()).getJarFileURL().toURI()))
                : null;
        Path root = jar != null ? jar.getPath("/") : Path.of(modsToml.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString();
                if (!name.endsWith(".class") || name.contains("-")) continue; // skips module-info, package-info
                try {
                    // FML reads annotations from class bytes without loading the classes, while
                    // this scan loads each class, uninitialized, to read them.
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace(p.getFileSystem().getSeparator(), "."), false, loader));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not loadable here (e.g. a missing optional dependency), as FML skips it
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
        return classes;
    }
}

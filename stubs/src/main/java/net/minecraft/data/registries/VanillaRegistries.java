// Stand-in for Minecraft's built-in registries plus data packs: blocks, biomes, dimension types and level stems.
package net.minecraft.data.registries;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * Minecraft's VanillaRegistries builds a holder lookup from the built-in worldgen entries. This
 * stub instead returns a frozen access that holds blocks, biomes, dimension types and level stems.
 * It also reads dimension and dimension type files from every data folder on the classpath, and
 * these can add to or replace the fixed entries.
 */
public final class VanillaRegistries {
    private static final Pattern DATA_FILE = Pattern.compile("data/([a-z0-9_.-]+)/(dimension_type|dimension)/([a-z0-9_./-]+)\\.json");

    private VanillaRegistries() {}

    /** A fresh set of registries: the vanilla entries, then the dimension types and dimensions of every data pack on the classpath. */
    public static RegistryAccess.Frozen createLookup() {
        MappedRegistry<Block> blocks = new MappedRegistry<>(Registries.f_256747_);
        Blocks.ALL.forEach(b -> blocks.m_255290_(ResourceKey.m_135785_(Registries.f_256747_, b.id()), b));

        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.f_256952_);
        Map<String, TagKey<Biome>> tags = Map.of("is_overworld", BiomeTags.f_215817_, "is_nether", BiomeTags.f_207612_, "is_end", BiomeTags.f_215818_);
        Biomes.VANILLA.forEach((key, tag) -> {
            biomes.m_255290_(key, new Biome());
            if (tags.containsKey(tag)) {
                biomes.bindTag(tags.get(tag), List.of(key.m_135782_()));
            }
        });

        MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.f_256787_);
        type(types, "overworld", new DimensionType(false, true, false, -64, 384));
        type(types, "overworld_caves", new DimensionType(true, true, false, -64, 384));
        type(types, "the_nether", new DimensionType(true, false, true, 0, 256));
        type(types, "the_end", new DimensionType(false, false, false, 0, 256));

        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.f_256862_);
        stem(stems, types, "overworld", "overworld", new NoiseBasedChunkGenerator("overworld", biomes));
        stem(stems, types, "the_nether", "the_nether", new NoiseBasedChunkGenerator("nether", biomes));
        stem(stems, types, "the_end", "the_end", new NoiseBasedChunkGenerator("end", biomes));

        Map<String, JsonObject> dimensionFiles = new LinkedHashMap<>();
        dataFiles().forEach((path, json) -> {
            Matcher m = DATA_FILE.matcher(path);
            if (!m.matches()) {
                return;
            }
            String id = m.group(1) + ":" + m.group(3);
            if (m.group(2).equals("dimension_type")) {
                // Only these five fields are read, and a missing boolean counts as false, where
                // the game's dimension type codec requires them.
                type(types, id, new DimensionType(bool(json, "has_ceiling"), bool(json, "bed_works"),
                        bool(json, "respawn_anchor_works"), json.get("min_y").getAsInt(), json.get("height").getAsInt()));
            } else {
                dimensionFiles.put(id, json);
            }
        });
        dimensionFiles.forEach((id, json) -> stem(stems, types, id, json.get("type").getAsString(), generator(json.getAsJsonObject("generator"), biomes)));

        Map<ResourceKey<?>, Registry<?>> all = new LinkedHashMap<>();
        all.put(Registries.f_256747_, blocks);
        all.put(Registries.f_256952_, biomes);
        all.put(Registries.f_256787_, types);
        all.put(Registries.f_256862_, stems);
        return new RegistryAccess.ImmutableRegistryAccess(all);
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static void type(MappedRegistry<DimensionType> types, String id, DimensionType type) {
        types.m_255290_(ResourceKey.m_135785_(Registries.f_256787_, ResourceLocation.parse(id)), type);
    }

    private static void stem(MappedRegistry<LevelStem> stems, Registry<DimensionType> types, String id, String typeId, ChunkGenerator generator) {
        ResourceKey<DimensionType> typeKey = ResourceKey.m_135785_(Registries.f_256787_, ResourceLocation.parse(typeId));
        stems.m_255290_(ResourceKey.m_135785_(Registries.f_256862_, ResourceLocation.parse(id)), new LevelStem(types.m_246971_(typeKey), generator));
    }

    private static ChunkGenerator generator(JsonObject json, Registry<Biome> biomes) {
        String type = json.get("type").getAsString();
        if (type.equals("minecraft:flat")) {
            JsonObject settings = json.getAsJsonObject("settings");
            ResourceKey<Biome> biome = ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.parse(settings.get("biome").getAsString()));
            FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.empty(), biomes.m_246971_(biome), List.of());
            for (JsonElement layer : settings.getAsJsonArray("layers")) {
                JsonObject l = layer.getAsJsonObject();
                flat.getLayersInfo().add(new FlatLayerInfo(l.get("height").getAsInt(), Blocks.byId(ResourceLocation.parse(l.get("block").getAsString()))));
            }
            return new FlatLevelSource(flat);
        }
        // Any generator type other than flat is built as noise-based from the path of the settings
        // id alone. The biome_source is not read, and the game's other generator types are not
        // handled.
        String preset = ResourceLocation.parse(json.get("settings").getAsString()).m_135815_();
        return new NoiseBasedChunkGenerator(preset, biomes);
    }

    /** Every data/<ns>/dimension_type|dimension/*.json on the classpath, by its path in the pack. */
    private static Map<String, JsonObject> dataFiles() {
        Map<String, JsonObject> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = VanillaRegistries.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path p : walk.filter(Files::isRegularFile).toList()) {
                            String rel = "data/" + dir.relativize(p).toString().replace('\\', '/');
                            if (DATA_FILE.matcher(rel).matches()) {
                                files.put(rel, parse(Files.newInputStream(p)));
                            }
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (var entry : jar.stream().toList()) {
                        if (DATA_FILE.matcher(entry.getName()).matches()) {
                            files.put(entry.getName(), parse(jar.getInputStream(entry)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static JsonObject parse(InputStream in) throws IOException {
        try (in) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}

/*
 * Checks the create-world screen's Spawn Configurator button and the selection screen it opens, by
 * pressing row arrows and reading what each row's cycle button shows. Several tests build the
 * screen on moddedRegistries, which adds dimension types and biomes in other namespaces. These
 * test how dimensions are ordered and named, which biomes each one lists, and what a dimension
 * without biomes shows. The chosen ids are read from ClientSpawnConfigData's static fields, which
 * the screen updates as the arrows move, before any confirm.
 */
package net.fenrolin.spawnconfigurator.client;

import static net.fenrolin.spawnconfigurator.client.Gui.BIOME;
import static net.fenrolin.spawnconfigurator.client.Gui.DIMENSION;
import static net.fenrolin.spawnconfigurator.client.Gui.MC;
import static net.fenrolin.spawnconfigurator.client.Gui.arrow;
import static net.fenrolin.spawnconfigurator.client.Gui.press;
import static net.fenrolin.spawnconfigurator.client.Gui.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.fenrolin.spawnconfigurator.SoulDisplacerCompat;
import net.fenrolin.spawnconfigurator.TestHost;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;
import net.fenrolin.spawnconfigurator.client.gui.CustomSpawnSelectionScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: the create-world screen's button and the selection screen. */
class SpawnSelectionScreenTest {
    /** A fresh client: not connected, no choice kept. */
    @BeforeEach
    void freshClient() {
        // The returned server is dropped; the call is made only for the client reset the method
        // comment describes.
        TestHost.newServer();
    }

    private static ResourceLocation rl(String id) {
        return ResourceLocation.parse(id);
    }

    /**
     * Returns the pair in dimension, biome order, to compare with List.of pairs.
     */
    private static List<ResourceLocation> choice() {
        return List.of(ClientSpawnConfigData.selectedDimension, ClientSpawnConfigData.selectedBiome);
    }

    /**
     * The vanilla registries plus the dimension types my-mod:cold_realm, minecraft:sky_islands and
     * twilightforest:twilight_forest_type, and the biomes my-mod:cold_peak (overworld) and
     * my-mod:scorched_peak (nether).
     */
    @SuppressWarnings("unchecked")
    private static RegistryAccess.Frozen moddedRegistries() {
        // createLookup gives the vanilla registries. The casts to MappedRegistry let the extra
        // entries be registered in them.
        RegistryAccess.Frozen access = VanillaRegistries.createLookup();
        MappedRegistry<DimensionType> types = (MappedRegistry<DimensionType>) access.<DimensionType>m_175515_(Registries.f_256787_);
        // All three types get the same DimensionType settings, so only their ids differ. The
        // expected rows below list them as Sky Islands, Cold Realm and Twilight Forest.
        for (String id : List.of("my-mod:cold_realm", "minecraft:sky_islands", "twilightforest:twilight_forest_type")) {
            types.m_255290_(ResourceKey.m_135785_(Registries.f_256787_, rl(id)), new DimensionType(false, true, false, 0, 256));
        }
        MappedRegistry<Biome> biomes = (MappedRegistry<Biome>) access.<Biome>m_175515_(Registries.f_256952_);
        biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, rl("my-mod:cold_peak")), new Biome());
        biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, rl("my-mod:scorched_peak")), new Biome());
        // Each added biome gets one tag. In the expected rows, Cold Peak is listed under the
        // Overworld and Scorched Peak under The Nether, each with a "My Mod:" prefix.
        biomes.bindTag(BiomeTags.f_215817_, List.of(rl("my-mod:cold_peak")));
        biomes.bindTag(BiomeTags.f_207612_, List.of(rl("my-mod:scorched_peak")));
        return access;
    }

    @Test
    void freshCreateWorldScreenResetsTheChoiceAndItsButtonOpensTheSelectionScreenOnItsRegistries() {
        UUID host = TestHost.profile("Host").getId();
        // Leftover state from an earlier session: an End choice and a handoff flag for the host.
        ClientSpawnConfigData.setSelection(rl("minecraft:the_end"), rl("minecraft:end_highlands"));
        SoulDisplacerCompat.flagHandoffByMixin(host);

        CreateWorldScreen createWorld = new CreateWorldScreen(moddedRegistries());
        // setScreen runs the screen's init, which is where both leftovers must be cleared.
        MC.m_91152_(createWorld);
        assertEquals(List.of(rl("minecraft:overworld"), rl("minecraft:plains")), choice());
        assertFalse(SoulDisplacerCompat.isHandoffByMixinFlagged(host));
        assertEquals(1, createWorld.widgets("Spawn Configurator").size());

        press("Spawn Configurator");
        assertInstanceOf(CustomSpawnSelectionScreen.class, MC.f_91080_);
        assertEquals(List.of("Overworld", "Plains"), List.of(shown(DIMENSION), shown(BIOME)));
        // One "<" from the Overworld wraps to the last dimension. Twilight Forest comes only from
        // moddedRegistries, so the selection screen was given the create-world screen's
        // registries.
        press("<", DIMENSION, 1);
        assertEquals("Twilight Forest", shown(DIMENSION));
    }

    @Test
    void arrowsChooseAndTheScreenDrawsItsLabels() {
        CreateWorldScreen.openFresh(MC);
        press("Spawn Configurator");
        press(">", DIMENSION, 1);
        press(">", BIOME, 1);

        // Both arrows wrote the choice before any Confirm: one ">" each gives The End with Small
        // End Islands.
        assertEquals(List.of(rl("minecraft:the_end"), rl("minecraft:small_end_islands")), choice());
        // Rendering collects every text drawn. drawn::toString supplies the full drawing as the
        // failure message.
        GuiGraphics drawn = MC.render();
        List<String> texts = drawn.texts().stream().map(GuiGraphics.Text::text).toList();
        assertTrue(texts.containsAll(List.of("Spawn Configuration", "Dimension", "The End", "Biome", "Small End Islands",
                "Select the biome you wish to set to worldspawn.")), drawn::toString);
    }

    /** Steps ">" through every dimension, and through each one's biomes until they wrap. */
    @Test
    void eachDimensionListsOnlyItsValidBiomes() {
        // The parent is null because the test never confirms, so no screen is returned to.
        MC.m_91152_(new CustomSpawnSelectionScreen(null, moddedRegistries()));
        List<String> rows = new ArrayList<>();
        // There are six dimensions (three vanilla plus three added), so six ">" presses visit each
        // once and land back on the Overworld.
        for (int i = 0; i < 6; i++) {
            AbstractWidget next = arrow(">", BIOME);
            // The state of the ">" button is read before pressing; when it is off the row gets the
            // " (arrows off)" mark.
            String arrows = next.f_93623_ ? "" : " (arrows off)";
            List<String> names = new ArrayList<>();
            // Names are collected until the row wraps back to its first name. The cap of 20 stops
            // a list that never wraps. With no biomes, the loop adds "No Biomes Available" once
            // and stops.
            do {
                names.add(shown(BIOME));
                next.press();
            } while (!shown(BIOME).equals(names.get(0)) && names.size() < 20);
            rows.add(shown(DIMENSION) + ": " + String.join(", ", names) + arrows);
            press(">", DIMENSION, 1);
        }
        // Cold Realm lists both added biomes without the "My Mod:" prefix. Sky Islands lists none
        // even though it is in the minecraft namespace.
        assertEquals(List.of(
                "Overworld: Plains, Stony Peaks, My Mod: Cold Peak, Dark Forest, Deep Dark, Desert, Forest, Frozen Ocean, Lush Caves, Meadow",
                "Sky Islands: No Biomes Available (arrows off)",
                "The End: End Highlands, Small End Islands, The End",
                "The Nether: Crimson Forest, Nether Wastes, My Mod: Scorched Peak, Soul Sand Valley, Warped Forest",
                "Cold Realm: Cold Peak, Scorched Peak",
                "Twilight Forest: No Biomes Available (arrows off)"), rows);
        // Cold Peak was the biome last chosen in Cold Realm. It outlasts the biome-less Twilight
        // Forest and is kept back in the Overworld, where it is also listed.
        assertEquals(List.of("Overworld", "My Mod: Cold Peak"), List.of(shown(DIMENSION), shown(BIOME)));
    }

    @Test
    void backArrowsWrapAndAStillValidBiomeIsKept() {
        MC.m_91152_(new CustomSpawnSelectionScreen(null, moddedRegistries()));
        // Three "<" from the Overworld go Twilight Forest, Cold Realm, The Nether. Plains is not a
        // Nether biome, so the row falls back to Crimson Forest.
        press("<", DIMENSION, 3);
        assertEquals(List.of("The Nether", "Crimson Forest"), List.of(shown(DIMENSION), shown(BIOME)));
        // "<" on the first biome wraps to the last one in the list.
        press("<", BIOME, 1);
        assertEquals("Warped Forest", shown(BIOME));
        // Two more "<" presses go Soul Sand Valley, then My Mod: Scorched Peak.
        press("<", BIOME, 2);
        assertEquals("My Mod: Scorched Peak", shown(BIOME));

        press(">", DIMENSION, 1);
        // Scorched Peak is also valid in Cold Realm, so it is kept, shown there without the
        // prefix.
        assertEquals(List.of("Cold Realm", "Scorched Peak"), List.of(shown(DIMENSION), shown(BIOME)));
        assertEquals(List.of(rl("my-mod:cold_realm"), rl("my-mod:scorched_peak")), choice());
    }
}

/*
 * Lets the player pick a spawn dimension and a biome valid in it, then passes both choices on when
 * the screen is confirmed. The constructor seeds the selection from ClientSpawnConfigData and
 * m_7856_ builds a dimension row and a biome row, each with a central CycleButton between two
 * arrow buttons. Dimension arrows run cycleDimension, which re-filters biomes and calls
 * recreateBiomeCycleButton to rebuild the biome row. Biome arrows run cycleBiome over the list
 * captured when that row was built. Every filter reads allBiomeKeysCache through
 * isBiomeValidForDimension, so m_7856_ must fill the cache before any biome widget is created.
 */
package net.fenrolin.spawnconfigurator.client.gui;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;
import net.fenrolin.spawnconfigurator.client.util.SaveCloseHelper;
import net.fenrolin.spawnconfigurator.world.WaitingDimension;

import org.slf4j.Logger;

public class CustomSpawnSelectionScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Screen handed to SaveCloseHelper on confirm, together with the final selection.
     */
    private final Screen parentScreen;
    /**
     * Source of every registry lookup; it may be null or the instance the logs call EMPTY, and the
     * constructor reacts to both cases.
     */
    private final RegistryAccess registryAccess;

    private CycleButton<ResourceLocation> dimensionCycleButton;
    private Button dimensionPrevButton;
    private Button dimensionNextButton;

    private CycleButton<ResourceLocation> biomeCycleButton;
    private Button biomePrevButton;
    private Button biomeNextButton;

    /**
     * Current choices; both are read by the display lambdas and by saveAndClose. selectedBiome may
     * become null when no biome passes the filter.
     */
    private ResourceLocation selectedDimension;
    private ResourceLocation selectedBiome;

    /**
     * All biome keys sorted by full string, filled once per m_7856_ call; getFilteredBiomeKeys and
     * the fallback search in recreateBiomeCycleButton filter this list rather than the registry.
     */
    private List<ResourceLocation> allBiomeKeysCache;

    private static final ResourceLocation DEFAULT_DIMENSION_RL = Level.f_46428_.m_135782_(); // "minecraft:overworld"
    private static final ResourceLocation DEFAULT_BIOME_RL = ResourceLocation.parse("minecraft:plains");
    /**
     * Always rejected by isBiomeValidForDimension, whatever the dimension.
     */
    private static final ResourceLocation THE_VOID_BIOME_RL = ResourceLocation.parse("minecraft:the_void");

    /**
     * Row positions are kept in fields because m_88315_ centres the row labels on them and
     * recreateBiomeCycleButton rebuilds the biome row at the same place.
     */
    private int dimensionCycleButtonX;
    private int dimensionCycleButtonY;
    private int dimensionCycleButtonWidth;

    private int biomeCycleButtonX;
    private int biomeCycleButtonY;
    private int biomeCycleButtonWidth;

    /**
     * Arrow buttons are 20 by 20 and sit 2 pixels outside each edge of a cycle button.
     */
    private static final int ARROW_BUTTON_WIDTH = 20;
    private static final int ARROW_BUTTON_HEIGHT = 20;
    private static final int ARROW_BUTTON_SPACING = 2;


    /**
     * Only logs registry contents and sets the starting selection; widgets are built later in
     * m_7856_, which also checks that selectedDimension really exists.
     */
    public CustomSpawnSelectionScreen(Screen parent, RegistryAccess access) {
        super(Component.m_237113_("Spawn Configuration"));
        this.parentScreen = parent;
        this.registryAccess = access;

        // The three branches only log: a null access, the EMPTY instance, or a live one whose
        // dimension and biome registries are probed and listed.
        if (this.registryAccess == null) {
            LOGGER.error("CustomSpawnSelectionScreen CONSTRUCTOR: Received NULL RegistryAccess!");
        } else if (this.registryAccess == RegistryAccess.f_243945_) {
            LOGGER.warn("CustomSpawnSelectionScreen CONSTRUCTOR: Received RegistryAccess.EMPTY. Lists will be incomplete.");
        } else {
            LOGGER.info("CustomSpawnSelectionScreen CONSTRUCTOR: Received RegistryAccess instance (hashCode: {}). Checking for LEVEL_STEM and BIOME immediately...", System.identityHashCode(this.registryAccess));
            Optional<Registry<LevelStem>> levelStemOpt = this.registryAccess.m_6632_(Registries.f_256862_);
            if (levelStemOpt.isPresent()) {
                Registry<LevelStem> levelStemRegistry = levelStemOpt.get();
                LOGGER.info("CustomSpawnSelectionScreen CONSTRUCTOR: LEVEL_STEM registry IS PRESENT. Key count: {}. Keys: {}", levelStemRegistry.m_6566_().size(), levelStemRegistry.m_6566_().stream().map(ResourceLocation::toString).collect(Collectors.joining(", ")));
            } else {
                LOGGER.warn("CustomSpawnSelectionScreen CONSTRUCTOR: LEVEL_STEM registry IS NOT PRESENT in the received RegistryAccess.");
            }
            Optional<Registry<Biome>> biomeOpt = this.registryAccess.m_6632_(Registries.f_256952_);
            if (biomeOpt.isPresent()) {
                Registry<Biome> biomeRegistry = biomeOpt.get();
                LOGGER.info("CustomSpawnSelectionScreen CONSTRUCTOR: BIOME registry IS PRESENT. Key count: {}. First few keys: {}", biomeRegistry.m_6566_().size(), biomeRegistry.m_6566_().stream().limit(5).map(ResourceLocation::toString).collect(Collectors.joining(", ")));
            } else {
                LOGGER.warn("CustomSpawnSelectionScreen CONSTRUCTOR: BIOME registry IS NOT PRESENT in the received RegistryAccess.");
            }
        }

        // Saved choices are used only with a usable registry access; otherwise both fall back to
        // the defaults, so a stale saved selection is not carried into a screen without data.
        if (this.registryAccess != null && this.registryAccess != RegistryAccess.f_243945_) {
            this.selectedDimension = ClientSpawnConfigData.selectedDimension != null ? ClientSpawnConfigData.selectedDimension : DEFAULT_DIMENSION_RL;
            this.selectedBiome = ClientSpawnConfigData.selectedBiome != null ? ClientSpawnConfigData.selectedBiome : DEFAULT_BIOME_RL;
        } else {
            LOGGER.warn("CustomSpawnSelectionScreen CONSTRUCTOR: RegistryAccess is null or empty after checks. Defaulting selectedDimension and selectedBiome.");
            this.selectedDimension = DEFAULT_DIMENSION_RL;
            this.selectedBiome = DEFAULT_BIOME_RL;
        }
    }

    /**
     * Builds the whole widget layout and may run again on the same instance, which is why
     * recreateBiomeCycleButton removes old biome widgets before adding new ones.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Must come before recreateBiomeCycleButton, because getFilteredBiomeKeys returns an empty
        // list while the cache is null.
        this.allBiomeKeysCache = this.fetchAllBiomeKeys();
        LOGGER.debug("INIT - allBiomeKeysCache populated with {} biomes.", this.allBiomeKeysCache.size());


        // Layout example for width 400: centerX is 200, each cycle button spans x 125 to 275, the
        // left arrow starts at 103 and the right arrow at 277; the dimension row is at y 60 and
        // the biome row 40 lower at y 100.
        int centerX = this.f_96543_ / 2;
        final int mainCycleButtonWidth = 150;
        final int buttonYOffset = 40;
        int currentY = 60;

        // getDimensionKeys already has its own fallback, so the empty check here is a second guard
        // that keeps the list non-empty for get(0) and for the cycle button.
        List<ResourceLocation> tempDimensionKeys = getDimensionKeys();
        if (tempDimensionKeys.isEmpty()){
            tempDimensionKeys = List.of(DEFAULT_DIMENSION_RL);
        }
        // A saved dimension missing from the current registry is replaced by the first sorted key,
        // so indexOf in cycleDimension normally finds it.
        if (!tempDimensionKeys.contains(selectedDimension)) {
            selectedDimension = tempDimensionKeys.get(0);
        }
        // Effectively final copy so both arrow lambdas can capture the same list; the dimension
        // list is never rebuilt after this point.
        List<ResourceLocation> finalDimensionKeys = tempDimensionKeys;

        this.dimensionCycleButtonX = centerX - mainCycleButtonWidth / 2;
        this.dimensionCycleButtonY = currentY;
        this.dimensionCycleButtonWidth = mainCycleButtonWidth;

        // The left arrow steps backward and the right arrow forward; both work on
        // selectedDimension and only afterwards push the new value into the cycle button.
        this.dimensionPrevButton = Button.m_253074_(Component.m_237113_("<"), button -> cycleDimension(false, finalDimensionKeys))
                .m_252987_(this.dimensionCycleButtonX - ARROW_BUTTON_WIDTH - ARROW_BUTTON_SPACING, this.dimensionCycleButtonY, ARROW_BUTTON_WIDTH, ARROW_BUTTON_HEIGHT)
                .m_253136_();
        this.dimensionCycleButton = CycleButton.<ResourceLocation>m_168894_(loc -> getDisplayNameForKey(loc, Registries.f_256862_))
                .m_232502_(finalDimensionKeys)
                .m_168948_(selectedDimension)
                .m_168929_()
                .m_168936_(this.dimensionCycleButtonX, this.dimensionCycleButtonY, this.dimensionCycleButtonWidth, ARROW_BUTTON_HEIGHT, Component.m_237119_(),
                        (button, newDimValue) -> {});
        this.dimensionNextButton = Button.m_253074_(Component.m_237113_(">"), button -> cycleDimension(true, finalDimensionKeys))
                .m_252987_(this.dimensionCycleButtonX + this.dimensionCycleButtonWidth + ARROW_BUTTON_SPACING, this.dimensionCycleButtonY, ARROW_BUTTON_WIDTH, ARROW_BUTTON_HEIGHT)
                .m_253136_();

        m_142416_(this.dimensionPrevButton);
        m_142416_(this.dimensionCycleButton);
        m_142416_(this.dimensionNextButton);

        // With at most one dimension, cycling would land on the same key, so both arrows get
        // f_93623_ set to false.
        if (finalDimensionKeys.size() <= 1) {
            this.dimensionPrevButton.f_93623_ = false;
            this.dimensionNextButton.f_93623_ = false;
        }

        // The biome row sits buttonYOffset (40) pixels below the dimension row.
        currentY += buttonYOffset;
        this.biomeCycleButtonX = centerX - mainCycleButtonWidth / 2;
        this.biomeCycleButtonY = currentY;
        this.biomeCycleButtonWidth = mainCycleButtonWidth;

        // Builds the first biome row for the dimension chosen above, correcting selectedBiome if
        // it is not valid there.
        recreateBiomeCycleButton();

        // Confirm is 200 wide, centred, 40 pixels above the bottom edge.
        m_142416_(Button.m_253074_(Component.m_237113_("Confirm"), button -> saveAndClose())
                .m_252987_(centerX - 100, this.f_96544_ - 40, 200, 20)
                .m_253136_());
    }

    /**
     * Moves the dimension index with wrap-around, then reconciles the biome and rebuilds the biome
     * row for the new dimension.
     */
    private void cycleDimension(boolean forward, List<ResourceLocation> keys) {
        if (keys.isEmpty()) return;
        int currentIndex = keys.indexOf(selectedDimension);
        // An unknown current dimension is treated as index 0, so the first step moves from the
        // first key rather than doing nothing.
        if (currentIndex == -1) currentIndex = 0;

        if (forward) {
            currentIndex = (currentIndex + 1) % keys.size();
        } else {
            // Adding keys.size() keeps the left operand non-negative: with 3 keys, stepping back
            // from index 0 gives (0 - 1 + 3) % 3 = 2, the last key.
            currentIndex = (currentIndex - 1 + keys.size()) % keys.size();
        }
        selectedDimension = keys.get(currentIndex);
        this.dimensionCycleButton.m_168892_(selectedDimension);

        // Keeps the current biome when it is still valid in the new dimension, otherwise takes the
        // first filtered one; recreateBiomeCycleButton repeats this check and also handles the
        // empty case.
        List<ResourceLocation> newFilteredBiomes = getFilteredBiomeKeys(selectedDimension);
        if (newFilteredBiomes.isEmpty()) {
            this.selectedBiome = null;
        } else if (this.selectedBiome == null || !newFilteredBiomes.contains(this.selectedBiome)) {
            this.selectedBiome = newFilteredBiomes.get(0);
        }

        // The selection is handed to ClientSpawnConfigData on each change, before the biome
        // widgets are replaced.
        ClientSpawnConfigData.setSelection(this.selectedDimension, this.selectedBiome);
        recreateBiomeCycleButton();
    }

    /**
     * Steps through the biome list captured when the current biome row was built, which always
     * belongs to the dimension that was selected at that time.
     */
    private void cycleBiome(boolean forward, List<ResourceLocation> keys) {
        // With no biomes the row is disabled, labelled "No Biomes Available" and the null choice
        // is passed on, then the method stops.
        if (keys.isEmpty()) {
            this.selectedBiome = null;
            if (biomeCycleButton != null) {
                biomeCycleButton.m_168892_(null);
                biomeCycleButton.m_93666_(Component.m_237113_("No Biomes Available"));
                biomeCycleButton.f_93623_ = false;
            }
            if (biomePrevButton != null) biomePrevButton.f_93623_ = false;
            if (biomeNextButton != null) biomeNextButton.f_93623_ = false;
            ClientSpawnConfigData.setSelection(this.selectedDimension, null);
            return;
        }

        // Arrows stay usable only if there is more than one biome to move between.
        if (biomePrevButton != null) biomePrevButton.f_93623_ = keys.size() > 1;
        if (biomeNextButton != null) biomeNextButton.f_93623_ = keys.size() > 1;
        if (biomeCycleButton != null) biomeCycleButton.f_93623_ = true;

        // When selectedBiome is null or missing from the list, the first key is chosen without
        // stepping; otherwise the index moves one step with the same wrap-around as
        // cycleDimension.
        int currentIndex = -1;
        if (this.selectedBiome != null) {
            currentIndex = keys.indexOf(this.selectedBiome);
        }

        if (currentIndex == -1) {
            currentIndex = 0;
        } else {
            if (forward) {
                currentIndex = (currentIndex + 1) % keys.size();
            } else {
                currentIndex = (currentIndex - 1 + keys.size()) % keys.size();
            }
        }

        this.selectedBiome = keys.get(currentIndex);
        if (biomeCycleButton != null) {
            biomeCycleButton.m_168892_(this.selectedBiome);
        }

        ClientSpawnConfigData.setSelection(this.selectedDimension, this.selectedBiome);
    }

    /**
     * Replaces all three biome widgets because the arrow lambdas capture a fixed list; a dimension
     * change therefore needs new arrows bound to the new filtered list.
     */
    private void recreateBiomeCycleButton() {
        // Without f_96541_ nothing is rebuilt and the old biome widgets and selection remain
        // untouched.
        if (this.f_96541_ == null) return;

        // The previous widgets are handed to m_169411_ first so each rebuild leaves exactly one
        // biome row in place.
        if (this.biomePrevButton != null) m_169411_(this.biomePrevButton);
        if (this.biomeCycleButton != null) m_169411_(this.biomeCycleButton);
        if (this.biomeNextButton != null) m_169411_(this.biomeNextButton);


        // From here selectedBiome is reconciled with the new list before any widget reads it.
        List<ResourceLocation> filteredBiomes = getFilteredBiomeKeys(this.selectedDimension);

        // Empty filter result: searches the cache again, preferring DEFAULT_BIOME_RL if it passes
        // the check, otherwise the first cached biome that passes, otherwise null.
        if (filteredBiomes.isEmpty()) {
            ResourceLocation potentialFallback = null;
            if (this.allBiomeKeysCache != null && !this.allBiomeKeysCache.isEmpty()) {
                if (this.allBiomeKeysCache.contains(DEFAULT_BIOME_RL) && isBiomeValidForDimension(DEFAULT_BIOME_RL, this.selectedDimension)) {
                    potentialFallback = DEFAULT_BIOME_RL;
                } else {
                    potentialFallback = this.allBiomeKeysCache.stream()
                            .filter(b -> isBiomeValidForDimension(b, this.selectedDimension))
                            .findFirst()
                            .orElse(null);
                }
            }
            this.selectedBiome = potentialFallback;
            if(this.selectedBiome != null) {
                filteredBiomes = List.of(this.selectedBiome);
            }
        } else if (this.selectedBiome == null || !filteredBiomes.contains(this.selectedBiome)) {
            this.selectedBiome = filteredBiomes.get(0);
        }

        // A mutable copy is made so the fallback biome can be added; the arrows and the cycle
        // button all capture this same list.
        List<ResourceLocation> finalFilteredBiomes = new ArrayList<>(filteredBiomes);
        if (finalFilteredBiomes.isEmpty()){
            if(this.selectedBiome != null) finalFilteredBiomes.add(this.selectedBiome);
        }


        // Arrow lambdas capture finalFilteredBiomes, so later clicks keep using this list until
        // the next rebuild.
        this.biomePrevButton = Button.m_253074_(Component.m_237113_("<"), button -> cycleBiome(false, finalFilteredBiomes))
                .m_252987_(this.biomeCycleButtonX - ARROW_BUTTON_WIDTH - ARROW_BUTTON_SPACING, this.biomeCycleButtonY, ARROW_BUTTON_WIDTH, ARROW_BUTTON_HEIGHT)
                .m_253136_();
        // The builder needs at least one value. With no biome, plains only fills that place; the
        // button is disabled below and shows "No Biomes Available".
        this.biomeCycleButton = CycleButton.<ResourceLocation>m_168894_(loc -> getDisplayNameForKey(loc, Registries.f_256952_))
                .m_232502_(finalFilteredBiomes.isEmpty() ? List.of(DEFAULT_BIOME_RL) : finalFilteredBiomes)
                .m_168948_(this.selectedBiome)
                .m_168929_()
                .m_168936_(this.biomeCycleButtonX, this.biomeCycleButtonY, this.biomeCycleButtonWidth, ARROW_BUTTON_HEIGHT, Component.m_237119_(),
                        (cycleButton, newBiomeValue) -> {});
        this.biomeNextButton = Button.m_253074_(Component.m_237113_(">"), button -> cycleBiome(true, finalFilteredBiomes))
                .m_252987_(this.biomeCycleButtonX + this.biomeCycleButtonWidth + ARROW_BUTTON_SPACING, this.biomeCycleButtonY, ARROW_BUTTON_WIDTH, ARROW_BUTTON_HEIGHT)
                .m_253136_();

        // The first operand adds nothing, since size() > 1 already implies a non-empty list;
        // arrows are enabled only with two or more biomes.
        boolean biomeButtonsActive = !finalFilteredBiomes.isEmpty() && finalFilteredBiomes.size() > 1;
        this.biomePrevButton.f_93623_ = biomeButtonsActive;
        this.biomeNextButton.f_93623_ = biomeButtonsActive;
        // With no selection the row is disabled and relabelled, overriding the arrow state set
        // just above.
        if (this.selectedBiome != null && !finalFilteredBiomes.isEmpty()) {
            this.biomeCycleButton.f_93623_ = true;
        } else {
            this.biomeCycleButton.m_93666_(Component.m_237113_("No Biomes Available"));
            this.biomeCycleButton.f_93623_ = false;
            this.biomePrevButton.f_93623_ = false;
            this.biomeNextButton.f_93623_ = false;
        }

        m_142416_(this.biomePrevButton);
        m_142416_(this.biomeCycleButton);
        m_142416_(this.biomeNextButton);
    }


    /**
     * Decides whether a biome may be offered for a dimension: null input, an unknown biome, an
     * ocean-path biome and the_void are rejected first, then a dimension-specific rule is applied.
     */
    private boolean isBiomeValidForDimension(ResourceLocation biomeLoc, ResourceLocation dimensionKey) {
        LOGGER.trace("isBiomeValidForDimension: Checking biome '{}' for dimension '{}'", biomeLoc, dimensionKey);
        if (biomeLoc == null || dimensionKey == null) {
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}': Result: false (null biomeLoc or dimensionKey)", biomeLoc, dimensionKey);
            return false;
        }

        // A missing biome registry lets every biome pass; together with the plains-only fallback
        // in fetchAllBiomeKeys this yields just plains for every dimension.
        Optional<Registry<Biome>> biomeRegistryOpt = this.registryAccess.m_6632_(Registries.f_256952_);
        if (biomeRegistryOpt.isEmpty()) {
            LOGGER.warn("isBiomeValidForDimension: Eval for biome '{}', dim '{}': Biome registry not found. Allowing as fallback. Result: true", biomeLoc, dimensionKey);
            return true;
        }
        Registry<Biome> biomeRegistry = biomeRegistryOpt.get();
        ResourceKey<Biome> biomeResourceKey = ResourceKey.m_135785_(Registries.f_256952_, biomeLoc);
        Optional<Holder.Reference<Biome>> biomeHolderOpt = biomeRegistry.m_203636_(biomeResourceKey);

        if (biomeHolderOpt.isEmpty()) {
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}': Biome not found in registry. Result: false", biomeLoc, dimensionKey);
            return false;
        }
        Holder<Biome> biomeHolder = biomeHolderOpt.get();

        // Name-based filter applied before any tag test, so an ocean-path biome is rejected even
        // if it carries the dimension's tag.
        if (isOceanBiome(biomeLoc)) {
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}': Filtered by isOceanBiome. Result: false", biomeLoc, dimensionKey);
            return false;
        }
        if (biomeLoc.equals(THE_VOID_BIOME_RL)) {
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}': Filtered by THE_VOID_BIOME_RL. Result: false", biomeLoc, dimensionKey);
            return false;
        }

        // The three built-in dimension keys are matched by exact key, and each accepts a biome
        // only if its holder carries the matching tag through m_203656_.
        if (dimensionKey.equals(Level.f_46428_.m_135782_())) { // Overworld
            boolean isValid = biomeHolder.m_203656_(BiomeTags.f_215817_); // IS_OVERWORLD
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}' (OVERWORLD): biomeHolder.is(BiomeTags.IS_OVERWORLD) = {}. Result: {}", biomeLoc, dimensionKey, isValid, isValid);
            return isValid;
        } else if (dimensionKey.equals(Level.f_46429_.m_135782_())) { // Nether
            boolean isValid = biomeHolder.m_203656_(BiomeTags.f_207612_); // IS_NETHER
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}' (NETHER): biomeHolder.is(BiomeTags.IS_NETHER) = {}. Result: {}", biomeLoc, dimensionKey, isValid, isValid);
            return isValid;
        } else if (dimensionKey.equals(Level.f_46430_.m_135782_())) { // End
            boolean isValid = biomeHolder.m_203656_(BiomeTags.f_215818_); // IS_END
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}', dim '{}' (END): biomeHolder.is(BiomeTags.IS_END) = {}. Result: {}", biomeLoc, dimensionKey, isValid, isValid);
            return isValid;
        } else { // Other Dimensions
            // Other dimensions are judged only by namespace or tags, never by where the biome
            // actually generates.
            String dimensionNamespace = dimensionKey.m_135827_();
            String biomeNamespace = biomeLoc.m_135827_();
            LOGGER.trace("isBiomeValidForDimension: Eval for biome '{}' (ns: {}), dim '{}' (ns: {}): Non-vanilla dimension path.", biomeLoc, biomeNamespace, dimensionKey, dimensionNamespace);

            // Dimensions in the twilightforest namespace accept only biomes from that same
            // namespace.
            if (dimensionNamespace.equals("twilightforest")) {
                boolean isTwilightBiome = biomeNamespace.equals("twilightforest");
                LOGGER.trace("isBiomeValidForDimension: Dim is twilightforest. Biome ns is '{}'. Result: {}", biomeNamespace, isTwilightBiome);
                return isTwilightBiome;
            } else if (!dimensionNamespace.equals("minecraft")) { // Modded, non-TF dimension
                boolean namespaceMatch = dimensionNamespace.equals(biomeNamespace);
                LOGGER.trace("isBiomeValidForDimension: Modded dim '{}'. Biome '{}'. Strict namespace match required. Result: {}", dimensionKey, biomeLoc, namespaceMatch);
                return namespaceMatch;
            } else { // Other Vanilla-like dimension (e.g., a custom dimension added by a non-TF mod that IS in the "minecraft" namespace)
                // A further minecraft-namespace dimension accepts only biomes that carry none of
                // the three tags tested in the branches above.
                boolean isVanillaTagged = biomeHolder.m_203656_(BiomeTags.f_215817_) ||
                        biomeHolder.m_203656_(BiomeTags.f_207612_) ||
                        biomeHolder.m_203656_(BiomeTags.f_215818_);
                LOGGER.trace("isBiomeValidForDimension: Custom MC dim '{}'. Biome '{}'. IsVanillaTagged: {}. Result: {}", dimensionKey, biomeLoc, isVanillaTagged, !isVanillaTagged);
                return !isVanillaTagged;
            }
        }
    }


    /**
     * Matches on the lowercased path alone, ignoring the namespace: "warm_ocean" is rejected,
     * while "deep_frozen_ocean" passes because its path contains "frozen_ocean".
     */
    private boolean isOceanBiome(ResourceLocation biomeLoc) {
        if (biomeLoc == null) return false;
        String path = biomeLoc.m_135815_().toLowerCase();
        // Exclude Frozen Ocean from general filtering
        return path.contains("ocean") && !path.contains("frozen_ocean");
    }

    /**
     * Dimension keys come from the DimensionType registry, not the LEVEL_STEM registry probed in
     * the constructor; the overworld_caves key and the waiting dimension's key are dropped and the
     * rest sorted by full string.
     */
    private List<ResourceLocation> getDimensionKeys() {
        List<ResourceLocation> dimensions = new ArrayList<>();
        // Keys that are never offered for selection; all other dimension-type keys pass through.
        final ResourceLocation overworldCavesDimRL = ResourceLocation.parse("minecraft:overworld_caves");
        final ResourceLocation waitingDimensionRL = WaitingDimension.WAITING_DIMENSION_RL;

        LOGGER.debug("getDimensionKeys: Attempting to fetch dimension keys using DIMENSION_TYPE. Filtering out: {} and {}", overworldCavesDimRL, waitingDimensionRL);

        if (this.registryAccess == null) {
            LOGGER.error("getDimensionKeys: this.registryAccess is NULL before attempting to get DIMENSION_TYPE registry!");
        } else if (this.registryAccess == RegistryAccess.f_243945_) {
            LOGGER.warn("getDimensionKeys: this.registryAccess is RegistryAccess.EMPTY before attempting to get DIMENSION_TYPE registry!");
        } else {
            LOGGER.debug("getDimensionKeys: Using RegistryAccess instance (hashCode: {}) to fetch DIMENSION_TYPE registry.", System.identityHashCode(this.registryAccess));
            LOGGER.debug("getDimensionKeys: Available registry keys in this.registryAccess (hashCode: {}):", System.identityHashCode(this.registryAccess));
            this.registryAccess.m_206193_().forEach(entry -> LOGGER.debug("  - Key: {}, Value Class: {}", entry.f_206233_().m_135782_(), entry.f_206234_().getClass().getName()));
        }

        // Any exception during the lookup is logged and leaves the list empty, which triggers the
        // fallback below.
        try {
            Optional<Registry<DimensionType>> dimensionTypeRegistryOpt = this.registryAccess.m_6632_(Registries.f_256787_);
            if (dimensionTypeRegistryOpt.isPresent()) {
                Registry<DimensionType> dimensionTypeRegistry = dimensionTypeRegistryOpt.get();

                List<ResourceLocation> allKeys = new ArrayList<>(dimensionTypeRegistry.m_6566_());
                LOGGER.debug("getDimensionKeys: All keys from DIMENSION_TYPE registry (count: {}): {}",
                        allKeys.size(),
                        allKeys.stream().map(ResourceLocation::toString).collect(Collectors.joining(", ")));

                // Sorting by full string groups keys by namespace first, so "minecraft:overworld"
                // comes before "twilightforest:twilight_forest_type".
                dimensionTypeRegistry.m_6566_().stream()
                        .filter(rl -> {
                            boolean passOverworldCaves = !rl.equals(overworldCavesDimRL);
                            if (!passOverworldCaves) LOGGER.trace("getDimensionKeys: Filtering out {} (overworld_caves)", rl);
                            return passOverworldCaves;
                        })
                        .filter(rl -> {
                            boolean passWaitingDimension = !rl.equals(waitingDimensionRL);
                            if (!passWaitingDimension) LOGGER.trace("getDimensionKeys: Filtering out {} (waiting_dimension)", rl);
                            return passWaitingDimension;
                        })
                        .sorted(Comparator.comparing(ResourceLocation::toString))
                        .forEach(rl -> {
                            dimensions.add(rl);
                            LOGGER.debug("getDimensionKeys: Added dimension to list: {}", rl);
                        });
            } else {
                LOGGER.warn("getDimensionKeys: DimensionType registry (Registries.DIMENSION_TYPE) not present in registryAccess.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get dimension keys from DIMENSION_TYPE registry: {}", e.getMessage(), e);
        }

        // The fallback offers the three built-in dimensions, sorted the same way as registry keys.
        if (dimensions.isEmpty()) {
            LOGGER.warn("Dimension key list is empty after trying DIMENSION_TYPE registry. Using fallbacks: {}, {}, {}",
                    Level.f_46428_.m_135782_(), Level.f_46429_.m_135782_(), Level.f_46430_.m_135782_());
            dimensions.add(Level.f_46428_.m_135782_());
            dimensions.add(Level.f_46429_.m_135782_());
            dimensions.add(Level.f_46430_.m_135782_());
            dimensions.sort(Comparator.comparing(ResourceLocation::toString));
        }
        LOGGER.debug("getDimensionKeys: Final list of dimensions (size {}): {}", dimensions.size(), dimensions.stream().map(ResourceLocation::toString).collect(Collectors.joining(", ")));
        // distinct() removes duplicates while keeping the sorted order.
        return dimensions.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Reads every biome key once, sorted by full string; an absent registry or a failed lookup
     * leaves only DEFAULT_BIOME_RL, so the result is never empty.
     */
    private List<ResourceLocation> fetchAllBiomeKeys() {
        List<ResourceLocation> biomes = new ArrayList<>();
        // A lookup failure of any kind is caught here, logged, and falls through to the plains
        // fallback.
        try {
            Optional<Registry<Biome>> biomeRegistryOpt = this.registryAccess.m_6632_(Registries.f_256952_);
            if (biomeRegistryOpt.isPresent()) {
                Registry<Biome> biomeRegistry = biomeRegistryOpt.get();
                biomes.addAll(
                        biomeRegistry.m_6566_().stream()
                                .sorted(Comparator.comparing(ResourceLocation::toString))
                                .collect(Collectors.toList())
                );
            } else {
                LOGGER.warn("fetchAllBiomeKeys: Biome registry (Registries.BIOME) not present in registryAccess.");
            }
        } catch (Exception e) {
            LOGGER.error("fetchAllBiomeKeys: Failed to fetch all biome keys from BIOME registry: {}", e.getMessage(), e);
        }
        if (biomes.isEmpty()) {
            LOGGER.warn("fetchAllBiomeKeys: Biome key list is empty after attempting to populate from BIOME registry. Using fallback: {}.", DEFAULT_BIOME_RL);
            biomes.add(DEFAULT_BIOME_RL);
        }
        LOGGER.debug("fetchAllBiomeKeys: Populated with {} biome keys. First few: {}", biomes.size(), biomes.stream().limit(5).map(ResourceLocation::toString).collect(Collectors.joining(", ")));
        // distinct() keeps the first occurrence, so the sort order is preserved.
        return biomes.stream().distinct().collect(Collectors.toList());
    }


    /**
     * Returns a new list on each call; a null dimension or an empty cache gives an empty list
     * rather than null.
     */
    private List<ResourceLocation> getFilteredBiomeKeys(ResourceLocation dimensionKey) {
        if (dimensionKey == null) return new ArrayList<>();
        if (allBiomeKeysCache == null || allBiomeKeysCache.isEmpty()){
            return new ArrayList<>();
        }

        // Sorted by lowercased path only, ignoring namespace: "mymod:aspen" precedes
        // "minecraft:badlands". Equal paths keep cache order because stream sorting is stable.
        return allBiomeKeysCache.stream()
                .filter(biomeLoc -> isBiomeValidForDimension(biomeLoc, dimensionKey))
                .sorted(Comparator.comparing(rl -> rl.m_135815_().toLowerCase()))
                .collect(Collectors.toList());
    }


    private Component formatResourceLocationName(ResourceLocation location) {
        String path = location.m_135815_();
        String formattedPath = Stream.of(path.split("_|/"))
                .map(word -> word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
        return Component.m_237113_(formattedPath);
    }

    /**
     * Builds the label for a dimension or biome key: null gives "None Selected", one
     * twilightforest key gets a fixed name, and any other key is title-cased from its path.
     */
    private Component getDisplayNameForKey(ResourceLocation location, ResourceKey<? extends Registry<?>> registryKeyType) {
        if (location == null) return Component.m_237113_("None Selected");

        String path = location.m_135815_();
        String namespace = location.m_135827_();

        // Applies to both registry types listed here, so the dimension button, which passes
        // f_256862_, shows "Twilight Forest" for the twilightforest key of that path.
        if ((registryKeyType.equals(Registries.f_256787_) || registryKeyType.equals(Registries.f_256862_)) && namespace.equals("twilightforest") && path.equals("twilight_forest_type")) {
            return Component.m_237113_("Twilight Forest");
        }

        // Splits the path on "_" or "/" and upper-cases the first letter of each piece:
        // "dark_forest" becomes "Dark Forest" and "caves/lush" becomes "Caves Lush".
        String formattedPath = Stream.of(path.split("_|/"))
                .map(word -> word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));

        // Biomes from a namespace that is neither minecraft nor the selected dimension's get a
        // namespace prefix split also on "-": biome "some-mod:red_sand" in "minecraft:overworld"
        // shows "Some Mod: Red Sand".
        String prefix = "";
        if (registryKeyType.equals(Registries.f_256952_) && this.selectedDimension != null) {
            String selectedDimensionNamespace = this.selectedDimension.m_135827_();
            if (!namespace.equals(selectedDimensionNamespace) && !namespace.equals("minecraft")) {
                String formattedBiomeNamespace = Stream.of(namespace.split("_|/|-"))
                        .map(word -> word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1))
                        .collect(Collectors.joining(" "));
                prefix = formattedBiomeNamespace + ": ";
            }
        }
        return Component.m_237113_(prefix + formattedPath);
    }


    /**
     * Passes the current selection as it stands, so a null selectedBiome is passed on unchanged.
     */
    private void saveAndClose() {
        SaveCloseHelper.saveAndClose(this.f_96541_, this.selectedDimension, this.selectedBiome, this.parentScreen);
    }

    /**
     * Draws the title at y 20 and each row label 15 pixels above its cycle button, all centred,
     * before calling super; the grey explanation line is drawn afterwards, 60 pixels above the
     * bottom edge.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Dimension"), this.dimensionCycleButtonX + this.dimensionCycleButtonWidth / 2, this.dimensionCycleButtonY - 15, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("Biome"), this.biomeCycleButtonX + this.biomeCycleButtonWidth / 2, this.biomeCycleButtonY - 15, 0xFFFFFF);
        // The explanation text is drawn after super, so it is painted over anything drawn by super
        // at the same place.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        String explanationText = "Select the biome you wish to set to worldspawn.";
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_(explanationText), this.f_96543_ / 2, this.f_96544_ - 60, 0xCCCCCC);
    }

    /**
     * Returns true without any condition.
     */
    @Override
    public boolean m_7043_() {
        return true;
    }
}

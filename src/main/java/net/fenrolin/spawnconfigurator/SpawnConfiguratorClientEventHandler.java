/*
 * Adds a "Spawn Configurator" button to the world-creation screen and prepares the client-side
 * spawn choice for a new world. Each time that screen initialises with no new-world choice
 * pending, the selection goes back to Overworld/Plains and the compat cache and detection state
 * are dropped. Clicking the button reads the registry access the screen holds at that moment, logs
 * which registries it carries, and opens the custom selection screen with the create-world screen
 * as its parent. The handler is an instance method, so an instance of this class must be
 * registered on the event bus for it to run.
 */
package net.fenrolin.spawnconfigurator;

import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;
import net.fenrolin.spawnconfigurator.client.gui.CustomSpawnSelectionScreen;

import org.slf4j.Logger;

/**
 * Client-side event handler for world creation and custom GUIs.
 */
public class SpawnConfiguratorClientEventHandler {

    private static final Logger HANDLER_LOGGER = LogUtils.getLogger();
    // Default spawn selection applied when a new world is being created
    private static final ResourceLocation DEFAULT_DIMENSION_RL = ResourceLocation.parse("minecraft:overworld");
    private static final ResourceLocation DEFAULT_BIOME_RL = ResourceLocation.parse("minecraft:plains");

    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init event) {
        Screen screen = event.getScreen();

        // Every other screen passes through untouched; the pattern binding gives the click handler
        // below a typed reference to capture.
        if (screen instanceof CreateWorldScreen createWorldScreen) {
            HANDLER_LOGGER.info("SpawnConfigurator ClientEventHandler: CreateWorldScreen Init. Adding button.");

            // Reset spawn configuration for new world
            // This runs each time this screen initialises while no confirmed new-world choice is
            // pending (Confirm returns here with the flag set, and that choice is kept). The
            // selection is reset before the defaults are set, and the compat cache is cleared, so
            // no earlier selection or detection result carries into the world being created.
            if (!ClientSpawnConfigData.isNewWorldCreation()) {
                HANDLER_LOGGER.info("Resetting spawn selection to defaults (Overworld/Plains) for new world creation");
                ClientSpawnConfigData.resetSelection();
                ClientSpawnConfigData.setSelection(DEFAULT_DIMENSION_RL, DEFAULT_BIOME_RL);

                // Also clear SoulDisplacerCompat cache
                SoulDisplacerCompat.clearLocalCacheAndState();
                HANDLER_LOGGER.info("Cleared SoulDisplacerCompat cache for new world.");
            }

            // The registry access is read inside this lambda, at click time, so it reflects the
            // screen's state when the button is pressed rather than when the screen was
            // initialised.
            Button configureSpawnButton = Button.m_253074_(Component.m_237113_("Spawn Configurator"), button -> {
                if (Minecraft.m_91087_() != null) {
                    HANDLER_LOGGER.info("Using createWorldScreen.getUiState().getSettings().worldgenLoadContext() for CustomSpawnSelectionScreen");
                    // Pass the current screen's RegistryAccess.Frozen (worldgenLoadContext)
                    RegistryAccess.Frozen currentScreenRegistryAccess = createWorldScreen.m_267748_().m_267573_().m_246480_();

                    // These checks only decide which diagnostics are logged; the custom screen
                    // below is opened either way, with whatever access was read, null included.
                    if (currentScreenRegistryAccess != null && currentScreenRegistryAccess != RegistryAccess.f_243945_) {
                        HANDLER_LOGGER.info("SpawnConfiguratorClientEventHandler: Inspecting contents of RegistryAccess (hashCode: {}):", System.identityHashCode(currentScreenRegistryAccess));
                        // Logs every registry key in the access with the class of its value, so
                        // the log shows exactly what the selection screen is handed.
                        currentScreenRegistryAccess.m_206193_().forEach(entry -> {
                            HANDLER_LOGGER.info("  - Available Registry Key: {}, Value Class: {}", entry.f_206233_().m_135782_(), entry.f_206234_().getClass().getName());
                        });

                        // Typed lookups for the LevelStem and Biome registries; an empty Optional
                        // leads only to a warning, not to an abort.
                        Optional<Registry<LevelStem>> levelStemCheck = currentScreenRegistryAccess.m_6632_(Registries.f_256862_);
                        if (levelStemCheck.isPresent()) {
                            // Logs the key count and a comma-joined key list; three keys, for
                            // example, log as "minecraft:overworld, minecraft:the_nether,
                            // minecraft:the_end".
                            HANDLER_LOGGER.info("SpawnConfiguratorClientEventHandler: LEVEL_STEM registry IS PRESENT in the chosen RegistryAccess. Key count: {}. Keys: {}", 
                                levelStemCheck.get().m_6566_().size(), // m_6566_ is keySet()
                                levelStemCheck.get().m_6566_().stream()
                                    .map(ResourceLocation::toString)
                                    .collect(Collectors.joining(", ")));
                        } else {
                            HANDLER_LOGGER.warn("SpawnConfiguratorClientEventHandler: LEVEL_STEM registry IS NOT PRESENT in the chosen RegistryAccess.");
                        }

                        Optional<Registry<Biome>> biomeCheck = currentScreenRegistryAccess.m_6632_(Registries.f_256952_);
                        if (biomeCheck.isPresent()) {
                            HANDLER_LOGGER.info("SpawnConfiguratorClientEventHandler: BIOME registry IS PRESENT in the chosen RegistryAccess. Key count: {}",
                                biomeCheck.get().m_6566_().size());
                        } else {
                            HANDLER_LOGGER.warn("SpawnConfiguratorClientEventHandler: BIOME registry IS NOT PRESENT in the chosen RegistryAccess.");
                        }
                    } else {
                        HANDLER_LOGGER.error("SpawnConfiguratorClientEventHandler: The chosen RegistryAccess is NULL or EMPTY before passing to screen!");
                    }

                    // The create-world screen is passed in so the custom screen keeps a reference
                    // to it; the client then switches its current screen to the new one.
                    CustomSpawnSelectionScreen customScreen = new CustomSpawnSelectionScreen(createWorldScreen, currentScreenRegistryAccess);
                    Minecraft.m_91087_().m_91152_(customScreen);
                } else {
                    HANDLER_LOGGER.error("Minecraft instance null when trying to open CustomSpawnSelectionScreen.");
                }
            }).m_252987_(createWorldScreen.f_96543_ / 2 - 75, createWorldScreen.f_96544_ / 4 + 120 - 10, 150, 20)
              .m_253136_();
            // The builder places the button at x = first screen field / 2 - 75 and y = second
            // field / 4 + 110, sized 150 by 20; with values 854 and 480 that gives x 352 and y
            // 230, and since 75 is half of 150 the button's middle sits at 427, half of 854.
            // addListener attaches the built button to the screen being initialised.
            event.addListener(configureSpawnButton);
        }
    }
}

/*
 * Builds a Forge common config spec with one boolean option and exposes it through two constants
 * that point to one spec object. It logs when Forge loads or reloads the config file. The spec and
 * value handle are set once in the static block, so they exist as soon as the class loads.
 */
package net.fenrolin.spawnconfigurator.config;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "spawnconfigurator", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModConfig {
  private static final Logger LOGGER = LogUtils.getLogger();

  private static final ForgeConfigSpec.Builder COMMON_BUILDER =
      new ForgeConfigSpec.Builder();

  // Define the config options
  public static final ForgeConfigSpec COMMON_CONFIG;
  public static final ForgeConfigSpec SPEC; // Alias of COMMON_CONFIG
  public static final ForgeConfigSpec.BooleanValue USE_WAITING_DIMENSION;

  // Static block to initialize config
  static {
    // The push here and the pop below must stay paired. The option is stored as
    // general.useWaitingDimension, and the section must be closed before build.
    COMMON_BUILDER.comment("Spawn Configurator Settings")
                  .push("general");

    USE_WAITING_DIMENSION = COMMON_BUILDER
      .comment("Use waiting dimension during biome search")
      .define("useWaitingDimension", true);

    COMMON_BUILDER.pop();
    
    // Build both the local reference and the SPEC alias
    COMMON_CONFIG = COMMON_BUILDER.build();
    // Both names hold the same spec, so registering either one covers both.
    SPEC = COMMON_CONFIG; // Set SPEC to the same object
  }

  @SubscribeEvent
  public static void onLoad(final ModConfigEvent.Loading event) {
    LOGGER.info("Loaded Spawn Configurator config file {}", event.getConfig().getFileName());
  }

  @SubscribeEvent
  public static void onReload(final ModConfigEvent.Reloading event) {
    LOGGER.info("Spawn Configurator config reloaded");
  }
}

// Stand-in for Forge's FMLJavaModLoadingContext: gives the mod being loaded its MOD event bus.
package net.minecraftforge.fml.javafmlmod;

import java.util.Objects;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    /** get */
    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** getModEventBus: the active mod's MOD bus */
    public IEventBus getModEventBus() {
        return ModLoader.modBus(Objects.requireNonNull(ModLoadingContext.get().activeModId(), "no active mod"));
    }
}

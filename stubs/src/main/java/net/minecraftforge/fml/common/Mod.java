// Stand-in for Forge's @Mod: marks a mod's entry class; EventBusSubscriber marks classes registered at load.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** value: the mod id */
    String value();

    /** EventBusSubscriber: the class's static @SubscribeEvent methods are registered on the bus when the mod loads */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** modid: the owning mod, empty for the mod whose files hold the class */
        String modid() default "";

        /** value: the sides to register on */
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        /** bus */
        Bus bus() default Bus.FORGE;

        /** Bus: FORGE is MinecraftForge.EVENT_BUS, MOD the mod's own bus */
        enum Bus { FORGE, MOD }
    }
}

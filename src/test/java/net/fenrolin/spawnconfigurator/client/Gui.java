package net.fenrolin.spawnconfigurator.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;

/** Presses and reads the client's current screen as a player would. */
final class Gui {
    static final Minecraft MC = Minecraft.m_91087_();
    /** The selection screen's rows, by their y. */
    static final int DIMENSION = 60, BIOME = 100;

    private Gui() {}

    /** The first widget showing this text. */
    static void press(String message) {
        MC.f_91080_.widgets(message).get(0).press();
    }

    /** Presses a row's "<" or ">" arrow. */
    static void press(String arrow, int row, int times) {
        for (int i = 0; i < times; i++) {
            arrow(arrow, row).press();
        }
    }

    static AbstractWidget arrow(String arrow, int row) {
        return MC.f_91080_.widgets(arrow).stream().filter(w -> w.y == row).findFirst().orElseThrow();
    }

    /** What a row's cycle button shows. */
    static String shown(int row) {
        return MC.f_91080_.widgets().stream().filter(w -> w instanceof CycleButton && w.y == row)
                .findFirst().orElseThrow().m_6035_().getString();
    }
}

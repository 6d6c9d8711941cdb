// Stand-in for Minecraft's GuiGraphics: records each text drawn with its position.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** A drawn text: its centre x, top y, left x (from the font) and colour. */
    public record Text(String text, int x, int y, int left, int color) {
    }

    private final List<Text> texts = new ArrayList<>();

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        texts.add(new Text(s, x, y, x - font.width(s) / 2, color));
    }

    /** Every text drawn, in drawing order. */
    public List<Text> texts() {
        return texts;
    }

    /** One line per drawn text: "(x,y) text". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        texts.forEach(t -> sb.append('(').append(t.x).append(',').append(t.y).append(") ").append(t.text).append('\n'));
        return sb.toString();
    }
}

// Stand-in for Minecraft's Font: the font text is drawn with (a fixed 6-pixel advance).
package net.minecraft.client.gui;

public class Font {
    /** The width of a text in pixels. */
    public int width(String text) {
        return text.length() * 6;
    }
}

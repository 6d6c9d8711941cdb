// Stand-in for Minecraft's chat Component: plain text.
package net.minecraft.network.chat;

public interface Component {
    /** getString: the plain text */
    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}

// Stand-in for Forge's ScreenEvent: events about a client screen.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    /** getScreen */
    public Screen getScreen() {
        return screen;
    }

    /** Init: posted around a screen's init; widgets added here land on the screen. */
    public static class Init extends ScreenEvent {
        public Init(Screen screen) {
            super(screen);
        }

        /** addListener: adds a widget to the screen */
        public void addListener(AbstractWidget widget) {
            getScreen().m_142416_(widget);
        }

        /** Pre: before the screen's own init (widgets added now are cleared by it). */
        public static class Pre extends Init {
            public Pre(Screen screen) {
                super(screen);
            }
        }

        /** Post: after the screen's own init. */
        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}

// Stand-in for Forge's EventBus GenericEvent: an event that carries a generic type for filtering.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    /** getGenericType */
    public Type getGenericType() {
        return type;
    }
}

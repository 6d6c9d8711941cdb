// Stand-in for Forge's EventBus IEventBus: registers listeners and posts events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** register: an object's @SubscribeEvent instance methods, or a Class's static ones; a second register of the same target is ignored */
    void register(Object target);

    /** addListener: a consumer whose event type is read from the lambda */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** addListener with a priority */
    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** addGenericListener: a consumer of a GenericEvent filtered by its generic type */
    <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer);

    /** unregister */
    void unregister(Object target);

    /** post: delivers to every listener of the event's class and superclasses; true when canceled */
    boolean post(Event event);
}

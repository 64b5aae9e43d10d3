/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/** Hands each posted event to the listeners of its type. */
public class IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    /** The event type is read off the listener, as Forge does. */
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("event type of listener unknown: " + listener);
        }
        listeners.add(new Listener(type, listener));
    }

    @SuppressWarnings("unchecked")
    public void post(Event event) {
        for (Listener l : List.copyOf(listeners)) {
            if (l.type.isInstance(event)) {
                ((Consumer<Event>) l.listener).accept(event);
            }
        }
    }

    public void clear() {
        listeners.clear();
    }

    private record Listener(Class<?> type, Consumer<?> listener) {}
}

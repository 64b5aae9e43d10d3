/* Stand-in for the host (Minecraft 1.20.1 / Forge), not the real class: just what clientlogin calls. */
package net.minecraftforge.network;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Context context;

    NetworkEvent(FriendlyByteBuf payload, Context context) {
        this.payload = payload;
        this.context = context;
    }

    public Supplier<Context> getSource() {
        return () -> context;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    /** A custom payload from the server. */
    public static class ServerCustomPayloadEvent extends NetworkEvent {
        public ServerCustomPayloadEvent(FriendlyByteBuf payload, Context context) {
            super(payload, context);
        }
    }

    public static class Context {
        private final Consumer<Runnable> mainThread;

        /** mainThread queues work for the game's main thread. */
        public Context(Consumer<Runnable> mainThread) {
            this.mainThread = mainThread;
        }

        public void setPacketHandled(boolean handled) {
        }

        /** Runs the work on the game's main thread, after the handler. */
        public void enqueueWork(Runnable work) {
            mainThread.accept(work);
        }
    }
}

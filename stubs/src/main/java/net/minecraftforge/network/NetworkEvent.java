// Stand-in for Forge's NetworkEvent: holds the Context handed to packet handlers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What a packet handler knows of the packet's arrival. */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;

        public Context(ServerPlayer sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** getSender: the sending player on the server, null on the client */
        public ServerPlayer getSender() {
            return sender;
        }

        /** enqueueWork: runs the work on the receiving side's main thread */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            mainThread.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    LOGGER.error("Packet work failed", e);
                    done.completeExceptionally(e);
                }
            });
            return done;
        }

        /** setPacketHandled: accepted; in-process delivery needs no reply */
        public void setPacketHandled(boolean handled) {
        }
    }
}

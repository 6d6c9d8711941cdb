// Stand-in for Forge's SimpleChannel: delivers packets in-process between the local client and the integrated server, through encode and decode.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> codecs = new ConcurrentHashMap<>();

    private record Codec<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** registerMessage */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        // The index is ignored and messages are keyed by class, while Forge marks each message on
        // the wire by its index.
        if (codecs.putIfAbsent(type, new Codec<>(encoder, decoder, consumer)) != null) {
            throw new IllegalStateException("Message " + type.getName() + " registered twice on " + name);
        }
    }

    /** Whether a message type is registered. */
    public boolean isRegistered(Class<?> type) {
        return codecs.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M msg, NetworkEvent.Context context) {
        Codec<M> codec = (Codec<M>) codecs.get(msg.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encoder().accept(msg, buf);
        M decoded = codec.decoder().apply(buf);
        codec.consumer().accept(decoded, () -> context);
    }

    /** sendToServer: from the local client's player to the integrated server */
    public <M> void sendToServer(M msg) {
        Minecraft client = Minecraft.m_91087_();
        MinecraftServer server = client.getSingleplayerServer();
        ServerPlayer sender = client.f_91074_ == null || server == null ? null
                : server.m_6846_().getPlayer(client.f_91074_.getGameProfile().getId());
        // Only an integrated server is reached, while Forge would also send to a remote server.
        if (sender == null) {
            LOGGER.warn("No connection to a server; {} dropped", msg.getClass().getSimpleName());
            return;
        }
        deliver(msg, new NetworkEvent.Context(sender, server));
    }

    /** send: to the target's client (only the local client is connected) */
    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || !client.f_91074_.getGameProfile().getId().equals(target.player().m_20148_())) {
            LOGGER.debug("No client attached for {}; {} dropped", target.player().m_36316_().getName(), msg.getClass().getSimpleName());
            return;
        }
        // Work enqueued by a client-side handler runs at once on the calling thread, not on the
        // client main thread as in Forge.
        deliver(msg, new NetworkEvent.Context(null, Runnable::run));
    }
}

/*
 * A request message with no body: encode writes nothing and the buffer constructor reads nothing.
 * Its handler queues work that replies with a C2SSendSpawnConfigPacket built from the dimension
 * and biome kept in ClientSpawnConfigData, but only when a complete selection is kept. After
 * replying it clears the new-world flag.
 */
package net.fenrolin.spawnconfigurator.network;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;

import org.slf4j.Logger;

/**
 * Sent by the server to the host at login while the world's spawn config is unapplied. The client
 * answers with the choice kept in ClientSpawnConfigData at world creation.
 */
public class S2CRequestSpawnConfigPacket {
    private static final Logger LOGGER = LogUtils.getLogger();

    public S2CRequestSpawnConfigPacket() {
    }

    public S2CRequestSpawnConfigPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // enqueueWork defers the body, and the packet is marked handled right after, before that
        // body runs.
        ctx.enqueueWork(() -> {
            if (ClientSpawnConfigData.hasCompleteSelection()) {
                LOGGER.info("Server requested spawn config; sending Dimension={} Biome={}",
                        ClientSpawnConfigData.selectedDimension, ClientSpawnConfigData.selectedBiome);
                PacketHandler.sendToServer(new C2SSendSpawnConfigPacket(
                        ClientSpawnConfigData.selectedDimension, ClientSpawnConfigData.selectedBiome));
                // Cleared only after a reply has been sent. When the selection is incomplete, the
                // flag keeps its value.
                ClientSpawnConfigData.setNewWorldCreation(false);
            } else {
                LOGGER.warn("Server requested spawn config, but no complete selection is kept");
            }
        });
        ctx.setPacketHandled(true);
    }
}

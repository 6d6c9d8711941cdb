/*
 * Creates the mod's SimpleChannel under protocol "1", which client and server accept only when the
 * other side reports the same string, and registers the two spawn config messages on it.
 * sendToServer wraps sending to the server, and sendToPlayer wraps sending to one given
 * ServerPlayer.
 */
package net.fenrolin.spawnconfigurator.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;

/**
 * The mod's one network channel. register() runs at common setup.
 */
public class PacketHandler {
    private static final String PROTOCOL_VERSION = "1";

    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            ResourceLocation.parse(SpawnConfigurator.MOD_ID + ":main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    public static void register() {
        // Ids are handed out in order from 0, so C2SSendSpawnConfigPacket gets 0 and
        // S2CRequestSpawnConfigPacket gets 1. Both sides must register in this same order for the
        // ids to match.
        int id = 0;
        INSTANCE.registerMessage(id++, C2SSendSpawnConfigPacket.class, C2SSendSpawnConfigPacket::encode,
                C2SSendSpawnConfigPacket::new, C2SSendSpawnConfigPacket::handle);
        INSTANCE.registerMessage(id++, S2CRequestSpawnConfigPacket.class, S2CRequestSpawnConfigPacket::encode,
                S2CRequestSpawnConfigPacket::new, S2CRequestSpawnConfigPacket::handle);
    }

    public static <MSG> void sendToServer(MSG msg) {
        INSTANCE.sendToServer(msg);
    }

    public static <MSG> void sendToPlayer(MSG msg, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
}

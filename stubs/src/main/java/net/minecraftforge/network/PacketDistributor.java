// Stand-in for Forge's PacketDistributor: names who receives a server-to-client packet.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** PLAYER: one player */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    /** with: the target for this value */
    public PacketTarget with(Supplier<T> value) {
        return new PacketTarget((ServerPlayer) value.get());
    }

    /** A packet's receiver. */
    public record PacketTarget(ServerPlayer player) {
    }
}

// Stand-in for Minecraft's FriendlyByteBuf: a byte buffer with game-type read/write helpers.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        try {
            out.writeUTF(id.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        try {
            // The first read snapshots the bytes written so far; unlike the game's shared buffer,
            // later writes stay unreadable here.
            if (in == null) {
                in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            }
            return ResourceLocation.parse(in.readUTF());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

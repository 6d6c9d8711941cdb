// Stand-in for Minecraft's NbtIo: compounds to and from files.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    private NbtIo() {}

    /** write: saves a compound to a file */
    public static void m_128944_(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            tag.m_6434_(out);
        }
    }

    /** read: loads a compound from a file, or null when there is none */
    public static CompoundTag m_128953_(Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return CompoundTag.read(in);
        }
    }
}

// Stand-in for Minecraft's CompoundTag: named NBT values (byte, int, string, compound), with binary IO.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    /** Type ids, as the game numbers them. */
    public static final int TAG_BYTE = 1;
    public static final int TAG_INT = 3;
    public static final int TAG_STRING = 8;
    public static final int TAG_COMPOUND = 10;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** contains: whether the key is present */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** contains(key, type): whether the key holds a value of that type id */
    public boolean m_128425_(String key, int type) {
        Object v = values.get(key);
        return v != null && typeOf(v) == type;
    }

    /** getCompound: the compound under key, or a new detached empty one */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** put: stores a compound under key */
    public CompoundTag m_128365_(String key, CompoundTag tag) {
        values.put(key, tag);
        return tag;
    }

    /** getBoolean: a stored byte != 0; false when absent */
    public boolean m_128471_(String key) {
        return values.get(key) instanceof Byte b && b != 0;
    }

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    /** getString: "" when absent */
    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    /** getInt: 0 when absent */
    public int m_128451_(String key) {
        return values.get(key) instanceof Integer i ? i : 0;
    }

    /** copy: a deep copy */
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof CompoundTag c ? c.m_6426_() : v));
        return copy;
    }

    private static int typeOf(Object v) {
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof String) return TAG_STRING;
        return TAG_COMPOUND;
    }

    /** write: the binary form of this compound's entries */
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            out.writeByte(typeOf(v));
            out.writeUTF(e.getKey());
            switch (typeOf(v)) {
                case TAG_BYTE -> out.writeByte((Byte) v);
                case TAG_INT -> out.writeInt((Integer) v);
                case TAG_STRING -> out.writeUTF((String) v);
                default -> ((CompoundTag) v).m_6434_(out);
            }
        }
        out.writeByte(0);
    }

    /** load: reads a compound written by write */
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, switch (type) {
                case TAG_BYTE -> in.readByte();
                case TAG_INT -> in.readInt();
                case TAG_STRING -> in.readUTF();
                case TAG_COMPOUND -> read(in);
                default -> throw new IOException("Unknown tag type " + type);
            });
        }
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

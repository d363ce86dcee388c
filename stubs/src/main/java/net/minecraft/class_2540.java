// Stand-in for Minecraft's net.minecraft.network.PacketByteBuf (class_2540): the game's wire format over a netty buffer.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class class_2540 {

    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    /** writeVarInt: seven bits a byte, low bits first, the high bit set while more follow. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeString: VarInt byte length, then the UTF-8 bytes. */
    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    /** readString */
    public String method_19772() {
        int length = method_10816();
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalStateException("String length " + length + " past the end of the buffer");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** writeEnumConstant: the ordinal as a VarInt. */
    public class_2540 method_10817(Enum<?> value) {
        return method_10804(value.ordinal());
    }

    /** readEnumConstant */
    public <T extends Enum<T>> T method_10818(Class<T> enumClass) {
        return enumClass.getEnumConstants()[method_10816()];
    }

    /** writeBoolean: one byte. */
    public class_2540 method_52964(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    public class_2540 readBytes(byte[] dst) {
        buf.readBytes(dst);
        return this;
    }
}

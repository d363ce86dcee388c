// Stand-in for Minecraft's net.minecraft.network.ClientConnection (class_2535): one loopback socket between the
// stand-in client and server, carrying a plain framed protocol of the stand-ins' own (type, id, text, flag, bytes).
package net.minecraft;

import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_2535 {

    public static final int HELLO = 0;
    public static final int LOGIN_QUERY = 1;
    public static final int LOGIN_ANSWER = 2;
    public static final int LOGIN_SUCCESS = 3;
    public static final int PAYLOAD = 4;
    public static final int DISCONNECT = 5;

    public record Frame(int type, int id, String text, boolean flag, byte[] data) {
    }

    private final DataInputStream in;
    private final DataOutputStream out;
    private final AutoCloseable closer;

    public class_2535(InputStream in, OutputStream out, AutoCloseable closer) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
        this.closer = closer;
    }

    /**
     * Unlike Minecraft's ClientConnection, which sends packets through a Netty channel pipeline,
     * this writes each frame straight to the stream, one sender at a time.
     */
    public synchronized void send(int type, int id, String text, boolean flag, byte[] data) {
        try {
            out.writeByte(type);
            out.writeInt(id);
            out.writeUTF(text);
            out.writeBoolean(flag);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public Frame read() throws IOException {
        int type = in.readUnsignedByte();
        int id = in.readInt();
        String text = in.readUTF();
        boolean flag = in.readBoolean();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(type, id, text, flag, data);
    }

    public void close() {
        try {
            closer.close();
        } catch (Exception ignored) {
        }
    }

    /** Encodes a payload with the codec registered for its id, and sends it. */
    public void sendPayload(PayloadTypeRegistry<class_2540> registry, class_8710 payload) {
        class_2960 channel = payload.method_56479().comp_2242();
        class_2540 buf = PacketByteBufs.create();
        registry.codec(channel).encode(buf, payload);
        send(PAYLOAD, 0, channel.toString(), false, bytes(buf));
    }

    /** Decodes a payload frame with the codec registered for its channel, or null when none is. */
    public static class_8710 payload(PayloadTypeRegistry<class_2540> registry, Frame frame) {
        var codec = registry.codec(channel(frame.text()));
        return codec == null ? null : codec.decode(buf(frame.data()));
    }

    public static byte[] bytes(class_2540 buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public static class_2540 buf(byte[] data) {
        return new class_2540(Unpooled.wrappedBuffer(data));
    }

    public static class_2960 channel(String text) {
        int colon = text.indexOf(':');
        return class_2960.method_60655(text.substring(0, colon), text.substring(colon + 1));
    }
}

// Stand-in for Minecraft's net.minecraft.network.codec.PacketDecoder (class_9141).
package net.minecraft;

public interface class_9141<B, V> {

    V decode(B buf);
}

// Stand-in for Minecraft's net.minecraft.network.codec.PacketEncoder (class_9142).
package net.minecraft;

public interface class_9142<B, V> {

    void encode(B buf, V value);
}

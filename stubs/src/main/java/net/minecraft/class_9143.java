// Stand-in for Minecraft's net.minecraft.network.codec.ValueFirstEncoder (class_9143).
package net.minecraft;

public interface class_9143<O, T> {

    void encode(T value, O buf);
}

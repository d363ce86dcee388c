// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerEntity (class_746): only the type.
package net.minecraft;

public class class_746 {
}

// Stand-in for Minecraft's net.minecraft.client.network.ClientLoginNetworkHandler (class_635): only the type.
package net.minecraft;

public class class_635 {
}

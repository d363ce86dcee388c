// Stand-in for Minecraft's net.minecraft.client.network.CookieStorage (class_9112): only the type.
package net.minecraft;

public class class_9112 {
}

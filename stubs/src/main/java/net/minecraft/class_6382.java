// Stand-in for Minecraft's net.minecraft.client.gui.screen.narration.NarrationMessageBuilder (class_6382).
package net.minecraft;

public interface class_6382 {
}

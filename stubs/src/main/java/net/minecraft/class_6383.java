// Stand-in for Minecraft's net.minecraft.client.gui.screen.narration.Narratable (class_6383).
package net.minecraft;

public interface class_6383 {

    /** appendNarrations */
    void method_37020(class_6382 builder);
}

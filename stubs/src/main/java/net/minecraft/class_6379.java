// Stand-in for Minecraft's net.minecraft.client.gui.Selectable (class_6379).
package net.minecraft;

public interface class_6379 extends class_6383 {

    /** getType */
    class_6379.class_6380 method_37018();

    /** Selectable.SelectionType */
    enum class_6380 {
        field_33784,
        field_33785,
        field_33786
    }
}

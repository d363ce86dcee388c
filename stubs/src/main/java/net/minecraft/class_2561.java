// Stand-in for Minecraft's net.minecraft.text.Text (class_2561): plain literal text.
package net.minecraft;

public interface class_2561 extends class_5348 {

    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}

// Stand-in for Minecraft's net.minecraft.text.MutableText (class_5250).
package net.minecraft;

/**
 * Plain string only: no style, siblings or translation.
 */
public class class_5250 implements class_2561 {

    private final String string;

    class_5250(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }
}

// Stand-in for Minecraft's net.minecraft.client.font.TextRenderer (class_327): a Java2D font 9 pixels high.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class class_327 {

    public final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
            .createGraphics().getFontMetrics(font);

    /** getWidth */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** getWidth */
    public int method_1727(String text) {
        // Widths come from AWT font metrics, not Minecraft's per-glyph advances.
        return metrics.stringWidth(text);
    }
}

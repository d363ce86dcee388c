// Stand-in for Minecraft's net.minecraft.client.gui.DrawContext (class_332): Java2D drawing at GUI scale 2.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;

public class class_332 {

    private final Graphics2D graphics;

    public class_332(Graphics2D graphics) {
        this.graphics = graphics;
        graphics.scale(2, 2);
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawText */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int argb, boolean shadow) {
        String string = text.getString();
        graphics.setFont(textRenderer.font);
        int baseline = y + graphics.getFontMetrics().getAscent();
        if (shadow) {
            graphics.setColor(new Color((argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
            graphics.drawString(string, x + 1, baseline + 1);
        }
        graphics.setColor(new Color(argb, true));
        graphics.drawString(string, x, baseline);
        return x + textRenderer.method_1727(string);
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
        // This replaces any earlier clip. DrawContext's scissor stack intersects nested regions,
        // and disabling there restores the outer one.
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /** disableScissor */
    public void method_44380() {
        graphics.setClip(null);
    }
}

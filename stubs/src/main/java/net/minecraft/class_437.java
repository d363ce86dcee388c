// Stand-in for Minecraft's net.minecraft.client.gui.screen.Screen (class_437).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 implements class_4068 {

    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width, height */
    public int field_22789;
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Host: init(client, width, height) */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        method_25426();
    }

    /** init */
    protected void method_25426() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : new ArrayList<>(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** Host: mouseClicked: the children under the point are clicked. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            // Checks isMouseOver first and sets no focus; the game asks each child's mouseClicked
            // and focuses the one that accepts.
            if (child.method_25405(mouseX, mouseY) && child.method_25402(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : new ArrayList<>(children)) {
            // Offers the scroll to every child in turn; the game offers it only to the child under
            // the pointer.
            if (child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    /** Host: keyPressed: Esc (256) closes when shouldCloseOnEsc. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Other keys are not passed to a focused child, as the game does.
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** addSelectableChild */
    protected <T extends class_364 & class_6379> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** Host: a screen's centred text line. */
    protected void drawCentered(class_332 context, String text, int y, int color) {
        class_2561 line = class_2561.method_43470(text);
        context.method_51439(field_22793, line, (field_22789 - field_22793.method_27525(line)) / 2, y, color, true);
    }
}

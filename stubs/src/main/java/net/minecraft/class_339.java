// Stand-in for Minecraft's net.minecraft.client.gui.widget.ClickableWidget (class_339).
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {

    /** active */
    public boolean field_22763 = true;
    private final class_2561 message;
    private final int x, y, width, height;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Host: onPress */
    public abstract void method_25306();

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = field_22763 && method_25405(mouseX, mouseY);
        context.method_25294(x, y, x + width, y + height, hovered ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, field_22763 ? 0xFF6F6F6F : 0xFF2C2C2C);
        class_327 textRenderer = class_310.method_1551().field_1772;
        int textX = x + (width - textRenderer.method_27525(message)) / 2;
        context.method_51439(textRenderer, message, textX, y + (height - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Unlike ClickableWidget, no click sound plays and there is no visible flag to check.
        if (field_22763 && button == 0 && method_25405(mouseX, mouseY)) {
            method_25306();
            return true;
        }
        return false;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    @Override
    public class_6379.class_6380 method_37018() {
        return class_6379.class_6380.field_33784;
    }

    @Override
    public void method_37020(class_6382 builder) {
    }
}

// Stand-in for Minecraft's net.minecraft.client.gui.screen.multiplayer.MultiplayerScreen (class_500): only the
// direct connection, typed as "connect HOST:PORT".
package net.minecraft;

public class class_500 extends class_437 {

    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The screen holds only a Back button; the game's lists servers and LAN games with join,
        // add and edit buttons.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"),
                button -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 - 40, 200, 20).method_46431());
    }

    /** Host: the direct connection. */
    public void directConnect(String address) {
        class_412.method_36877(this, field_22787, class_639.method_2950(address),
                new class_642("Minecraft Server", address, class_642.class_8678.field_45611), false, null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        drawCentered(context, field_22785.getString(), 20, 0xFFFFFFFF);
        drawCentered(context, "Direct Connection: type connect HOST:PORT", field_22790 / 2, 0xFFAAAAAA);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}

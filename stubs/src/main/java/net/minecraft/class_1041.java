// Stand-in for Minecraft's net.minecraft.client.util.Window (class_1041): no GLFW window, a non-zero id of its own.
package net.minecraft;

public class class_1041 {

    /** getHandle */
    public long method_4490() {
        return 1L;
    }
}

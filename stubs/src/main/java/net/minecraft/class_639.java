// Stand-in for Minecraft's net.minecraft.client.network.ServerAddress (class_639).
package net.minecraft;

public class class_639 {

    private final String address;
    private final int port;

    private class_639(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /** parse: HOST or HOST:PORT, default port 25565 */
    public static class_639 method_2950(String text) {
        // A bad port throws NumberFormatException here, while ServerAddress.parse returns an
        // invalid address instead.
        int colon = text.lastIndexOf(':');
        if (colon < 0) {
            return new class_639(text, 25565);
        }
        return new class_639(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    /** getAddress */
    public String method_2952() {
        return address;
    }

    /** getPort */
    public int method_2954() {
        return port;
    }
}

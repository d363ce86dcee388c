// Stand-in for Fabric Loader's net.fabricmc.loader.impl.launch.knot.KnotClient: starts the client.
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.EnvType;

public class KnotClient {

    public static void main(String[] args) throws Exception {
        Knot.launch(EnvType.CLIENT, "net.minecraft.client.main.Main", args);
    }
}

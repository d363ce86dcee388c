// Stand-in for Fabric Loader's net.fabricmc.loader.impl.launch.knot.KnotServer: starts the dedicated server.
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.EnvType;

public class KnotServer {

    public static void main(String[] args) throws Exception {
        Knot.launch(EnvType.SERVER, "net.minecraft.server.Main", args);
    }
}

// Stand-in for Fabric Loader's net.fabricmc.loader.impl.game.minecraft.Hooks: the game calls it early in its
// start, and it runs the entrypoints ("main" first, then "client" or "server").
package net.fabricmc.loader.impl.game.minecraft;

import java.io.File;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Hooks {

    private Hooks() {
    }

    public static void startClient(File runDir, Object gameInstance) {
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("client", ClientModInitializer.class,
                ClientModInitializer::onInitializeClient);
    }

    public static void startServer(File runDir, Object gameInstance) {
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        FabricLoaderImpl.INSTANCE.invokeEntrypoints("server", ModInitializer.class, ModInitializer::onInitialize);
    }
}

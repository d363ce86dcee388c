// Stand-in for Minecraft's client main class net.minecraft.client.main.Main: --gameDir, --username,
// --quickPlayMultiplayer.
package net.minecraft.client.main;

import java.io.File;

import net.fabricmc.loader.impl.game.minecraft.Hooks;
import net.minecraft.class_310;

public class Main {

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        File gameDir = new File(".");
        String username = "Player";
        String quickPlay = null;
        // Reads only three options as flag-value pairs; the game's parser accepts many more,
        // including lone flags.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = new File(args[i + 1]);
                case "--username" -> username = args[i + 1];
                case "--quickPlayMultiplayer" -> quickPlay = args[i + 1];
                default -> {
                }
            }
        }
        class_310 client = new class_310(gameDir.toPath(), username);
        Hooks.startClient(gameDir, client);
        client.run(quickPlay);
        System.exit(0);
    }
}

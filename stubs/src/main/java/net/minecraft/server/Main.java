// Stand-in for Minecraft's dedicated server main class net.minecraft.server.Main: --gameDir, --port;
// "stop" on standard input stops it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.fabricmc.loader.impl.game.minecraft.Hooks;

public class Main {

    public static void main(String[] args) throws Exception {
        File gameDir = new File(".");
        // No server.properties or eula.txt is read, unlike the game.
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) {
                gameDir = new File(args[i + 1]);
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        MinecraftServer server = new MinecraftServer();
        Hooks.startServer(gameDir, server);
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only stop is acted on; the game's console runs any command.
                    if (line.trim().equals("stop")) {
                        server.stop();
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        server.run(port);
        System.exit(0);
    }
}

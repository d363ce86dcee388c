// Stand-in for Minecraft's net.minecraft.client.MinecraftClient (class_310): the render loop on the main thread,
// screens drawn with Java2D into an 854x480 image at GUI scale 2, typed commands in place of mouse and keyboard.
package net.minecraft;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Runs the client on whichever thread constructs it: one queue carries both tasks posted from
 * other threads and console commands, and it is drained before each frame is drawn. Unlike
 * Minecraft, no window exists, and a frame only leaves memory when the screenshot command writes
 * it out.
 */
public class class_310 {

    private static class_310 instance;

    /** world */
    public class_638 field_1687;
    /** player */
    public class_746 field_1724;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread renderThread = Thread.currentThread();
    private final Path gameDir;
    private final String username;
    private final BufferedImage frame = new BufferedImage(854, 480, BufferedImage.TYPE_INT_RGB);
    /** currentScreen */
    public class_437 field_1755;
    private class_642 currentServerEntry;
    private class_2535 playConnection;
    private volatile boolean running = true;
    private int mouseX, mouseY;

    public class_310(Path gameDir, String username) {
        this.gameDir = gameDir;
        this.username = username;
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: null with no world shows the title screen; a new screen is initialised at 427x240. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        System.out.println("Screen: " + (screen == null ? "none (in game)" : screen.field_22785.getString()));
        if (screen != null) {
            // Minecraft passes the window's current scaled size here, while this size never
            // changes.
            screen.method_25423(this, 427, 240);
        }
    }

    /** getCurrentServerEntry */
    public class_642 method_1558() {
        return currentServerEntry;
    }

    /** scheduleStop */
    public void method_1592() {
        running = false;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host: the player's name, sent at login. */
    public String getUsername() {
        return username;
    }

    /** Host: ConnectScreen sets the server it connects to. */
    public void setCurrentServerEntry(class_642 info) {
        currentServerEntry = info;
    }

    /** Host: login success puts the player in the game. */
    public void joinWorld(class_2535 connection) {
        playConnection = connection;
        field_1687 = new class_638();
        field_1724 = new class_746();
        method_1507(null);
    }

    /** Host: a payload from the server, decoded with its registered codec, to its receiver. */
    public void receivePayload(class_2535.Frame frame) {
        class_8710 payload = class_2535.payload(PayloadTypeRegistry.playS2C(), frame);
        var receiver = ClientPlayNetworking.receiver(class_2535.channel(frame.text()));
        if (payload != null && receiver != null) {
            receiver.receive(payload, new ClientPlayNetworking.Context() {
                @Override
                public class_310 client() {
                    return class_310.this;
                }

                @Override
                public class_746 player() {
                    return field_1724;
                }

                @Override
                public PacketSender responseSender() {
                    return new PacketSender() {
                    };
                }
            });
        }
    }

    /** Host: encodes a payload with its registered codec and sends it to the server. */
    public void sendPayload(class_8710 payload) {
        if (playConnection != null) {
            playConnection.sendPayload(PayloadTypeRegistry.playC2S(), payload);
        }
    }

    /** Host: a disconnect or a lost connection clears world and player and shows the disconnected screen. */
    public void disconnected(class_419 screen) {
        playConnection = null;
        field_1687 = null;
        field_1724 = null;
        method_1507(screen);
    }

    /** Host: the render loop, until scheduleStop. */
    public void run(String quickPlayAddress) {
        method_1507(null);
        if (quickPlayAddress != null) {
            connect(quickPlayAddress);
        }
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String command = line.trim();
                    tasks.add(() -> command(command));
                }
            } catch (IOException ignored) {
            }
        }, "Client console");
        console.setDaemon(true);
        console.start();
        while (running) {
            try {
                // Waiting at most 50 ms for work means an idle client draws about twenty frames a
                // second, not at the game's frame limit.
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                while (task != null) {
                    task.run();
                    task = tasks.poll();
                }
            } catch (InterruptedException e) {
                break;
            }
            render();
        }
        if (playConnection != null) {
            playConnection.close();
        }
        System.out.println("Stopping!");
    }

    private void render() {
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(field_1687 != null ? new java.awt.Color(0x78A7FF) : new java.awt.Color(0x1E1E1E));
        graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        if (field_1755 != null) {
            field_1755.method_25394(new class_332(graphics), mouseX, mouseY, 0f);
        }
        graphics.dispose();
    }

    private void connect(String address) {
        class_500 multiplayer = field_1755 instanceof class_500 screen ? screen : new class_500(new class_442());
        if (multiplayer != field_1755) {
            method_1507(multiplayer);
        }
        multiplayer.directConnect(address);
    }

    private void command(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "click" -> {
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    if (field_1755 != null) {
                        field_1755.method_25402(mouseX, mouseY, 0);
                    }
                }
                case "scroll" -> {
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    if (field_1755 != null) {
                        field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                    }
                }
                case "esc" -> {
                    if (field_1755 != null) {
                        field_1755.method_25404(256, 0, 0);
                    }
                }
                case "connect" -> connect(words[1]);
                case "screenshot" -> screenshot();
                case "quit" -> method_1592();
                case "" -> {
                }
                default -> System.out.println("Unknown command: " + line
                        + " (click X Y, scroll X Y AMOUNT, esc, connect HOST:PORT, screenshot, quit)");
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run '" + line + "': " + e);
        }
    }

    private void screenshot() {
        render();
        try {
            Path dir = Files.createDirectories(gameDir.resolve("screenshots"));
            int n = 1;
            // Names run 1.png, 2.png and onward, taking the first free number, unlike the game's
            // date-and-time names.
            while (Files.exists(dir.resolve(n + ".png"))) {
                n++;
            }
            File file = dir.resolve(n + ".png").toFile();
            ImageIO.write(frame, "png", file);
            System.out.println("Saved screenshot as " + file.getPath());
        } catch (IOException e) {
            System.out.println("Couldn't save screenshot: " + e.getMessage());
        }
    }
}

/*
 * Runs real game processes end to end against a local Modrinth API served by ModrinthStandIn over
 * temporary jars. One server process is started for the whole class, and each test starts its own
 * client processes against the server's port. Each Game is a separate JVM that is driven by typed
 * console lines such as clicks at screen coordinates. Tests wait for logged text instead of
 * sleeping for fixed times.
 */
package com.elneren.autoinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.modrinth.api.ModrinthStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flows across both sides: the stand-in server and client started as the README starts them. */
class GameFlowTest {

    @TempDir
    static Path dir;
    private static ModrinthStandIn modrinth;
    private static Game server;
    private static int port;

    /** One game process, driven through its standard input and read through its output. */
    private static final class Game {
        private final Process process;
        private final PrintWriter input;
        private final List<String> lines = new ArrayList<>();

        Game(String launcher, String... args) throws IOException {
            // The child uses this JVM's own java binary and class path, and the system property
            // points the mod at the local Modrinth API before anything loads.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                    .toString(), "-Dautoinstaller.modrinth.api=" + modrinth.apiUrl(),
                    "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot." + launcher));
            command.addAll(List.of(args));
            // Standard error is merged into standard output so await sees log lines from both.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            input = new PrintWriter(process.getOutputStream(), true);
            // Output is drained continuously on its own thread so the process never blocks on a
            // full pipe; lines is synchronised because await reads it from the test thread.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for a line holding the text. */
        void await(String text) throws InterruptedException {
            // Polls every 50 ms for up to 60 seconds over all lines gathered so far, so text
            // logged before the call still counts.
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                synchronized (lines) {
                    if (lines.stream().anyMatch(line -> line.contains(text))) {
                        return;
                    }
                }
            }
            synchronized (lines) {
                fail("No line with '" + text + "' in:\n" + String.join("\n", lines));
            }
        }

        void type(String command) {
            // The PrintWriter was built with auto-flush, so println hands the command to the
            // process at once.
            input.println(command);
        }

        int exitCode() throws InterruptedException {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the game did not stop");
            return process.exitValue();
        }
    }

    @BeforeAll
    static void startModrinthAndServer() throws Exception {
        Path served = dir.resolve("served");
        // coolmod needs corelib, which needs baselib; othermod also needs corelib, so corelib is
        // shared by the required and the recommended mod.
        TestMods.jar(served, "coolmod-1.0.jar", "coolmod", "1.0", "corelib");
        TestMods.jar(served, "corelib-2.0.jar", "corelib", "2.0", "baselib");
        TestMods.jar(served, "baselib-1.0.jar", "baselib", "1.0");
        TestMods.jar(served, "othermod-1.0.jar", "othermod", "1.0", "corelib");
        TestMods.jar(served, "servertool-1.0.jar", "servertool", "1.0");
        modrinth = new ModrinthStandIn(served, 0);
        Files.createDirectories(dir.resolve("server/config"));
        Files.writeString(dir.resolve("server/config/autoinstaller.json"), """
                {"server_mods": ["servertool"], "client_mods": {"required": ["coolmod"], "recommended": ["othermod"]}}""");
        // Binding to port 0 and closing again picks a free port; it is released before the server
        // binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new Game("KnotServer", "--gameDir", dir.resolve("server").toString(), "--port", "" + port);
        // Clients only start after the server logs Done!, so they never race its startup.
        server.await("Done!");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.type("stop");
        server.exitCode();
        modrinth.stop();
    }

    private static Game client(String gameDir) throws IOException {
        return new Game("KnotClient", "--gameDir", dir.resolve(gameDir).toString(), "--username", "Alex",
                "--quickPlayMultiplayer", "127.0.0.1:" + port);
    }

    @Test
    void installsAtLoginThenPlaysAndIsKickedForRefusing() throws Exception {
        assertTrue(Files.exists(dir.resolve("server/mods/servertool-1.0.jar")));

        Game first = client("client");
        // The first connection is expected to fail at login while the mod list screen opens. The
        // click at 213,210 installs, and the client exits with 0, leaving the required mod and its
        // dependency in mods.
        first.await("Screen: Failed to connect to the server");
        first.await("Screen: Server Mods Required");
        first.await("Resolved dependencies complete");
        first.type("click 213 210");
        assertEquals(0, first.exitCode());
        assertTrue(Files.exists(dir.resolve("client/mods/coolmod-1.0.jar")));
        assertTrue(Files.exists(dir.resolve("client/mods/corelib-2.0.jar")));

        // With those jars present, the click at 83,210 joins the game. The click at 298,190 on the
        // in-game installer screen refuses, which the server logs as a lost connection with the
        // refusal message.
        Game second = client("client");
        second.await("Screen: Server Mods Required");
        second.type("click 83 210");
        second.await("Screen: none (in game)");
        second.await("Screen: Server Mods Installer");
        second.type("click 298 190");
        second.await("Screen: Disconnected");
        server.await("Alex lost connection: [AutoInstaller] You must install the required mods to play on this server.");
        second.type("quit");
        assertEquals(0, second.exitCode());
    }

    @Test
    void failedDownloadsKeepTheScreensOpenAndASharedDependencyStaysSelected() throws Exception {
        Path served = dir.resolve("served");
        TestMods.jar(dir.resolve("partial/mods"), "coolmod-1.0.jar", "coolmod", "1.0", "corelib");
        Game partial = client("partial");
        partial.await("Screen: Server Mods Required");
        partial.await("Resolved dependencies complete");
        // Recommended keeps Core Lib, needed by Other Mod too; its file is gone, so Install fails and says so,
        // after fetching Base Lib, which comes after it
        Files.move(served.resolve("corelib-2.0.jar"), dir.resolve("corelib-2.0.jar"));
        partial.type("click 163 175");
        partial.type("click 213 210");
        partial.await("Error downloading mods");
        // Base Lib was still fetched after the failure; it is deleted so the next attempt has to
        // fetch it again.
        assertTrue(Files.exists(dir.resolve("partial/mods/baselib-1.0.jar")));
        Files.delete(dir.resolve("partial/mods/baselib-1.0.jar"));
        Files.move(dir.resolve("corelib-2.0.jar"), served.resolve("corelib-2.0.jar"));

        partial.type("click 83 210");
        partial.await("Screen: Server Mods Installer");
        partial.await("total dependencies recursively");
        // Install & Play does the same: Core Lib fails, Base Lib after it is still fetched
        Files.move(served.resolve("corelib-2.0.jar"), dir.resolve("corelib-2.0.jar"));
        partial.type("click 128 190");
        partial.await("Error during mod download");
        assertTrue(Files.exists(dir.resolve("partial/mods/baselib-1.0.jar")));
        Files.move(dir.resolve("corelib-2.0.jar"), served.resolve("corelib-2.0.jar"));
        partial.type("click 128 190");
        assertEquals(0, partial.exitCode());
        // Once corelib is served again, the second Install & Play completes: exit code 0, with the
        // recommended mod and the shared library on disk.
        assertTrue(Files.exists(dir.resolve("partial/mods/othermod-1.0.jar")));
        assertTrue(Files.exists(dir.resolve("partial/mods/corelib-2.0.jar")));
    }
}

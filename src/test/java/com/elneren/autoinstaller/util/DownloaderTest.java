/*
 * Runs ServerModDownloader and ModDownloader against a local Modrinth API that serves two small
 * jars, with each test using its own folder. It covers counting and skipping on the server side
 * and how installed mods are recognised on the client. It also covers when an existing jar is kept
 * or replaced, and checks that a download cut short leaves no jar on either side.
 */
package com.elneren.autoinstaller.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.autoinstaller.TestMods;
import com.modrinth.api.ModrinthStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ServerModDownloader and ModDownloader against the Modrinth stand-in. */
class DownloaderTest {

    @TempDir
    static Path dir;
    private static ModrinthStandIn modrinth;

    @BeforeAll
    static void serveMods() throws IOException {
        TestMods.jar(dir.resolve("served"), "coolmod-1.2.0.jar", "coolmod", "1.2.0");
        TestMods.jar(dir.resolve("served"), "servertool-1.0.jar", "servertool", "1.0");
        modrinth = TestMods.modrinth(dir.resolve("served"));
    }

    private static Path clientGameDir(String name) {
        // ModDownloader works under the loader's game directory, so each client test first points
        // the loader at a folder of its own.
        FabricLoaderImpl.INSTANCE.setup(EnvType.CLIENT, dir.resolve(name), DownloaderTest.class.getClassLoader());
        return dir.resolve(name);
    }

    @AfterAll
    static void stop() {
        modrinth.stop();
    }

    @Test
    void serverModsDownloadsWhatIsNewCountsItAndLeavesWhatIsThere() throws IOException {
        Path modsDir = dir.resolve("server/mods");
        // Both mods are new, so the count is 2; the saved jar is named after the served file and
        // reads back version 1.0.
        assertEquals(2, ServerModDownloader.downloadServerMods(List.of("servertool", "coolmod"), modsDir, "1.21.1"));
        assertEquals("1.0", ModDownloader.getModVersion(modsDir.resolve("servertool-1.0.jar")));

        // coolmod is overwritten with plain text. The second run returns 0 because both files
        // exist and the other two entries yield nothing to download, and the text survives.
        Files.writeString(modsDir.resolve("coolmod-1.2.0.jar"), "kept");
        assertEquals(0, ServerModDownloader.downloadServerMods(List.of("coolmod", "servertool",
                "https://www.curseforge.com/minecraft/mc-mods/jei", "no-such-project"), modsDir, "1.21.1"));
        assertEquals("kept", Files.readString(modsDir.resolve("coolmod-1.2.0.jar")));
    }

    @Test
    void findsInstalledModsByFabricModJsonIdAndByFileName() throws IOException {
        Path mods = clientGameDir("installed").resolve("mods");
        TestMods.jar(mods, "Renamed_File-v9.jar", "realid", "9");
        // This file is not a zip, so only its file name can identify it.
        Files.writeString(mods.resolve("sodium-fabric-0.5.0+mc1.20.jar"), "not a zip");

        Set<String> installed = ModDownloader.getInstalledModIds();
        // realid comes from fabric.mod.json and the other three from file names, such as sodium
        // from the unzippable file. isModInstalled then matches RealId regardless of case.
        assertTrue(installed.containsAll(Set.of("realid", "renamed", "renamed_file-v9", "sodium")), installed.toString());
        assertTrue(ModDownloader.isModInstalled("RealId"));
        assertFalse(ModDownloader.isModInstalled("coolmod"));
    }

    @Test
    void keepsTheSameVersionReplacesAnotherAndRefusesAModWithoutDownload() throws IOException {
        ModInfo coolmod = ModLinkParser.parse("coolmod", ModInfo.ModCategory.REQUIRED);
        Path target = clientGameDir("replaced").resolve("mods/coolmod-1.2.0.jar");

        // Same version 1.2.0 under another id: the jar is kept byte for byte and downloadMod still
        // reports success.
        TestMods.jar(target.getParent(), "coolmod-1.2.0.jar", "coolmod-local-build", "1.2.0");
        byte[] sameVersion = Files.readAllBytes(target);
        assertTrue(ModDownloader.downloadMod(coolmod));
        assertArrayEquals(sameVersion, Files.readAllBytes(target));

        // A coolmod jar at 1.1.0 under the same name is replaced by the served 1.2.0.
        TestMods.jar(target.getParent(), "coolmod-1.2.0.jar", "coolmod", "1.1.0");
        assertTrue(ModDownloader.downloadMod(coolmod));
        assertEquals("1.2.0", ModDownloader.getModVersion(target));

        ModInfo curseForge = ModLinkParser.parse("https://www.curseforge.com/minecraft/mc-mods/jei",
                ModInfo.ModCategory.REQUIRED);
        assertFalse(ModDownloader.downloadMod(curseForge));
    }

    @Test
    void aDownloadCutShortLeavesNoJarOnEitherSide() throws IOException {
        // This loopback server promises 1000 bytes but sends only 10 before closing each
        // connection.
        ServerSocket cutShort = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            while (true) {
                try (Socket socket = cutShort.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // accept throws once the try below closes the socket, which ends the thread.
                    return;
                }
            }
        });
        serving.setDaemon(true);
        serving.start();
        try (cutShort) {
            String link = "http://127.0.0.1:" + cutShort.getLocalPort() + "/cut-1.0.jar";
            Path serverMods = dir.resolve("cut-server/mods");
            // The truncated body counts as a failure: 0 downloads and no file.
            assertEquals(0, ServerModDownloader.downloadServerMods(List.of(link), serverMods, "1.21.1"));
            assertFalse(Files.exists(serverMods.resolve("cut-1.0.jar")));

            Path clientMods = clientGameDir("cut-client").resolve("mods");
            assertFalse(ModDownloader.downloadMod(ModLinkParser.parse(link, ModInfo.ModCategory.REQUIRED)));
            assertFalse(Files.exists(clientMods.resolve("cut-1.0.jar")));
        }
    }
}

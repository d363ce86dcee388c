/*
 * Drives the server side of the mod through the receiver AutoInstallerServer registers. A server
 * is initialised once over a temporary game directory whose config lists one required and one
 * optional client mod. Each test joins a player, answers with a ModSelectionPayload and inspects
 * every frame the server wrote back. A refusal, or an acceptance that lacks a required id, must
 * end in a disconnect frame with the matching message. An acceptance that covers every required id
 * must leave only the mod list.
 */
package com.elneren.autoinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.autoinstaller.network.ModListPayload;
import com.elneren.autoinstaller.network.ModSelectionPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: the server's play-phase decisions, through the receiver AutoInstallerServer registers. */
class AutoInstallerServerTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startServerMod() throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // No server mods are listed; the ids the tests expect, needed-mod and extra-mod, are the
        // jar file names without their extension.
        Files.writeString(gameDir.resolve("config/autoinstaller.json"), """
                {"server_mods": [], "client_mods": {
                  "required": ["https://example.invalid/files/needed-mod.jar"],
                  "recommended": [],
                  "optional": ["https://example.invalid/files/extra-mod.jar"]}}""");
        // The loader is set up with gameDir before onInitialize, which is why the config file is
        // written first.
        FabricLoaderImpl.INSTANCE.setup(EnvType.SERVER, gameDir, AutoInstallerServerTest.class.getClassLoader());
        new AutoInstallerServer().onInitialize();
    }

    /** What the server sent to one player, frame by frame, after the player joined and answered. */
    private static List<class_2535.Frame> joinAndAnswer(ModSelectionPayload answer) throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Everything the server writes for this player lands in the sent buffer; nothing is ever
        // read from the player side.
        class_3244 handler = new class_3244(new MinecraftServer(),
                new class_2535(InputStream.nullInputStream(), sent, () -> { }), "Alex");
        handler.join();
        class_2540 buf = PacketByteBufs.create();
        answer.write(buf);
        // The answer arrives as a PAYLOAD frame on the autoinstaller:mod_selection channel, and
        // only after join.
        handler.onFrame(new class_2535.Frame(class_2535.PAYLOAD, 0, "autoinstaller:mod_selection", false,
                class_2535.bytes(buf)));

        class_2535 reader = new class_2535(new ByteArrayInputStream(sent.toByteArray()),
                OutputStream.nullOutputStream(), () -> { });
        List<class_2535.Frame> frames = new ArrayList<>();
        // A second class_2535 parses the captured bytes back into frames; the loop only ends when
        // EOFException marks the end of the buffer.
        try {
            while (true) {
                frames.add(reader.read());
            }
        } catch (EOFException end) {
            return frames;
        }
    }

    @Test
    void sendsTheModListOnJoinAndKicksWhoRefuses() throws IOException {
        List<class_2535.Frame> frames = joinAndAnswer(ModSelectionPayload.refused());
        assertEquals(class_2535.PAYLOAD, frames.get(0).type());
        ModListPayload list = ModListPayload.read(class_2535.buf(frames.get(0).data()));
        assertEquals(List.of("needed-mod", "extra-mod"), list.mods().stream().map(m -> m.getId()).toList());

        // Exactly two frames: the list, then the disconnect.
        assertEquals(2, frames.size());
        assertEquals(class_2535.DISCONNECT, frames.get(1).type());
        assertEquals("[AutoInstaller] You must install the required mods to play on this server.",
                frames.get(1).text());
    }

    @Test
    void kicksWhoAcceptsWithoutARequiredModNamingIt() throws IOException {
        List<class_2535.Frame> frames = joinAndAnswer(ModSelectionPayload.accepted(List.of("extra-mod")));
        assertEquals(class_2535.DISCONNECT, frames.get(frames.size() - 1).type());
        assertEquals("[AutoInstaller] Missing required mods: needed-mod", frames.get(frames.size() - 1).text());
    }

    @Test
    void keepsWhoSelectedEveryRequiredMod() throws IOException {
        List<class_2535.Frame> frames = joinAndAnswer(ModSelectionPayload.accepted(List.of("needed-mod")));
        // Only the mod list frame was sent, so the player stays connected.
        assertEquals(1, frames.size());
        assertTrue(frames.stream().noneMatch(f -> f.type() == class_2535.DISCONNECT));
    }
}

/*
 * Checks that each network message decodes to what was encoded. ModListPayload and
 * ModSelectionPayload go through the codecs the client registers in PayloadTypeRegistry, and
 * LoginModListPacket goes through its own write and read. Every round trip must consume the buffer
 * exactly. A login packet that announces far more mods than it holds must decode to no mods.
 */
package com.elneren.autoinstaller.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.autoinstaller.AutoInstallerMod;
import com.elneren.autoinstaller.util.ModInfo;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_8710;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PacketFormatTest {

    /**
     * The first mod fills every field. The second leaves its links, file name and version null and
     * has a non-ASCII name, so both nulls and UTF-8 text cross the wire.
     */
    private static final List<ModInfo> MODS = List.of(
            ModInfo.builder().id("sodium").name("Sodium").url("https://modrinth.com/mod/sodium")
                    .downloadUrl("http://127.0.0.1/sodium.jar").filename("sodium.jar").version("0.6.0")
                    .source(ModInfo.ModSource.MODRINTH).category(ModInfo.ModCategory.REQUIRED)
                    .dependencyIds(List.of("AANobbMI", "P7dR8mSH")).build(),
            ModInfo.builder().id("jei").name("Jëi – Items").source(ModInfo.ModSource.CURSEFORGE)
                    .category(ModInfo.ModCategory.DEPENDENCY).dependencyOf("Sodium").build());

    @BeforeAll
    static void registerAsTheClientDoes() {
        // roundTrip relies on the registrations this initialisation makes.
        new AutoInstallerMod().onInitializeClient();
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_8710> T roundTrip(PayloadTypeRegistry<class_2540> registry, T payload) {
        class_2540 buf = PacketByteBufs.create();
        var codec = registry.codec(payload.method_56479().comp_2242());
        codec.encode(buf, payload);
        T read = (T) codec.decode(buf);
        // No bytes left over means encode and decode agree on the length of every field.
        assertEquals(0, buf.readableBytes());
        return read;
    }

    private static void assertSameMods(List<ModInfo> expected, List<ModInfo> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            ModInfo e = expected.get(i);
            ModInfo a = actual.get(i);
            // Only fields that are never null here go into List.of, which rejects null elements;
            // the nullable ones are compared one by one below.
            assertEquals(List.of(e.getId(), e.getName(), e.getSource(), e.getCategory(), e.getDependencyIds()),
                    List.of(a.getId(), a.getName(), a.getSource(), a.getCategory(), a.getDependencyIds()));
            assertEquals(e.getUrl(), a.getUrl());
            assertEquals(e.getDownloadUrl(), a.getDownloadUrl());
            assertEquals(e.getFilename(), a.getFilename());
            assertEquals(e.getVersion(), a.getVersion());
            assertEquals(e.getDependencyOf(), a.getDependencyOf());
        }
    }

    @Test
    void modListPayloadRoundTripsThroughItsRegisteredCodec() {
        ModListPayload read = roundTrip(PayloadTypeRegistry.playS2C(),
                new ModListPayload(MODS, "Welcome", "Required:", "Restart"));
        assertSameMods(MODS, read.mods());
        assertEquals(List.of("Welcome", "Required:", "Restart"),
                List.of(read.welcomeMessage(), read.requiredWarning(), read.restartNotice()));
        // The second mod's null download link stays null after decoding.
        assertNull(read.mods().get(1).getDownloadUrl());
    }

    @Test
    void modSelectionPayloadRoundTripsThroughItsRegisteredCodec() {
        ModSelectionPayload accepted = roundTrip(PayloadTypeRegistry.playC2S(),
                ModSelectionPayload.accepted(List.of("sodium", "iris")));
        assertTrue(accepted.accepted());
        assertEquals(List.of("sodium", "iris"), accepted.selectedModIds());

        ModSelectionPayload refused = roundTrip(PayloadTypeRegistry.playC2S(), ModSelectionPayload.refused());
        assertFalse(refused.accepted());
        assertEquals(List.of(), refused.selectedModIds());
    }

    @Test
    void loginModListPacketRoundTrips() {
        class_2540 buf = PacketByteBufs.create();
        new LoginModListPacket(MODS, "Welcome", "Required:", "Restart").write(buf);
        LoginModListPacket read = LoginModListPacket.read(buf);
        assertSameMods(MODS, read.getMods());
        assertEquals("Restart", read.getRestartNotice());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void loginModListPacketRefusesAnImplausibleModCount() {
        class_2540 buf = PacketByteBufs.create();
        // Only the three strings and a count of 5000 are written, with no mod entries after them;
        // read is expected to give an empty list.
        buf.method_10814("Welcome").method_10814("Required:").method_10814("Restart").method_10804(5000);
        assertTrue(LoginModListPacket.read(buf).getMods().isEmpty());
    }
}

/*
 * Exercises the selection screens in a client whose mods folder already holds a jar for each of
 * three test mods, one per category, so no selection ever needs a download. The in-game screen is
 * judged by what Install & Play writes to the connection. The login screen is judged by where it
 * leaves client.field_1755 and whether PendingModList still holds a list. ModListWidget is checked
 * directly through handleClick and its toggle callback.
 */
package com.elneren.autoinstaller.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.autoinstaller.AutoInstallerMod;
import com.elneren.autoinstaller.TestMods;
import com.elneren.autoinstaller.client.PendingModList;
import com.elneren.autoinstaller.network.LoginModListPacket;
import com.elneren.autoinstaller.network.ModListPayload;
import com.elneren.autoinstaller.network.ModSelectionPayload;
import com.elneren.autoinstaller.util.ModInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_500;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens' selection buttons and the list's check boxes, on a client whose mods are all installed. */
class SelectionScreensTest {

    @TempDir
    static Path gameDir;
    private static class_310 client;

    private static final List<ModInfo> MODS = List.of(
            ModInfo.builder().id("alpha").category(ModInfo.ModCategory.REQUIRED).build(),
            ModInfo.builder().id("beta").category(ModInfo.ModCategory.RECOMMENDED).build(),
            ModInfo.builder().id("gamma").category(ModInfo.ModCategory.OPTIONAL).build());

    @BeforeAll
    static void startClient() throws IOException {
        for (ModInfo mod : MODS) {
            // Each jar is named after its mod id and carries that id, so every listed mod counts
            // as installed.
            TestMods.jar(gameDir.resolve("mods"), mod.getId() + ".jar", mod.getId(), "1.0");
        }
        FabricLoaderImpl.INSTANCE.setup(EnvType.CLIENT, gameDir, SelectionScreensTest.class.getClassLoader());
        client = new class_310(gameDir, "Alex");
        new AutoInstallerMod().onInitializeClient();
    }

    /** Opens the in-game screen, clicks the buttons, and answers what Install & Play sent to the server. */
    private static List<String> selectionAfter(int... buttonXs) throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Each call joins anew with a fresh sent buffer, so only the frame from this round is read
        // back.
        client.joinWorld(new class_2535(InputStream.nullInputStream(), sent, () -> { }));
        client.method_1507(new ModSelectionScreen(new ModListPayload(MODS, "Hi", "Needed:", "Restart")));
        for (int x : buttonXs) {
            // Every selection click lands at y 160; the buttons differ only in x.
            client.field_1755.method_25402(x, 160, 0);
        }
        client.field_1755.method_25402(128, 190, 0);
        assertNull(client.field_1755, "Install & Play with nothing to download closes the screen");

        // The first frame written is taken as the ModSelectionPayload.
        class_2535.Frame frame = new class_2535(new ByteArrayInputStream(sent.toByteArray()),
                OutputStream.nullOutputStream(), () -> { }).read();
        ModSelectionPayload selection = ModSelectionPayload.read(class_2535.buf(frame.data()));
        assertTrue(selection.accepted());
        return selection.selectedModIds();
    }

    @Test
    void inGameSelectionButtonsDecideWhatInstallAndPlaySends() throws IOException {
        // With no clicks, only the required alpha is sent. A click at 100 adds beta and gamma, and
        // a following click at 213 or at 320 leaves alpha and beta, so alpha is never dropped.
        assertEquals(List.of("alpha"), selectionAfter());
        assertEquals(List.of("alpha", "beta", "gamma"), selectionAfter(100));
        assertEquals(List.of("alpha", "beta"), selectionAfter(100, 213));
        assertEquals(List.of("alpha", "beta"), selectionAfter(100, 320));
    }

    @Test
    void loginScreenGoesBackToTheServerListOnEscCancelOrNothingToInstall() {
        // A one-element action is a key code passed to method_25404, 256 being Esc; two elements
        // are a click at x and y. Every action must lead to class_500 and clear the pending list,
        // so the list is set again each round.
        for (int[] action : new int[][] {{256}, {343, 210}, {213, 210}}) {
            PendingModList.setPending(new LoginModListPacket(MODS, "Hi", "Needed:", "Restart"), "127.0.0.1:1");
            client.method_1507(new LoginModSelectionScreen(PendingModList.getPending(), "127.0.0.1:1"));
            if (action.length == 1) {
                client.field_1755.method_25404(action[0], 0, 0);
            } else {
                client.field_1755.method_25402(action[0], action[1], 0);
            }
            assertInstanceOf(class_500.class, client.field_1755);
            assertFalse(PendingModList.hasPending());
        }
    }

    @Test
    void loginScreenTakesAModAsInstalledUnderItsNameButNotUnderPartOfIt() {
        // Select All leaves out a mod installed under its name, so Install has nothing to download
        ModInfo installedByName = ModInfo.builder().id("alpha-mod").name("Alpha")
                .category(ModInfo.ModCategory.OPTIONAL).build();
        client.method_1507(new LoginModSelectionScreen(
                new LoginModListPacket(List.of(installedByName), "Hi", "Needed:", "Restart"), "127.0.0.1:1"));
        client.field_1755.method_25402(100, 175, 0);
        client.field_1755.method_25402(213, 210, 0);
        assertInstanceOf(class_500.class, client.field_1755);

        // A required mod whose id only begins with an installed one is missing: Install starts downloading it
        ModInfo addon = ModInfo.builder().id("alpha-addon").category(ModInfo.ModCategory.REQUIRED).build();
        client.method_1507(new LoginModSelectionScreen(
                new LoginModListPacket(List.of(addon), "Hi", "Needed:", "Restart"), "127.0.0.1:1"));
        client.field_1755.method_25402(213, 210, 0);
        // The screen stays open because a download began; alpha-addon was not treated as the
        // installed alpha.
        assertInstanceOf(LoginModSelectionScreen.class, client.field_1755);
    }

    @Test
    void listCheckBoxesToggleAllButAMissingRequiredMod() {
        List<ModInfo> mods = List.of(ModInfo.builder().id("missing").category(ModInfo.ModCategory.REQUIRED).build(),
                MODS.get(2));
        Map<String, Boolean> selected = new HashMap<>(Map.of("missing", true, "gamma", false));
        List<String> toggled = new ArrayList<>();
        // gamma is in the installed set and missing is not; missing-addon only shares a prefix, so
        // missing remains a missing required mod.
        ModListWidget list = new ModListWidget(client, 200, 100, 10, 10, mods, selected,
                Set.of("gamma", "missing-addon"), (id, on) -> toggled.add(id + "=" + on));

        // y 20 is refused and y 44 toggles gamma; button 1, and x 250 beyond the width of 200, are
        // refused.
        assertFalse(list.handleClick(50, 20, 0));
        assertTrue(list.handleClick(50, 44, 0));
        assertFalse(list.handleClick(50, 44, 1));
        assertFalse(list.handleClick(250, 44, 0));
        // The missing required mod keeps true, and the callback fired once, for gamma.
        assertEquals(Map.of("missing", true, "gamma", true), selected);
        assertEquals(List.of("gamma=true"), toggled);
    }
}

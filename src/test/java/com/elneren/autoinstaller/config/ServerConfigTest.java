/*
 * Checks ServerConfig.load on both sides of a config file. With no file present, it writes a
 * commented default that loads back to the same values. With a written file, it resolves every
 * entry through the local Modrinth API into one ordered client mod list, plus the server mods and
 * the messages.
 */
package com.elneren.autoinstaller.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.autoinstaller.TestMods;
import com.elneren.autoinstaller.util.ModInfo;
import com.modrinth.api.ModrinthStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

    @TempDir
    Path dir;

    @Test
    void writesTheCommentedDefaultWhenThereIsNone() throws IOException {
        // The config folder does not exist yet, so load has to create both the folder and the
        // default file.
        ServerConfig config = new ServerConfig(dir.resolve("config"));
        config.load();

        String written = Files.readString(dir.resolve("config/autoinstaller.json"));
        assertTrue(written.contains("# Example: https://modrinth.com/mod/lithium"), written);
        assertTrue(written.contains("# Example: sodium"), written);
        assertTrue(config.getClientMods().isEmpty());
        assertTrue(config.getServerMods().isEmpty());

        ServerConfig reloaded = new ServerConfig(dir.resolve("config"));
        reloaded.load();
        assertEquals(config.getServerModUrls(), reloaded.getServerModUrls());
        assertEquals(config.getWelcomeMessage(), reloaded.getWelcomeMessage());
    }

    @Test
    void loadsAWrittenConfigKeepingEachModOnceUnderItsHighestCategoryWithItsDependencies() throws IOException {
        Path served = dir.resolve("served");
        TestMods.jar(served, "coolmod-1.0.jar", "coolmod", "1.0", "corelib");
        TestMods.jar(served, "othermod-3.1.jar", "othermod", "3.1", "corelib");
        TestMods.jar(served, "corelib-2.0.jar", "corelib", "2.0", "baselib");
        TestMods.jar(served, "baselib-0.3.jar", "baselib", "0.3");
        TestMods.jar(served, "servertool-1.0.jar", "servertool", "1.0");
        // The API address is set as a system property here, before ServerConfig resolves any link.
        ModrinthStandIn modrinth = TestMods.modrinth(served);
        Files.createDirectories(dir.resolve("config"));
        // Comment entries and the unresolvable text are dropped. coolmod appears as an id in
        // required and as a link in recommended, and othermod appears in both recommended and
        // optional, yet each is expected once under its higher category.
        Files.writeString(dir.resolve("config/autoinstaller.json"), """
                {"server_mods": ["# comment", "servertool"],
                 "client_mods": {
                   "required": ["coolmod"],
                   "recommended": ["https://modrinth.com/mod/coolmod", "othermod", "not a link!"],
                   "optional": ["othermod", "https://example.invalid/files/plain.jar"]},
                 "messages": {"welcome": "Hello!", "required_warning": "You need:", "restart_notice": "Bye"}}""");
        try {
            ServerConfig config = new ServerConfig(dir.resolve("config"));
            config.load();

            // Listed mods come first in category order, then the dependencies read from their
            // jars: corelib through coolmod and othermod, and baselib through corelib. The direct
            // link gets the id plain from its file name.
            assertEquals(List.of("coolmod:REQUIRED", "othermod:RECOMMENDED", "plain:OPTIONAL",
                    "corelib:DEPENDENCY", "baselib:DEPENDENCY"),
                    config.getClientMods().stream().map(m -> m.getId() + ":" + m.getCategory()).toList());
            assertEquals("COOLMOD", config.getRequiredMods().get(0).getName());
            // CORELIB is the name TestMods gives corelib, the mod that needs baselib.
            assertEquals("CORELIB", config.getClientMods().get(4).getDependencyOf());
            assertEquals(List.of("servertool"), config.getServerMods().stream().map(ModInfo::getId).toList());
            assertEquals(List.of("Hello!", "You need:", "Bye"), List.of(config.getWelcomeMessage(),
                    config.getRequiredWarning(), config.getRestartNotice()));
        } finally {
            modrinth.stop();
        }
    }
}

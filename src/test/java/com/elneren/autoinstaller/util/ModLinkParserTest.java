/*
 * Checks ModLinkParser.parse against jars served from a temporary folder through a
 * ModrinthStandIn. Slugs, project links and version links must resolve to a full ModInfo, while
 * CurseForge links, direct jar URLs and unusable text each take another path. serveMods writes the
 * jars and starts the server once before both tests, and stop ends it after them. Version and
 * project ids are read back through get rather than written into the test.
 */
package com.elneren.autoinstaller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elneren.autoinstaller.TestMods;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.modrinth.api.ModrinthStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLinkParserTest {

    @TempDir
    static Path served;
    private static ModrinthStandIn modrinth;

    /**
     * coolmod gets two versions so that a version link can pick the older one, and its 1.10.0 jar
     * also names unknownlib, for which no jar is written.
     */
    @BeforeAll
    static void serveMods() throws IOException {
        TestMods.jar(served, "coolmod-1.0.0.jar", "coolmod", "1.0.0", "corelib");
        TestMods.jar(served, "coolmod-1.10.0.jar", "coolmod", "1.10.0", "corelib", "unknownlib");
        TestMods.jar(served, "corelib-2.0.jar", "corelib", "2.0");
        modrinth = TestMods.modrinth(served);
    }

    @AfterAll
    static void stop() {
        modrinth.stop();
    }

    /**
     * Reads a whole API response as UTF-8; an HTTP error surfaces as an IOException and fails the
     * test.
     */
    private static String get(String path) throws IOException {
        try (InputStream in = URI.create(modrinth.apiUrl() + path).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void resolvesEachModrinthLinkForm() throws IOException {
        // Element 0 is taken as the newest version and element 1 as the oldest, so the test relies
        // on the server listing versions newest first.
        JsonArray versions = JsonParser.parseString(get("/project/coolmod/version")).getAsJsonArray();
        String newest = versions.get(0).getAsJsonObject().get("id").getAsString();
        String oldest = versions.get(1).getAsJsonObject().get("id").getAsString();
        String projectId = versions.get(0).getAsJsonObject().get("project_id").getAsString();
        String corelibId = JsonParser.parseString(get("/project/corelib")).getAsJsonObject().get("id").getAsString();

        // The slug and the project URL must both give 1.10.0 and list only corelib's project id,
        // so unknownlib is left out of the dependencies.
        for (String link : List.of("coolmod", "https://modrinth.com/mod/coolmod")) {
            ModInfo mod = ModLinkParser.parse(link, ModInfo.ModCategory.RECOMMENDED);
            assertEquals(List.of("coolmod", "COOLMOD", "1.10.0", "coolmod-1.10.0.jar"),
                    List.of(mod.getId(), mod.getName(), mod.getVersion(), mod.getFilename()));
            assertEquals(ModInfo.ModCategory.RECOMMENDED, mod.getCategory());
            assertEquals(ModInfo.ModSource.MODRINTH, mod.getSource());
            assertEquals(List.of(corelibId), mod.getDependencyIds());
        }

        ModInfo version = ModLinkParser.parse("https://modrinth.com/mod/coolmod/version/" + oldest,
                ModInfo.ModCategory.REQUIRED);
        assertEquals(List.of("coolmod", "1.0.0", "coolmod-1.0.0.jar"),
                List.of(version.getId(), version.getVersion(), version.getFilename()));

        // A link without a scheme that names the project by id rather than slug must also resolve,
        // and its download URL must yield the whole jar.
        ModInfo projectVersion = ModLinkParser.parse(
                "modrinth.com/project/" + projectId + "/version/" + newest, ModInfo.ModCategory.OPTIONAL);
        assertEquals(List.of("coolmod", "1.10.0"), List.of(projectVersion.getId(), projectVersion.getVersion()));
        try (InputStream in = URI.create(projectVersion.getDownloadUrl()).toURL().openStream()) {
            assertEquals(in.readAllBytes().length, java.nio.file.Files.size(served.resolve("coolmod-1.10.0.jar")));
        }
    }

    @Test
    void curseForgeIsAPlaceholderDirectJarsResolveOfflineAndTheRestIsDropped() {
        ModInfo curseForge = ModLinkParser.parse("https://www.curseforge.com/minecraft/mc-mods/jei",
                ModInfo.ModCategory.OPTIONAL);
        assertEquals(ModInfo.ModSource.CURSEFORGE, curseForge.getSource());
        assertNull(curseForge.getDownloadUrl());

        // The .invalid domain never resolves, so this result cannot rest on a request; the id and
        // filename drop the query string, while the download URL keeps it.
        ModInfo direct = ModLinkParser.parse("https://example.invalid/files/fast-mod.jar?v=2",
                ModInfo.ModCategory.REQUIRED);
        assertEquals(List.of("fast-mod", "fast-mod.jar", "https://example.invalid/files/fast-mod.jar?v=2"),
                List.of(direct.getId(), direct.getFilename(), direct.getDownloadUrl()));
        assertEquals(ModInfo.ModSource.DIRECT_URL, direct.getSource());

        // Text that is no link and a slug with no served project both give null, not an exception.
        assertNull(ModLinkParser.parse("not a mod link!", ModInfo.ModCategory.REQUIRED));
        assertNull(ModLinkParser.parse("no-such-project", ModInfo.ModCategory.REQUIRED));
    }
}

package com.elneren.autoinstaller;

import com.modrinth.api.ModrinthStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Test data: small mod jars, and the Modrinth stand-in serving them on an ephemeral loopback port.
 */
public final class TestMods {

    private TestMods() {
    }

    /** A jar holding only a fabric.mod.json with this id, version and required dependencies. */
    public static Path jar(Path dir, String fileName, String id, String version, String... depends)
            throws IOException {
        Files.createDirectories(dir);
        // Plain concatenation with no escaping, so ids, versions and dependency ids must hold no
        // quotes or backslashes. The name is the upper-cased id, e.g. "coolmod" gives "COOLMOD".
        StringBuilder json = new StringBuilder("{\"id\":\"" + id + "\",\"name\":\"" + id.toUpperCase()
                + "\",\"version\":\"" + version + "\",\"depends\":{\"fabricloader\":\"*\"");
        for (String depend : depends) {
            // Every dependency is required at "*", after fabricloader, which every jar declares.
            json.append(",\"").append(depend).append("\":\"*\"");
        }
        json.append("}}");
        Path jar = dir.resolve(fileName);
        // The jar holds a single entry and no manifest.
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            out.putNextEntry(new ZipEntry("fabric.mod.json"));
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /** Starts the Modrinth stand-in over the folder and points the mod at it (before ModLinkParser loads). */
    public static ModrinthStandIn modrinth(Path folder) throws IOException {
        // Port 0 takes any free port; apiUrl reports the one chosen.
        ModrinthStandIn standIn = new ModrinthStandIn(folder, 0);
        System.setProperty("autoinstaller.modrinth.api", standIn.apiUrl());
        return standIn;
    }
}

package com.elneren.autoinstaller.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that download mod jars into the game's mods folder and identify the jars already
 * there.
 */
public class ModDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");
    private static final String MODS_FOLDER = "mods";

    /**
     * Downloads a mod file to the mods folder.
     * 
     * @param mod The ModInfo containing download details
     * @return true if download successful, false otherwise
     */
    public static boolean downloadMod(ModInfo mod) {
        if (mod.getDownloadUrl() == null || mod.getDownloadUrl().isEmpty()) {
            LOGGER.error("No download URL for mod: {}", mod.getName());
            return false;
        }

        if (mod.getFilename() == null || mod.getFilename().isEmpty()) {
            LOGGER.error("No filename for mod: {}", mod.getName());
            return false;
        }

        HttpURLConnection connection = null;

        try {
            // Get mods folder path
            Path modsFolder = FabricLoader.getInstance().getGameDir().resolve(MODS_FOLDER);

            // Ensure mods folder exists
            if (!Files.exists(modsFolder)) {
                Files.createDirectories(modsFolder);
            }

            // The filename must name a file directly inside the mods folder. "../x.jar" and
            // "sub/x.jar" both fail this parent check, and an absolute filename would replace the
            // folder on resolve.
            Path targetPath = modsFolder.resolve(mod.getFilename()).normalize();
            if (!modsFolder.normalize().equals(targetPath.getParent())) {
                LOGGER.error("Filename of mod {} leaves the mods folder: {}", mod.getName(), mod.getFilename());
                return false;
            }

            // Check if mod already exists
            if (Files.exists(targetPath)) {
                // Try to read version from existing JAR to compare
                String existingVersion = getModVersion(targetPath);
                String requiredVersion = mod.getVersion();
                
                // Versions are compared as exact strings. A jar is replaced only when both
                // versions are known and differ; if either is null, the existing file is kept.
                if (existingVersion != null && requiredVersion != null && !existingVersion.equals(requiredVersion)) {
                    LOGGER.info("Mod {} version mismatch: installed={}, required={}, replacing...", 
                        mod.getName(), existingVersion, requiredVersion);
                    try {
                        // The old jar is removed before downloading, so if the download then
                        // fails, neither version is left installed.
                        Files.deleteIfExists(targetPath);
                    } catch (Exception e) {
                        LOGGER.error("Failed to delete old version: {}", e.getMessage());
                        return false;
                    }
                } else if (existingVersion != null && requiredVersion != null && existingVersion.equals(requiredVersion)) {
                    LOGGER.info("Mod {} version {} already installed, skipping", mod.getName(), existingVersion);
                    return true;
                } else {
                    // Version unknown, assume it's OK
                    LOGGER.info("Mod {} already exists (version unknown), skipping", mod.getName());
                    return true;
                }
            }

            // Download the file
            LOGGER.info("Downloading {} from {}", mod.getName(), mod.getDownloadUrl());

            // A malformed URL throws here. The outer catch turns that into a false return.
            URL url = URI.create(mod.getDownloadUrl()).toURL();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "AutoInstaller/1.0 (Minecraft Mod)");
            // Thirty seconds to connect and sixty seconds per read. The read timeout limits each
            // wait for data, not the whole transfer.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // HttpURLConnection does not follow a redirect that switches protocol, such as http to
            // https. That case ends as a non-200 code below.
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();

            // Only 200 counts as success; any other status, including other 2xx codes, fails.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                saveResponseBody(connection, targetPath);

                LOGGER.info("Successfully downloaded: {}", mod.getFilename());
                return true;
            } else {
                LOGGER.error("Failed to download {} (HTTP {})", mod.getFilename(), responseCode);
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("Error downloading mod {}: {}", mod.getName(), e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the body of an answered connection to the target file. A body cut short of its
     * Content-Length fails, and the partly written file is deleted.
     */
    static void saveResponseBody(HttpURLConnection connection, Path targetPath) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            long size = Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
            // The length is -1 when the server sends none, and then the check is skipped. For
            // example, Content-Length 1000 with 600 bytes received throws.
            if (connection.getContentLengthLong() >= 0 && size != connection.getContentLengthLong()) {
                throw new IOException("Connection closed after " + size + " bytes");
            }
        } catch (IOException e) {
            // Don't leave a truncated jar that a later run would take as installed
            Files.deleteIfExists(targetPath);
            // Rethrown so downloadMod's catch logs it and returns false.
            throw e;
        }
    }

    /**
     * Returns a set of installed mod identifiers.
     * Reads the fabric.mod.json from each JAR to get the actual mod ID,
     * and also adds identifiers derived from the filename.
     */
    public static Set<String> getInstalledModIds() {
        // The set mixes mod IDs from fabric.mod.json, IDs guessed from filenames and bare
        // lowercase filenames, each also without "_" and "-". It is empty if the folder is missing
        // or cannot be listed.
        Set<String> installedMods = new HashSet<>();

        try {
            Path modsFolder = FabricLoader.getInstance().getGameDir().resolve(MODS_FOLDER);

            if (!Files.exists(modsFolder)) {
                return installedMods;
            }

            List<Path> files;
            // Collected inside try-with-resources so the directory handle closes before any jar is
            // opened.
            try (Stream<Path> listing = Files.list(modsFolder)) {
                files = listing.toList();
            }
            files.stream()
                    .filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                    .forEach(jarPath -> {
                        String modId = extractModIdFromJar(jarPath);
                        if (modId != null) {
                            installedMods.add(modId.toLowerCase());
                            // Also add normalized version
                            installedMods.add(modId.toLowerCase().replace("_", "").replace("-", ""));
                        }
                        // Also add filename-based detection
                        String filename = jarPath.getFileName().toString();
                        String filenameId = normalizeFilenameToId(filename);
                        if (filenameId != null) {
                            installedMods.add(filenameId.toLowerCase());
                            installedMods.add(filenameId.toLowerCase().replace("_", "").replace("-", ""));
                        }
                        // Add full filename without extension
                        String fullName = filename.toLowerCase();
                        if (fullName.endsWith(".jar")) {
                            fullName = fullName.substring(0, fullName.length() - 4);
                        }
                        installedMods.add(fullName);
                    });

            LOGGER.info("Found {} installed mod identifiers", installedMods.size());

        } catch (IOException e) {
            LOGGER.error("Error listing mods folder: {}", e.getMessage());
        }

        return installedMods;
    }

    /**
     * Reads the mod ID from the fabric.mod.json inside the JAR file.
     */
    private static String extractModIdFromJar(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            ZipEntry entry = jar.getEntry("fabric.mod.json");
            if (entry != null) {
                try (InputStream is = jar.getInputStream(entry)) {
                    String content = new String(is.readAllBytes());
                    // Simple extraction of "id" field
                    int idIndex = content.indexOf("\"id\"");
                    if (idIndex >= 0) {
                        int colonIndex = content.indexOf(":", idIndex);
                        int startQuote = content.indexOf("\"", colonIndex);
                        int endQuote = content.indexOf("\"", startQuote + 1);
                        if (startQuote >= 0 && endQuote > startQuote) {
                            return content.substring(startQuote + 1, endQuote);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A file that is not a readable zip, or has no usable id, yields null.
            LOGGER.debug("Could not read mod ID from JAR: {}", jarPath.getFileName());
        }
        return null;
    }

    /**
     * Normalizes a filename to extract the likely mod ID.
     * E.g., "sodium-fabric-0.5.0+mc1.20.jar" -> "sodium"
     * E.g., "iris_v1.2.0_mc1.20.jar" -> "iris"
     */
    private static String normalizeFilenameToId(String filename) {
        if (filename == null)
            return null;

        // Remove .jar extension
        if (filename.toLowerCase().endsWith(".jar")) {
            filename = filename.substring(0, filename.length() - 4);
        }

        // Common patterns to remove
        String[] separators = { "-fabric", "-forge", "-neoforge", "+mc", "-mc", "_" };

        String normalized = filename.toLowerCase();

        // Cut before each separator found (not at the start)
        for (String sep : separators) {
            // Cuts run in order on the already shortened name. idx > 0 keeps a name that starts
            // with a separator. "sodium-fabric-0.5.0+mc1.20" becomes "sodium";
            // "iris_v1.2.0_mc1.20" is cut at "_" to "iris".
            int idx = normalized.indexOf(sep);
            if (idx > 0) {
                normalized = normalized.substring(0, idx);
            }
        }

        // Remove version-like patterns at the end (e.g., "-1.2.3")
        normalized = normalized.replaceAll("-[0-9]+\\.[0-9]+.*$", "");

        // A name like ".jar" leaves nothing, and null is returned.
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Checks if a mod with given ID is already installed.
     */
    public static boolean isModInstalled(String modId) {
        // Each call rescans the folder and opens every jar. modId must not be null.
        Set<String> installed = getInstalledModIds();
        return installed.contains(modId.toLowerCase());
    }

    /**
     * Reads the version from a mod's fabric.mod.json inside the JAR.
     * 
     * @param jarPath Path to the JAR file
     * @return Version string or null if not found
     */
    public static String getModVersion(Path jarPath) {
        // Uses the same text scan as the id lookup. A null result makes downloadMod keep an
        // existing jar rather than replace it.
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            ZipEntry entry = jar.getEntry("fabric.mod.json");
            if (entry != null) {
                try (InputStream is = jar.getInputStream(entry)) {
                    String content = new String(is.readAllBytes());
                    // Simple extraction of "version" field
                    int versionIndex = content.indexOf("\"version\"");
                    if (versionIndex >= 0) {
                        int colonIndex = content.indexOf(":", versionIndex);
                        if (colonIndex >= 0) {
                            int startQuote = content.indexOf("\"", colonIndex);
                            int endQuote = content.indexOf("\"", startQuote + 1);
                            if (startQuote >= 0 && endQuote > startQuote) {
                                return content.substring(startQuote + 1, endQuote);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Could not read version from JAR: {}", jarPath.getFileName());
        }
        return null;
    }
}

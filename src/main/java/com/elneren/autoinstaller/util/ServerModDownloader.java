/*
 * Resolves each configured server mod entry into a ModInfo through ModLinkParser, then fetches its
 * download URL over HTTP into modsDir under the resolved filename. Entries that fail to resolve,
 * have no download, already exist or fail to download are logged and skipped, so one bad entry
 * never stops the rest. The returned count covers only files saved in this call.
 */
package com.elneren.autoinstaller.util;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the mods listed under server_mods into the server's mods directory.
 */
public class ServerModDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");

    /**
     * Resolve each link and download the mods that are not in the mods directory yet.
     *
     * @return how many files were newly downloaded
     */
    public static int downloadServerMods(List<String> urls, Path modsDir, String mcVersion) {
        int downloaded = 0;

        for (String url : urls) {
            // Every server mod is resolved as REQUIRED; a null result means the link or id could
            // not be resolved at all.
            ModInfo mod = ModLinkParser.parse(url, ModInfo.ModCategory.REQUIRED);
            if (mod == null) {
                LOGGER.warn("Could not resolve server mod: {}", url);
                continue;
            }
            if (mod.getDownloadUrl() == null || mod.getFilename() == null) {
                LOGGER.warn("No download available for server mod {} ({})", mod.getName(), url);
                continue;
            }

            try {
                Files.createDirectories(modsDir);
                Path target = modsDir.resolve(mod.getFilename());
                // Presence is judged by file name alone, so an existing file with that name is
                // kept whatever it holds.
                if (Files.exists(target)) {
                    LOGGER.info("Server mod {} already present, skipping", mod.getFilename());
                    continue;
                }

                LOGGER.info("Downloading server mod {} for Minecraft {} from {}", mod.getName(), mcVersion,
                        mod.getDownloadUrl());
                HttpURLConnection connection = (HttpURLConnection) URI.create(mod.getDownloadUrl()).toURL()
                        .openConnection();
                connection.setRequestProperty("User-Agent", "AutoInstaller/1.0 (Minecraft Mod)");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        LOGGER.error("Failed to download server mod {} (HTTP {})", mod.getFilename(),
                                connection.getResponseCode());
                        // This continue still runs the finally block, so the connection is closed
                        // on every path.
                        continue;
                    }
                    ModDownloader.saveResponseBody(connection, target);
                } finally {
                    connection.disconnect();
                }
                LOGGER.info("Downloaded server mod: {}", mod.getFilename());
                // Counted only once saveResponseBody returns without throwing.
                downloaded++;
            } catch (Exception e) {
                LOGGER.error("Error downloading server mod {}: {}", mod.getName(), e.getMessage());
            }
        }

        return downloaded;
    }
}

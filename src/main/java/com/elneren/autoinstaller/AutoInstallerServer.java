/*
 * Server-side setup that runs only in the SERVER environment. It loads ServerConfig, downloads
 * configured server mods, and then registers the same payload types as the client. When a player
 * joins, the client mod list is sent to them and they are recorded in pendingPlayers. Their
 * ModSelectionPayload reply either disconnects them or is logged as accepted. The config is held
 * in a static field, so getConfig and reloadConfig share it with the event handlers.
 */
package com.elneren.autoinstaller;

import com.elneren.autoinstaller.config.ServerConfig;
import com.elneren.autoinstaller.network.ModListPayload;
import com.elneren.autoinstaller.network.ModSelectionPayload;
import com.elneren.autoinstaller.util.ModInfo;
import com.elneren.autoinstaller.util.ServerModDownloader;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoInstallerServer implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");

    /**
     * Assigned only in onInitialize, so it stays null until then and for the whole run outside the
     * SERVER environment.
     */
    private static ServerConfig config;
    /**
     * Holds the values from method_5845 for players who were sent a list but have not replied.
     * Entries are removed on reply or disconnect, and nothing here reads the set otherwise.
     */
    private static final Set<String> pendingPlayers = new HashSet<>();

    @Override
    public void onInitialize() {
        // Returning here skips config loading and all registrations, which leaves config null.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.SERVER) {
            return;
        }

        LOGGER.info("AutoInstaller Server initializing...");

        // Load config
        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path gameDir = FabricLoader.getInstance().getGameDir();
        config = new ServerConfig(configDir);
        // Must run before downloadServerMods and before any handler fires, since both read the
        // loaded config.
        config.load();

        // SERVER-SIDE: Download mods that need to be on the server
        downloadServerMods(gameDir);

        // Register packet types
        PayloadTypeRegistry.playS2C().register(ModListPayload.ID, ModListPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ModSelectionPayload.ID, ModSelectionPayload.CODEC);

        // Send mod list to player when they join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();

            // Skip if no client mods configured
            if (config.getClientMods().isEmpty()) {
                LOGGER.debug("No client mods configured, skipping mod list for {}",
                        player.method_5477().getString());
                return;
            }

            pendingPlayers.add(player.method_5845());

            LOGGER.info("Sending mod list to {}", player.method_5477().getString());

            ModListPayload payload = new ModListPayload(
                    config.getClientMods(),
                    config.getWelcomeMessage(),
                    config.getRequiredWarning(),
                    config.getRestartNotice());

            ServerPlayNetworking.send(player, payload);
        });

        // Handle player's mod selection response
        ServerPlayNetworking.registerGlobalReceiver(ModSelectionPayload.ID, (payload, context) -> {
            class_3222 player = context.player();
            String playerId = player.method_5845();

            // Removal happens before the accepted check, so refused and incomplete replies also
            // clear the pending entry.
            pendingPlayers.remove(playerId);

            if (!payload.accepted()) {
                // Player refused mod installation - disconnect
                context.server().execute(() -> {
                    player.field_13987.method_52396(
                            class_2561.method_43470("[AutoInstaller] You must install the required mods to play on this server."));
                });
                LOGGER.info("Player {} refused mod installation, kicked", player.method_5477().getString());
                return;
            }

            // Player accepted - check if they selected all required mods
            List<String> selectedIds = payload.selectedModIds();
            List<ModInfo> requiredMods = config.getRequiredMods();

            boolean hasAllRequired = true;
            StringBuilder missingMods = new StringBuilder();

            // Matching uses IDs, but the message lists names. For example, with required IDs a and
            // b (names A and B) and a selection of [a], the result is "B". If nothing is selected,
            // the result is "A, B". An empty required list always passes.
            for (ModInfo required : requiredMods) {
                if (!selectedIds.contains(required.getId())) {
                    hasAllRequired = false;
                    if (missingMods.length() > 0)
                        missingMods.append(", ");
                    missingMods.append(required.getName());
                }
            }

            if (!hasAllRequired) {
                context.server().execute(() -> {
                    player.field_13987.method_52396(
                            class_2561.method_43470("[AutoInstaller] Missing required mods: " + missingMods));
                });
                LOGGER.info("Player {} missing required mods: {}", player.method_5477().getString(), missingMods);
                return;
            }

            // Acceptance is only logged; the player stays connected with no further action in this
            // file.
            LOGGER.info("Player {} accepted mod installation with {} mods selected",
                    player.method_5477().getString(), selectedIds.size());
        });

        // Clean up pending players on disconnect
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Covers players who leave without replying, so their entry does not stay in the set.
            pendingPlayers.remove(handler.method_32311().method_5845());
        });

        LOGGER.info("AutoInstaller Server initialized with {} client mods configured",
                config.getClientMods().size());
    }

    /**
     * Returns null before initialization or outside the SERVER environment.
     */
    public static ServerConfig getConfig() {
        return config;
    }

    /**
     * Reloads into the same object, so the handlers pick up the new values at their next event. It
     * does nothing if config was never created.
     */
    public static void reloadConfig() {
        if (config != null) {
            config.load();
            LOGGER.info("Config reloaded");
        }
    }

    /**
     * Download the configured server mods into the mods directory.
     */
    private void downloadServerMods(Path gameDir) {
        List<String> serverModUrls = config.getServerModUrls();
        
        if (serverModUrls.isEmpty()) {
            LOGGER.debug("No server mods configured for auto-download");
            return;
        }
        
        // Filter out comments and empty lines
        List<String> actualUrls = serverModUrls.stream()
                .filter(url -> url != null && !url.trim().isEmpty() && !url.trim().startsWith("#"))
                .toList();
        
        if (actualUrls.isEmpty()) {
            return;
        }
        
        LOGGER.info("Checking {} server mods for auto-download...", actualUrls.size());
        
        Path modsDir = gameDir.resolve("mods");
        // Takes the version string from the loaded minecraft mod container and falls back to the
        // literal when that container is not found.
        String mcVersion = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("1.21");
        
        // The returned count is used as the number of newly downloaded mods. Those jars are not
        // loaded in this run, hence the restart warnings.
        int downloaded = ServerModDownloader.downloadServerMods(
                actualUrls, modsDir, mcVersion);
        
        if (downloaded > 0) {
            LOGGER.warn("Downloaded {} new server mod(s). Server restart required to load them!", downloaded);
            LOGGER.warn("Please restart the server to apply the new mods.");
        }
    }
}

/*
 * Handles the server's mod list during the login query and answers with one boolean that the
 * server-side receiver reads with readBoolean: true lets login continue, false makes that receiver
 * disconnect the client. When the skip flag is set, the packet is not read; state is cleared and
 * the answer is true. Otherwise the packet is decoded, and missing mods are counted only for
 * logging. The list is then stored with a server address, preferring the one PendingModList
 * already holds and otherwise deriving it from method_1558 or by reflection over the handler, and
 * the answer is false.
 */
package com.elneren.autoinstaller;

import com.elneren.autoinstaller.client.PendingModList;
import com.elneren.autoinstaller.gui.ModListWidget;
import com.elneren.autoinstaller.network.LoginModListPacket;
import com.elneren.autoinstaller.util.ModDownloader;
import com.elneren.autoinstaller.util.ModInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side entry point that receives the mod list during the login phase.
 */
public class AutoInstallerLoginClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller-Login");
    /**
     * Must equal the id the server-side login handler sends on, built from the same mod id and
     * path; if the ids differed, the server would see the query as not understood and let the
     * client log in normally.
     */
    public static final class_2960 MOD_LIST_CHANNEL = class_2960.method_60655(AutoInstallerMod.MOD_ID, "login_mod_list");

    // Last known server address
    private static String lastServerAddress = null;

    public static void setLastServerAddress(String address) {
        LOGGER.info("setLastServerAddress: {}", address);
        lastServerAddress = address;
    }

    @Override
    public void onInitializeClient() {
        LOGGER.info("AutoInstaller Login Client initializing...");

        // Register handler for login-phase mod list
        ClientLoginNetworking.registerGlobalReceiver(MOD_LIST_CHANNEL, (client, handler, buf, listenerAdder) -> {
            // The listener adder is unused, and the returned future is always already complete, so
            // the login query is answered without waiting.
            return onModListReceived(client, handler, buf);
        });

        LOGGER.info("AutoInstaller Login Client initialized");
    }

    private CompletableFuture<class_2540> onModListReceived(class_310 client,
            class_635 handler, class_2540 buf) {
        LOGGER.info("Received mod list during login phase");

        class_2540 response = PacketByteBufs.create();

        // Check if skip flag is already set
        if (PendingModList.shouldSkipModScreen()) {
            // The packet bytes are left unread on this path, since the reply does not depend on
            // them.
            LOGGER.info("Skip flag is set - proceeding with login, clearing all state");
            PendingModList.clear();
            response.method_52964(true);
            return CompletableFuture.completedFuture(response);
        }

        try {
            LoginModListPacket packet = LoginModListPacket.read(buf);

            // A packet or list that is null is treated as nothing to install, so login proceeds
            // rather than blocking the player.
            if (packet == null || packet.getMods() == null) {
                LOGGER.error("Received null packet or null mod list");
                response.method_52964(true);
                return CompletableFuture.completedFuture(response);
            }

            Set<String> installedMods = ModDownloader.getInstalledModIds();

            // Count missing mods for debugging
            int missingCount = 0;
            // Entries with a null mod or null id are skipped. The count only feeds the log and
            // never changes the reply: with 5 mods and 0 missing, the answer is still false.
            for (ModInfo mod : packet.getMods()) {
                if (mod != null && mod.getId() != null) {
                    if (!ModListWidget.checkModInstalled(mod, installedMods)) {
                        missingCount++;
                        if (mod.getCategory() == ModInfo.ModCategory.REQUIRED) {
                            LOGGER.info("Missing REQUIRED mod: {} (id={})", mod.getName(), mod.getId());
                        }
                    }
                }
            }

            LOGGER.info("Mod check: {} total, {} missing", packet.getMods().size(), missingCount);

            // Get server address
            String serverAddress = PendingModList.getLastConnectedServer();
            // An address that is null or empty is replaced by one derived from the connection,
            // which can be the literal "unknown".
            if (serverAddress == null || serverAddress.isEmpty()) {
                serverAddress = extractServerAddress(client, handler);
            }
            LOGGER.info("Server address for reconnection: {}", serverAddress);

            // Store pending mod list
            PendingModList.setPending(packet, serverAddress);

            // Always show mod screen
            response.method_52964(false); // Don't proceed with login, show mod screen
            LOGGER.info("Will show mod selection screen");

        } catch (Exception e) {
            LOGGER.error("Error processing mod list packet: {}", e.getMessage(), e);
            // Any exception while reading or storing the list falls back to letting login proceed.
            response.method_52964(true);
        }

        return CompletableFuture.completedFuture(response);
    }

    /**
     * Extract server address from the current connection or serverInfo
     */
    private String extractServerAddress(class_310 client, class_635 handler) {
        try {
            // Try to get from current server info
            if (client.method_1558() != null && client.method_1558().field_3761 != null) {
                String addr = client.method_1558().field_3761;
                LOGGER.info("Got address from server entry: {}", addr);
                return addr;
            }

            // Try to get from handler - look for connection with address
            if (handler != null) {
                // Try to find a field containing the connection address
                Class<?> handlerClass = handler.getClass();
                // Walks the handler's runtime class and each superclass below Object, reading
                // every declared field after forcing access.
                while (handlerClass != null && handlerClass != Object.class) {
                    for (Field field : handlerClass.getDeclaredFields()) {
                        try {
                            field.setAccessible(true);
                            Object value = field.get(handler);
                            if (value != null) {
                                String className = value.getClass().getSimpleName();
                                // A field is picked by its value's simple class name containing
                                // "Connection". getMethod only finds a public getAddress, so a
                                // value without one throws, and the inner catch moves on to the
                                // next field.
                                if (className.contains("Connection")) {
                                    // Try to get address from connection
                                    Method getAddress = value.getClass().getMethod("getAddress");
                                    Object address = getAddress.invoke(value);
                                    if (address != null) {
                                        String addrStr = address.toString();
                                        // Clean up address format (remove leading /)
                                        if (addrStr.startsWith("/")) {
                                            addrStr = addrStr.substring(1);
                                        }
                                        // Keep only the part after the last slash
                                        if (addrStr.contains("/")) {
                                            addrStr = addrStr.substring(addrStr.lastIndexOf("/") + 1);
                                        }
                                        LOGGER.info("Got address from handler: {}", addrStr);
                                        return addrStr;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Ignore and continue
                        }
                    }
                    handlerClass = handlerClass.getSuperclass();
                }
            }

            // Reached when there is no server entry address and no field yields a non-null
            // address; callers get "unknown", never null.
            return "unknown";
        } catch (Exception e) {
            LOGGER.warn("Could not extract server address: {}", e.getMessage());
            return "unknown";
        }
    }
}

package com.elneren.autoinstaller.client;

import com.elneren.autoinstaller.network.LoginModListPacket;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages pending mod list data between login packet receipt and screen display.
 */
public class PendingModList {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller-PendingModList");

    private static LoginModListPacket pendingPacket = null;
    private static String serverAddress = null;
    private static boolean skipModScreen = false;  // Flag to skip mod screen on the next connection
    private static String lastConnectedServer = null;  // Last server the client connected to

    /**
     * Store the received mod list and server address
     */
    public static void setPending(LoginModListPacket packet, String address) {
        LOGGER.info("setPending called with address: {}", address);
        pendingPacket = packet;
        serverAddress = address;
    }

    /**
     * Get the pending mod list packet
     */
    @Nullable
    public static LoginModListPacket getPending() {
        return pendingPacket;
    }

    /**
     * Get the server address for reconnection
     */
    @Nullable
    public static String getServerAddress() {
        return serverAddress;
    }

    /**
     * Clear pending data after packet is consumed.
     * Only clears the packet and address, NOT the skip flag (which is consumed separately)
     * and NOT last connected server.
     */
    public static void clearPending() {
        LOGGER.info("clearPending() called - clearing packet and address only");
        pendingPacket = null;
        serverAddress = null;
        // skipModScreen is left alone here - it's cleared by consumeSkipFlag()
    }

    /**
     * Full clear - clears everything including skip flag
     */
    public static void clear() {
        LOGGER.info("clear() called - full reset");
        pendingPacket = null;
        serverAddress = null;
        skipModScreen = false;
        // Note: Do NOT clear lastConnectedServer here!
    }

    /**
     * Check if there is a pending mod list to process
     */
    public static boolean hasPending() {
        return pendingPacket != null;
    }

    /**
     * Set flag to skip mod screen on next connection.
     */
    public static void setSkipModScreen() {
        LOGGER.info("setSkipModScreen() called - will skip mod screen on next connection");
        skipModScreen = true;
    }

    /**
     * Check if mod screen should be skipped
     */
    public static boolean shouldSkipModScreen() {
        LOGGER.info("shouldSkipModScreen() = {}", skipModScreen);
        return skipModScreen;
    }

    /**
     * Clear the skip flag after it has been consumed.
     * Should be called after shouldSkipModScreen() returns true to prevent
     * the flag from affecting future connections.
     */
    public static void consumeSkipFlag() {
        LOGGER.info("consumeSkipFlag() called");
        skipModScreen = false;
    }

    /**
     * Remember the address of the last connected server.
     */
    public static void setLastConnectedServer(String address) {
        LOGGER.info("setLastConnectedServer: {}", address);
        lastConnectedServer = address;
    }

    /**
     * Retrieve the last connected server address.
     */
    public static String getLastConnectedServer() {
        return lastConnectedServer;
    }
}

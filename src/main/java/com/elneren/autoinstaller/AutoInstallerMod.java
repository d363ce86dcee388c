/*
 * Client-side setup that registers the two payload types exchanged with the server and listens for
 * the server's mod list, passing each received ModListPayload into a new ModSelectionScreen on the
 * client.
 */
package com.elneren.autoinstaller;

import com.elneren.autoinstaller.gui.ModSelectionScreen;
import com.elneren.autoinstaller.network.ModListPayload;
import com.elneren.autoinstaller.network.ModSelectionPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoInstallerMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");
    public static final String MOD_ID = "autoinstaller";

    @Override
    public void onInitializeClient() {
        LOGGER.info("AutoInstaller Client initializing...");

        // Register packet types
        PayloadTypeRegistry.playS2C().register(ModListPayload.ID, ModListPayload.CODEC);
        // Both directions are registered with the same IDs and codecs that AutoInstallerServer
        // registers, so the list payload and the selection reply match on each side.
        PayloadTypeRegistry.playC2S().register(ModSelectionPayload.ID, ModSelectionPayload.CODEC);

        // Show the mod selection screen when the server sends its mod list
        ClientPlayNetworking.registerGlobalReceiver(ModListPayload.ID,
                (payload, context) -> context.client().method_1507(new ModSelectionScreen(payload)));

        LOGGER.info("AutoInstaller Client initialized");
    }
}

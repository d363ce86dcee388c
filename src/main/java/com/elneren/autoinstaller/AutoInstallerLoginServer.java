package com.elneren.autoinstaller;

import com.elneren.autoinstaller.config.ServerConfig;
import com.elneren.autoinstaller.network.LoginModListPacket;
import com.elneren.autoinstaller.util.ModInfo;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.LoginPacketSender;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side login handler for AutoInstaller.
 * Sends the configured client mod list to connecting clients during login.
 */
public class AutoInstallerLoginServer implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller-Login");
    public static final class_2960 MOD_LIST_CHANNEL = class_2960.method_60655(AutoInstallerMod.MOD_ID, "login_mod_list");

    private static ServerConfig config;

    @Override
    public void onInitialize() {
        // Handlers are registered only on a dedicated server. Elsewhere no query is sent and
        // clients log in without it.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.SERVER) {
            return;
        }

        LOGGER.info("AutoInstaller Login Server initializing...");

        // Send the mod list when a client starts logging in
        ServerLoginConnectionEvents.QUERY_START.register(this::onQueryStart);

        // Handle response from client
        ServerLoginNetworking.registerGlobalReceiver(MOD_LIST_CHANNEL, this::onClientResponse);

        LOGGER.info("AutoInstaller Login Server initialized");
    }

    /**
     * When a client starts logging in, send them the mod list
     */
    private void onQueryStart(
            class_3248 handler,
            MinecraftServer server,
            LoginPacketSender sender,
            ServerLoginNetworking.LoginSynchronizer synchronizer) {

        ServerConfig serverConfig = AutoInstallerServer.getConfig();
        // With no config or no client mods, no query is sent. The client receiver then never runs
        // and the login continues normally.
        if (serverConfig == null) {
            LOGGER.debug("Config not loaded yet, skipping login mod list");
            return;
        }

        // Only require mods if there are client mods configured
        List<ModInfo> clientMods = serverConfig.getClientMods();
        if (clientMods.isEmpty()) {
            LOGGER.debug("No client mods configured, skipping login mod list");
            return;
        }

        LOGGER.info("Sending mod list ({} mods) to connecting client", clientMods.size());

        LoginModListPacket packet = new LoginModListPacket(
                clientMods,
                serverConfig.getWelcomeMessage(),
                serverConfig.getRequiredWarning(),
                serverConfig.getRestartNotice());

        class_2540 buf = PacketByteBufs.create();
        // The login waits until the client answers this query, and the answer arrives in
        // onClientResponse.
        packet.write(buf);

        // Send to client - they will wait for response
        sender.sendPacket(MOD_LIST_CHANNEL, buf);
    }

    /**
     * Handle the client's response after they process the mod list
     */
    private void onClientResponse(
            MinecraftServer server,
            class_3248 handler,
            boolean understood,
            class_2540 buf,
            ServerLoginNetworking.LoginSynchronizer synchronizer,
            PacketSender responseSender) {

        // understood is false when the client has no receiver on this channel. The buffer is then
        // not read and the login continues.
        if (!understood) {
            // Client doesn't have AutoInstaller
            LOGGER.debug("Client doesn't have AutoInstaller, proceeding with normal login");
            return;
        }

        // Read client response
        boolean proceedWithLogin = buf.readBoolean();

        // This reads the single flag the client wrote: true to continue, false when the mod screen
        // must be shown.
        if (proceedWithLogin) {
            LOGGER.info("Client reports ready, proceeding with login");
            // Login will continue normally
        } else {
            LOGGER.info("Client needs to see mod selection screen, disconnecting");
            // Disconnect client so they can see the mod screen
            handler.method_14380(class_2561.method_43470("AutoInstaller: Please select mods to install"));
        }
    }
}

package com.elneren.autoinstaller.mixin;

import com.elneren.autoinstaller.client.PendingModList;
import com.elneren.autoinstaller.gui.LoginModSelectionScreen;
import com.elneren.autoinstaller.network.LoginModListPacket;

import net.minecraft.class_310;
import net.minecraft.class_419;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injeta na DisconnectedScreen para mostrar a tela de seleção de mods.
 * Este mixin intercepta a inicialização da DisconnectedScreen e,
 * se houver uma lista de mods pendente, substitui pela tela de seleção de mods.
 */
@Mixin(class_419.class)
public class DisconnectedScreenMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller-Mixin");

    /**
     * Executado no início da inicialização da DisconnectedScreen.
     * Se houver uma lista de mods pendente, substitui a tela.
     */
    @Inject(method = "init", at = @At("HEAD"), cancellable = true)
    private void onInit(CallbackInfo ci) {
        LOGGER.info("DisconnectedScreen.init() called, checking for pending mod list...");
        
        try {
            class_310 client = class_310.method_1551();
            if (client == null) {
                LOGGER.error("MinecraftClient is null!");
                return;
            }

            // Don't show mod selection screen if player is in world (Quit to Title)
            // Only show for connection failures (not in world) 
            if (client.field_1687 != null || client.field_1724 != null) {
                LOGGER.info("Player is in world, clearing any pending state and not showing mod screen");
                PendingModList.clear();
                return;
            }

            if (PendingModList.hasPending()) {
                LOGGER.info("Found pending mod list with {} mods, showing mod selection screen", 
                    PendingModList.getPending().getMods().size());
                
                LoginModListPacket packet = PendingModList.getPending();
                String address = PendingModList.getServerAddress();
                
                // Limpar lista pendente
                PendingModList.clearPending();
                
                // Set the screen through the client's executor
                client.execute(() -> {
                    try {
                        LOGGER.info("Creating LoginModSelectionScreen...");
                        class_437 modScreen = new LoginModSelectionScreen(packet, address);
                        LOGGER.info("Setting screen to LoginModSelectionScreen...");
                        client.method_1507(modScreen);
                        LOGGER.info("Screen set successfully");
                    } catch (Exception e) {
                        LOGGER.error("Failed to create/set LoginModSelectionScreen", e);
                        PendingModList.clear();
                    }
                });
                
                // Cancelar inicialização normal
                ci.cancel();
            } else {
                LOGGER.debug("No pending mod list, showing normal disconnect screen");
            }
        } catch (Exception e) {
            LOGGER.error("Error in DisconnectedScreenMixin.onInit", e);
        }
    }
}

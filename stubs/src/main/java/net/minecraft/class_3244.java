// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayNetworkHandler (class_3244): the play phase
// of one player (JOIN, payloads to their receivers, DISCONNECT).
package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_3244 {

    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final MinecraftServer server;
    private final class_2535 connection;
    private final class_3222 player;
    private final PacketSender sender = new PacketSender() {
    };
    private boolean left;

    public class_3244(MinecraftServer server, class_2535 connection, String name) {
        this.server = server;
        this.connection = connection;
        this.player = new class_3222(name, this);
    }

    /** getPlayer */
    public class_3222 method_32311() {
        return player;
    }

    /** disconnect */
    public void method_52396(class_2561 reason) {
        LOGGER.info("{} lost connection: {}", player.method_5477().getString(), reason.getString());
        connection.send(class_2535.DISCONNECT, 0, reason.getString(), false, new byte[0]);
        connection.close();
        onClosed();
    }

    /** Host: the player is in the game. */
    public void join() {
        LOGGER.info("{} joined the game", player.method_5477().getString());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(this, sender, server);
    }

    /** Host: encodes a payload with its registered codec and sends it. */
    public void sendPayload(class_8710 payload) {
        connection.sendPayload(PayloadTypeRegistry.playS2C(), payload);
    }

    /** Host: a payload from the client, decoded with its registered codec, to its receiver. */
    public void onFrame(class_2535.Frame frame) {
        if (frame.type() != class_2535.PAYLOAD || left) {
            return;
        }
        class_8710 payload = class_2535.payload(PayloadTypeRegistry.playC2S(), frame);
        var receiver = ServerPlayNetworking.receiver(class_2535.channel(frame.text()));
        if (payload == null || receiver == null) {
            return;
        }
        receiver.receive(payload, new ServerPlayNetworking.Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public class_3222 player() {
                return player;
            }

            @Override
            public PacketSender responseSender() {
                return sender;
            }
        });
    }

    /** Host: the player left or was kicked: DISCONNECT, once. */
    public void onClosed() {
        if (!left) {
            left = true;
            LOGGER.info("{} left the game", player.method_5477().getString());
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        }
    }
}

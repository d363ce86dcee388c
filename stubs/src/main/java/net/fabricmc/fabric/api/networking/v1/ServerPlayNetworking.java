// Stand-in for Fabric API's ServerPlayNetworking: play payload receivers by id, and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /** Host: the receiver registered for a channel, or null. */
    @SuppressWarnings("unchecked")
    public static PlayPayloadHandler<class_8710> receiver(class_2960 channel) {
        return (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
    }

    /**
     * Fabric API checks player and payload for null before sending; this stub does not.
     */
    public static void send(class_3222 player, class_8710 payload) {
        player.field_13987.sendPayload(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();

        PacketSender responseSender();
    }
}

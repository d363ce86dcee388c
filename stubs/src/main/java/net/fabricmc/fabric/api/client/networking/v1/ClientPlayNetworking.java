// Stand-in for Fabric API's ClientPlayNetworking: play payload receivers by id, and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {

    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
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
     * Unlike Fabric API, which throws when the client has no network handler and null-checks the
     * payload, this stub makes neither check.
     */
    public static void send(class_8710 payload) {
        class_310.method_1551().sendPayload(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }
}

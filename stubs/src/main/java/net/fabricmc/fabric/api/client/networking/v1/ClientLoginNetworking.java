// Stand-in for Fabric API's ClientLoginNetworking: the login query receivers by channel.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

public final class ClientLoginNetworking {

    private static final Map<class_2960, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** Host: the receiver registered for a channel, or null ("not understood"). */
    public static LoginQueryRequestHandler receiver(class_2960 channel) {
        return RECEIVERS.get(channel);
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        /** A null answer means "not understood". */
        CompletableFuture<class_2540> receive(class_310 client, class_635 handler, class_2540 buf,
                Consumer<Object> callbacksConsumer);
    }
}

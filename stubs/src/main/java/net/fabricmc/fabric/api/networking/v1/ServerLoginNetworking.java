// Stand-in for Fabric API's ServerLoginNetworking: the login query receivers by channel.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

public final class ServerLoginNetworking {

    private static final Map<class_2960, LoginQueryResponseHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ServerLoginNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, LoginQueryResponseHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** Host: the receiver registered for a channel, or null. */
    public static LoginQueryResponseHandler receiver(class_2960 channel) {
        return RECEIVERS.get(channel);
    }

    @FunctionalInterface
    public interface LoginQueryResponseHandler {
        void receive(MinecraftServer server, class_3248 handler, boolean understood, class_2540 buf,
                LoginSynchronizer synchronizer, PacketSender responseSender);
    }

    @FunctionalInterface
    public interface LoginSynchronizer {
        void waitFor(Future<?> future);
    }
}

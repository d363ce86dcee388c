// Stand-in for Minecraft's net.minecraft.server.network.ServerLoginNetworkHandler (class_3248): fires
// QUERY_START, hands each answer to the receiver of its channel, then logs the player in unless disconnected.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import net.fabricmc.fabric.api.networking.v1.LoginPacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3248 {

    private final MinecraftServer server;
    private final class_2535 connection;
    private final String name;
    private final Map<Integer, class_2960> pendingQueries = new HashMap<>();
    private final List<Future<?>> waits = new ArrayList<>();
    private final ServerLoginNetworking.LoginSynchronizer synchronizer = waits::add;
    private final LoginPacketSender sender;
    private int nextQueryId;
    private boolean disconnected;
    private class_3244 playHandler;

    public class_3248(MinecraftServer server, class_2535 connection, String name) {
        this.server = server;
        this.connection = connection;
        this.name = name;
        this.sender = (channel, buf) -> {
            int id = nextQueryId++;
            pendingQueries.put(id, channel);
            connection.send(class_2535.LOGIN_QUERY, id, channel.toString(), false, class_2535.bytes(buf));
        };
    }

    /** disconnect */
    public void method_14380(class_2561 reason) {
        disconnected = true;
        connection.send(class_2535.DISCONNECT, 0, reason.getString(), false, new byte[0]);
        connection.close();
    }

    /** Host: the login starts. */
    public void start() {
        ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(this, server, sender, synchronizer);
        finishWhenAnswered();
    }

    /** Host: a frame from the client, on the server thread. */
    public void onFrame(class_2535.Frame frame) {
        if (playHandler != null) {
            playHandler.onFrame(frame);
        } else if (frame.type() == class_2535.LOGIN_ANSWER && !disconnected) {
            class_2960 channel = pendingQueries.remove(frame.id());
            ServerLoginNetworking.LoginQueryResponseHandler receiver = ServerLoginNetworking.receiver(channel);
            if (receiver != null) {
                receiver.receive(server, this, frame.flag(), class_2535.buf(frame.data()), synchronizer, sender);
            }
            finishWhenAnswered();
        }
    }

    /** Host: the connection is gone. */
    public void onClosed() {
        if (playHandler != null) {
            playHandler.onClosed();
        }
    }

    private void finishWhenAnswered() {
        if (disconnected || !pendingQueries.isEmpty()) {
            return;
        }
        // This blocks the server thread on each future in turn. Fabric's login addon instead polls
        // them each tick and finishes once all are done.
        for (Future<?> wait : waits) {
            try {
                wait.get();
            } catch (Exception e) {
                method_14380(class_2561.method_43470("Login failed: " + e.getMessage()));
                return;
            }
        }
        // Unlike the real handler, no encryption, authentication or compression setup comes before
        // success.
        connection.send(class_2535.LOGIN_SUCCESS, 0, name, false, new byte[0]);
        playHandler = new class_3244(server, connection, name);
        playHandler.join();
    }
}

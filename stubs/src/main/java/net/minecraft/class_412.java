// Stand-in for Minecraft's net.minecraft.client.gui.screen.multiplayer.ConnectScreen (class_412): connects over
// loopback and logs in; login queries go to the ClientLoginNetworking receivers on the network thread.
package net.minecraft;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;

public class class_412 extends class_437 {

    private final class_437 parent;

    private class_412(class_437 parent) {
        super(class_2561.method_43470("Connecting to the server..."));
        this.parent = parent;
    }

    /** connect */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
            boolean quickPlay, class_9112 cookieStorage) {
        // quickPlay and cookieStorage are ignored here, unlike in ConnectScreen.
        client.setCurrentServerEntry(info);
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        Thread thread = new Thread(() -> screen.connect(client, address), "Server Connector");
        thread.setDaemon(true);
        thread.start();
    }

    private void connect(class_310 client, class_639 address) {
        class_635 loginHandler = new class_635();
        boolean loggedIn = false;
        String reason = null;
        // The host goes straight to a Socket with no SRV lookup, which ConnectScreen does through
        // its address resolver.
        try (Socket socket = new Socket(address.method_2952(), address.method_2954())) {
            class_2535 connection = new class_2535(socket.getInputStream(), socket.getOutputStream(), socket);
            connection.send(class_2535.HELLO, 0, client.getUsername(), false, new byte[0]);
            while (true) {
                class_2535.Frame frame = connection.read();
                if (frame.type() == class_2535.LOGIN_QUERY) {
                    ClientLoginNetworking.LoginQueryRequestHandler receiver =
                            ClientLoginNetworking.receiver(class_2535.channel(frame.text()));
                    // Listeners a receiver adds through the last argument are dropped. Fabric
                    // notifies them once the answer has been sent.
                    CompletableFuture<class_2540> answer = receiver == null
                            ? CompletableFuture.completedFuture(null)
                            : receiver.receive(client, loginHandler, class_2535.buf(frame.data()), callback -> {
                            });
                    answer.thenAccept(buf -> connection.send(class_2535.LOGIN_ANSWER, frame.id(), "", buf != null,
                            buf != null ? class_2535.bytes(buf) : new byte[0]));
                } else if (frame.type() == class_2535.LOGIN_SUCCESS) {
                    loggedIn = true;
                    client.execute(() -> client.joinWorld(connection));
                } else if (frame.type() == class_2535.PAYLOAD) {
                    client.execute(() -> client.receivePayload(frame));
                } else if (frame.type() == class_2535.DISCONNECT) {
                    reason = frame.text();
                }
            }
        } catch (EOFException e) {
            // closed by the server
        } catch (IOException e) {
            reason = reason != null ? reason : e.getMessage();
        }
        String title = loggedIn ? "Disconnected" : "Failed to connect to the server";
        String shownReason = reason != null ? reason : "Connection lost";
        client.execute(() -> client.disconnected(new class_419(parent, class_2561.method_43470(title),
                class_2561.method_43470(shownReason))));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        drawCentered(context, field_22785.getString(), field_22790 / 2 - 10, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}

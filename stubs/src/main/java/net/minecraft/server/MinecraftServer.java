// Stand-in for Minecraft's dedicated net.minecraft.server.MinecraftServer: listens on 127.0.0.1, takes each
// connection through the login and the play phase, and runs its tasks, the events and the receivers on the
// server thread.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_2535;
import net.minecraft.class_3248;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host: accepts players on the port and runs the server thread until stop. */
    public void run(int port) throws IOException {
        // This binds only to loopback. A dedicated server binds to its server-ip setting, or to
        // every interface when that is empty.
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        LOGGER.info("Starting Minecraft server on 127.0.0.1:{}", serverSocket.getLocalPort());
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own reading thread here, where the real server uses
                    // Netty event loops.
                    new Thread(() -> handle(socket), "Netty Server IO").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Server Connection Acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Done! For help, type \"help\"");
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                LOGGER.error("Error on the server thread", e);
            }
        }
        serverSocket.close();
        LOGGER.info("Stopping server");
    }

    /** Host: ends the server thread. */
    public void stop() {
        execute(() -> running = false);
    }

    private void handle(Socket socket) {
        class_3248 handler = null;
        try {
            class_2535 connection = new class_2535(socket.getInputStream(), socket.getOutputStream(), socket);
            while (true) {
                class_2535.Frame frame = connection.read();
                if (frame.type() == class_2535.HELLO) {
                    class_3248 login = new class_3248(this, connection, frame.text());
                    handler = login;
                    execute(login::start);
                } else if (handler != null) {
                    class_3248 login = handler;
                    execute(() -> login.onFrame(frame));
                }
            }
        } catch (IOException e) {
            if (handler != null) {
                execute(handler::onClosed);
            }
        }
    }
}

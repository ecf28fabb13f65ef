/*
 * Stand-in (test only, not part of the app): the far end of a TCP device link, e.g. a payment
 * terminal or network printer reached over Transport. It listens on 127.0.0.1, accepts one
 * connection, keeps every byte it receives and writes back what the test gives it.
 */
package links;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class TcpPeer implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket socket;

    public TcpPeer() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                socket = server.accept();
                InputStream in = socket.getInputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0; ) {
                    synchronized (received) {
                        received.write(b, 0, n);
                        received.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits up to 5 s until at least n bytes came in; returns what came. */
    public byte[] received(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (received) {
            while (received.size() < n && System.currentTimeMillis() < end) received.wait(100);
            return received.toByteArray();
        }
    }

    public void send(byte[] b) throws Exception {
        socket.getOutputStream().write(b);
        socket.getOutputStream().flush();
    }

    @Override
    public void close() throws Exception {
        if (socket != null) socket.close();
        server.close();
    }
}

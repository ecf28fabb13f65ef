/*
 * Stand-in (test only, not part of the app): a connector box ("dock") in its TCP network mode,
 * listening on 127.0.0.1. It speaks only the framing DeviceConnection uses (four 0xFE bytes, type,
 * slot, 16-bit length, 32-bit sequence, payload, byte sum and XOR; a 0xFE run is escaped with
 * 0xFF) and answers on slot 0: the one-byte ping (empty reply), command 0 (device info: 4 serial
 * ports, 1 network port, its name) and command 2 (licence check). It holds no valid key and
 * accepts none: every key gets licence state 0, as a box answers a key that is not valid for it.
 * Every slot-0 request it receives is kept for the test to read.
 */
package links;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class DockBox implements AutoCloseable {
    private final ServerSocket server;
    private final String name;
    /** Payloads of the slot-0 requests received, in order. */
    public final List<byte[]> requests = new ArrayList<>();

    public DockBox(String name) throws Exception {
        this.name = name;
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        try (Socket s = server.accept()) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int fe = 0, type = -1, b;
            while ((b = in.read()) >= 0) {
                if (b == 0xFE) {
                    if (fe == 4) { type = -1; continue; }   // a fifth 0xFE: hunt for a frame start
                    if (++fe == 4) continue;
                } else if (fe == 4) {
                    fe = 0;
                    if (type < 0) { if (b <= 1) { type = b; frame.reset(); } continue; }
                    if (b != 0xFF) { type = -1; continue; }
                    b = 0xFE;                                // escaped 0xFE data byte
                } else {
                    fe = 0;
                }
                if (type < 0) continue;
                frame.write(b);
                byte[] f = frame.toByteArray();
                if (f.length >= 9 && f.length == 9 + ((f[1] & 0xff) | (f[2] & 0xff) << 8)) {
                    handle(out, type, f);
                    type = -1;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void handle(OutputStream out, int type, byte[] f) throws Exception {
        int len = f.length - 9;
        byte sum = (byte) type, xor = (byte) -type;
        for (int i = 0; i < 7 + len; i++) { sum += f[i]; xor ^= f[i]; }
        if (type != 0 || f[0] != 0 || sum != f[7 + len] || xor != f[8 + len] || len == 0) return;
        byte[] p = new byte[len];
        System.arraycopy(f, 7, p, 0, len);
        synchronized (requests) {
            requests.add(p);
            requests.notifyAll();
        }
        byte[] reply = new byte[0];
        if (len >= 3 && p[2] == 0) {
            byte[] n = name.getBytes("US-ASCII");
            reply = new byte[7 + n.length];
            reply[0] = 5;          // header length
            reply[2] = 4;          // serial ports
            reply[4] = 1;          // network ports
            reply[6] = (byte) n.length;
            System.arraycopy(n, 0, reply, 7, n.length);
        } else if (len >= 3 && p[2] == 2) {
            reply = new byte[4];   // licence state 0: not licensed for this key
        }
        send(out, f, reply);
    }

    /** A type 1 frame with the request's slot and sequence. */
    private static void send(OutputStream out, byte[] req, byte[] payload) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(req[0]);
        body.write(payload.length);
        body.write(payload.length >> 8);
        body.write(req, 3, 4);
        body.write(payload);
        byte[] h = body.toByteArray();
        byte sum = 1, xor = -1;
        for (byte x : h) { sum += x; xor ^= x; }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {-2, -2, -2, -2, 1});
        int run = 0;
        for (byte x : h) run = put(o, x, run);
        run = put(o, sum, run);
        put(o, xor, run);
        out.write(o.toByteArray());
        out.flush();
    }

    private static int put(ByteArrayOutputStream o, byte x, int run) {
        o.write(x);
        if (x != -2) return 0;
        if (++run < 4) return run;
        o.write(-1);
        return 0;
    }

    /** Waits (bounded) until at least n slot-0 requests have arrived; returns how many did. */
    public int awaitRequests(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (requests.size() < n && System.currentTimeMillis() < end) requests.wait(100);
            return requests.size();
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}

/*
 * STAND-IN for a GPE card terminal on the network (GpeTerminal, id 3), for tests only.
 * A TCP server on 127.0.0.1 that reads the STX..ETX frames the app sends ("B001", 8-byte terminal id,
 * 12-byte session code, 4 hex flags, 4 hex payload length, 4 hex CRC-16/XMODEM of the payload, then
 * FS-separated one-letter fields) and answers per that protocol: every request gets an acknowledge frame,
 * then a final "B201" frame with the result code R that echoes the session code; an R103 request gets the
 * last frame again; the POS's empty acknowledgement of a final frame is acknowledged once, which ends the
 * session. It keeps its own batch: sales (T00), refunds (T04), reversal of a sale it holds (T10, by F id and
 * amount), the Z report (T60) from the batch totals, which then clears it, and print-last (T16 K02/K03).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GpeTerminalStub implements AutoCloseable {
    private static final char FS = 0x1C;
    private static final String ID = "GPE00001";

    private final ServerSocket server;
    /** Operation of every request, in order: the T field, with the K field for T16 (e.g. "00", "10", "60", "16/02"). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Sales and refunds held in the batch: id -> amount (negative = refund). */
    public final Map<String, Long> batch = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    private String lastSlip = null;
    private int nextId = 1;

    public GpeTerminalStub() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "GpeTerminalStub");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                serve(s.getInputStream(), s.getOutputStream());
            } catch (Exception e) {
                // connection ended; wait for the next session
            }
        }
    }

    /** One session: one connection of the POS. */
    private void serve(InputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream frame = null;
        String last = null;
        boolean finalSent = false;
        for (int b; (b = in.read()) >= 0; ) {
            if (b == 2) {
                frame = new ByteArrayOutputStream();
                continue;
            }
            if (frame == null) continue;
            if (b != 3) {
                frame.write(b);
                continue;
            }
            String body = new String(frame.toByteArray(), "ISO-8859-1");
            frame = null;
            if (body.length() < 36 || !body.startsWith("B001")) continue;
            String session = body.substring(12, 24), payload = body.substring(36);
            int crc = Integer.parseInt(body.substring(32, 36), 16);
            if (payload.isEmpty() ? crc != 0xA5A5 : crc != crc(payload)) continue;   // damaged: the POS asks again
            Map<Character, String> f = new LinkedHashMap<>();
            for (String part : payload.split(String.valueOf(FS)))
                if (!part.isEmpty()) f.put(part.charAt(0), part.substring(1));
            String reply;
            if (f.isEmpty()) {                       // the POS acknowledges our final frame
                if (!finalSent) continue;
                finalSent = false;
                reply = frame(session, "B001", "");
            } else if (f.size() == 1 && "103".equals(f.get('R'))) {
                if (last == null) continue;
                reply = last;                        // the POS missed our last frame
            } else {
                out.write(frame(session, "B001", "").getBytes("ISO-8859-1"));   // acknowledge the request
                reply = last = frame(session, "B201", operate(f));
                finalSent = true;
            }
            out.write(reply.getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    /** Carries out one request and returns the fields of the final answer. */
    private synchronized String operate(Map<Character, String> f) {
        String t = f.get('T');
        requests.add("16".equals(t) ? t + "/" + f.get('K') : t);
        StringBuilder r = new StringBuilder();
        String slip;
        switch (t) {
            case "00":
            case "04": {
                long amount = Long.parseLong(f.get('B'));
                String id = String.format("%08d", nextId++);
                batch.put(id, t.equals("04") ? -amount : amount);
                r.append(FS).append('F').append(id).append(FS).append("P************5678").append(FS).append("JVISA")
                        .append(FS).append('i').append(700000 + nextId);
                slip = "\\c\\bGPE " + ID + "\n" + (t.equals("04") ? "REFUND " : "SALE ") + money(amount)
                        + "\n#{P}\n#{J}\nID " + id + "\n${SEPAR}";
                break;
            }
            case "10": {
                String id = f.get('F');
                Long amount = id == null ? null : batch.get(id);
                if (amount == null || Math.abs(amount) != Long.parseLong(f.get('B'))) {
                    return FS + "R100";
                }
                batch.remove(id);
                r.append(FS).append('F').append(id);
                slip = "\\c\\bGPE " + ID + "\nREVERSAL " + money(Math.abs(amount)) + "\nID " + id;
                break;
            }
            case "60": {
                long sum = 0;
                for (long a : batch.values()) sum += a;
                slip = "\\c\\bZ REPORT\nCOUNT " + batch.size() + "\nTOTAL " + money(sum);
                batch.clear();
                break;
            }
            case "16":
                if (lastSlip == null) return FS + "R100";
                slip = lastSlip;
                break;
            default:
                return FS + "R500";
        }
        lastSlip = slip;
        return FS + "R000" + r + FS + 't' + slip;
    }

    private static String money(long cents) {
        return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    private static String frame(String session, String kind, String payload) {
        int crc = payload.isEmpty() ? 0 : crc(payload);
        return "\u0002" + kind + ID + session + "0000" + String.format("%04X%04X", payload.length(), crc) + payload + "\u0003";
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0, MSB first. */
    private static int crc(String s) {
        int crc = 0;
        for (int i = 0; i < s.length(); i++) {
            crc ^= (s.charAt(i) & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }
}

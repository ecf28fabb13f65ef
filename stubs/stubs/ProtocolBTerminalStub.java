/*
 * STAND-IN for a "Protocol B" card terminal on the network (ProtocolBTerminal, id 8), for tests only.
 * A TCP server on 127.0.0.1 that reads the STX..ETX frames the app sends ("B<type>01", 8-byte station id,
 * 12-byte stamp, 4 hex flags, 4 hex field length, 4 hex trailer, FS-separated tagged fields) and answers per
 * that protocol: type 2 final answers with a result code, receipt lines served on type 3 requests as type 4
 * pages, header-only type 0 acknowledgements ignored. It keeps one batch of sales so reversals, the last
 * receipt and X/Z reports answer from what it was really asked.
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

public class ProtocolBTerminalStub implements AutoCloseable {
    private static final char FS = 0x1C, GS = 0x1D;
    private static final String STATION = "TERM0001";

    private final ServerSocket server;
    /** Transaction types (T field) of every request, in order, e.g. "80", "00", "82". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Result code to answer the next sale/refund with (0 = approved); reset after use. */
    public volatile int declineNext = 0;
    /** Set bit 1 (signature needed) in the next approved sale. */
    public volatile boolean askSignature = false;

    private final Map<String, Long> batch = new LinkedHashMap<>(); // card id -> amount (negative = refund)
    private String lastId = null, lastReceiptNo = null;
    private List<String> pendingLines = new ArrayList<>(); // lines of the last slip, served on type 3
    private List<String> lastTxSlip = new ArrayList<>();   // slip of the last sale/refund/reversal
    private int nextId = 1;

    public ProtocolBTerminalStub() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "ProtocolBTerminalStub");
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

    private void serve(InputStream in, OutputStream out) throws Exception {
        ByteArrayOutputStream frame = null;
        for (int b; (b = in.read()) >= 0; ) {
            if (b == 2) {
                frame = new ByteArrayOutputStream();
            } else if (frame != null && b == 3) {
                String reply = answer(new String(frame.toByteArray(), "ISO-8859-1"));
                frame = null;
                if (reply != null) {
                    out.write(reply.getBytes("ISO-8859-1"));
                    out.flush();
                }
            } else if (frame != null) {
                frame.write(b);
            }
        }
    }

    /** Parses one request body and returns the framed answer, or null for an acknowledgement. */
    private synchronized String answer(String body) {
        if (body.length() < 36 || body.charAt(0) != 'B') return null;
        int type = Character.digit(body.charAt(1), 16);
        int flags = Integer.parseInt(body.substring(24, 28), 16);
        Map<Character, String> f = new LinkedHashMap<>();
        String tag = null;
        if (body.length() > 37) {
            for (String part : body.substring(37).split(String.valueOf(FS))) {
                if (part.isEmpty()) continue;
                if (part.charAt(0) == '9') {
                    for (String sub : part.substring(1).split(String.valueOf(GS)))
                        if (sub.length() >= 1 && sub.charAt(0) == 't') tag = sub.substring(1);
                } else {
                    f.put(part.charAt(0), part.substring(1));
                }
            }
        }
        if (type == 0) return null; // acknowledgement
        if (type == 3) return linesPage(tag);
        String t = f.get('T');
        requests.add(t);
        int code = 0;
        StringBuilder fields = new StringBuilder();
        int replyFlags = 0;
        switch (Integer.parseInt(t)) {
            case 80: // open the transaction session
                break;
            case 0:  // sale
            case 4: { // refund
                long amount = Long.parseLong(f.get('B'));
                if ((flags & 0x8000) == 0 || declineNext != 0) {
                    code = declineNext != 0 ? declineNext : 500;
                    declineNext = 0;
                    break;
                }
                lastId = String.format("%08d", nextId++);
                lastReceiptNo = f.get('S');
                long signed = t.equals("04") ? -amount : amount;
                batch.put(lastId, signed);
                fields.append(FS).append('F').append(lastId).append(FS).append("P************1234")
                        .append(FS).append("JCARD HOLDER").append(FS).append("i").append(100000 + nextId);
                slip((t.equals("04") ? "REFUND " : "SALE ") + money(amount), "RRN " + lastId);
                lastTxSlip = pendingLines;
                replyFlags = 2 | (askSignature ? 1 : 0);
                askSignature = false;
                break;
            }
            case 10: { // reversal of a batch entry by its id
                String id = f.get('F');
                Long amount = id == null ? null : batch.get(id);
                if (amount == null || Math.abs(amount) != Long.parseLong(f.get('B'))) {
                    code = 100;
                    break;
                }
                batch.remove(id);
                slip("REVERSAL " + money(Math.abs(amount)), "RRN " + id);
                lastTxSlip = pendingLines;
                replyFlags = 2;
                break;
            }
            case 82: // last transaction
                if (lastId == null) { code = 100; break; }
                fields.append(FS).append('F').append(lastId).append(FS).append('S').append(lastReceiptNo);
                pendingLines = lastTxSlip;
                replyFlags = 2;
                break;
            case 60: // Z report closes the batch
            case 65: { // X report
                long sum = 0;
                for (long a : batch.values()) sum += a;
                slip(t.equals("60") ? "Z REPORT" : "X REPORT", "COUNT " + batch.size(), "TOTAL " + money(sum));
                if (t.equals("60")) batch.clear();
                replyFlags = 2;
                break;
            }
            case 90:
                fields.append(FS).append("gTMS call done");
                break;
            case 95:
                fields.append(FS).append("gConnection OK");
                break;
            default:
                code = 500;
        }
        fields.insert(0, FS + String.format("R%03d", code));
        return frame(2, replyFlags, fields.toString());
    }

    private void slip(String... lines) {
        pendingLines = new ArrayList<>();
        pendingLines.add("1" + "TERMINAL " + STATION);
        for (String l : lines) pendingLines.add("0" + l);
    }

    /** Type 4 page: the merchant list "M" and customer list "C" both carry the last slip in one page. */
    private String linesPage(String tag) {
        StringBuilder sb = new StringBuilder();
        sb.append(FS).append('9');
        for (String l : pendingLines) sb.append(GS).append('T').append(l);
        sb.append(GS).append("t0");
        return frame(4, 0, sb.toString());
    }

    private static String money(long cents) {
        return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    private static String frame(int type, int flags, String fields) {
        return "\u0002B" + type + "01" + STATION + "261212000000" + String.format("%04X%04X%04X", flags, fields.length(), 42405)
                + fields + "\u0003";
    }
}

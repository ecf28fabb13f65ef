/*
 * Runs card payments and terminal reports over a link supplied by Connectors, using frames of the
 * form STX, a 36-byte ASCII header, fields separated by 0x1C, then ETX, with a CRC-16 (polynomial
 * 0x1021) over the fields. Each public operation fills a Reply as the request and hands it to
 * transact. transact calls openSession, then sendRequest, then reads frames with readFrame, checks
 * them with parseReply and maps statuses in handleError. It prints any receipt body through
 * printLines and leaves closeSession2 to a background thread once a final reply arrives.
 * sessionCode and terminalId are fixed per session and checked against every reply, and
 * pendingFrame keeps unread link bytes between reads.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;

import com.DorteNex.cloud.Connectors.PacketBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Terminal driver built only through the list entry from createDriver, because the constructor is
 * private.
 */
class GpeTerminal extends ActionRouter.Terminal {
    /**
     * sessionCode is twelve digits (year, month, day, hour, minute and second, two each) and fills
     * header bytes 12 to 23. terminalId is eight spaces until the first reply that carries a
     * non-blank serial.
     */
    private String sessionCode, terminalId;
    /**
     * Link chunk still being read; its unread bytes after an ETX stay here for the next readFrame
     * call, and it is recycled and cleared when a session opens or closes.
     */
    private PacketBuffer pendingFrame = null;
    /**
     * Used only to decode received frames for the log; openSession sets it to ASCII on first use.
     */
    private Charset charset = null;

    /**
     * Monitor used to wait for the link's ready flag to clear between sessions and to wait for the
     * answer to the print error dialog.
     */
    private final Object lock = new Object();
    /**
     * Set by the print error dialog callbacks; true ends the printLines retry loop.
     */
    private boolean failed;

    private GpeTerminal() {
    }

    /**
     * Serves both as an outgoing request and as a parsed reply. The value -1 (or null) means
     * absent: sendRequest omits such fields and parseReply leaves them unset. flagsA holds the
     * header tag read as hex, and bodyStart and bodyLength locate the 't' field inside the frame.
     */
    private final class Reply {
        long counter = -1, receiptNumber = -1, amountValue = -1;
        String idCode = null, authText = null, longText = null, nameText = null, payText = null, aText = null;
        String body = null, serialNo, sessionEcho, headerTag, charsetName, errorText = null;
        int channel = -1, status = -1, moreFlag = -1, mode = -1, uCode = -1, kCode = -1, flagsA = 0;
        int bodyStart = 0, bodyLength = 0;
        String accountCode = null;
        long bValue = -1;
    }

    /**
     * Link that hex-logs each incoming chunk as "<-" and each outgoing buffer as "->" before
     * passing it to the base class. Logging exceptions are swallowed so they never stop a
     * transfer.
     */
    private final class LoggingLink extends Connectors {
        @Override
        void signalReady() {
            super.signalReady();
        }

        @Override
        void pauseIfReady() {
            super.pauseIfReady();
        }

        @Override
        void reset() {
            super.reset();
        }

        @Override
        PacketBuffer enqueue(PacketBuffer data) {
            try {
                // Only the filled part of the buffer, up to writePos, is logged.
                if (data != null) GpeTerminal.this.logHex("<-", data.data, data.writePos);
            } catch (Exception ignore) {
            }
            return super.enqueue(data);
        }

        @Override
        PacketBuffer exchange(PacketBuffer outgoing) throws Exception {
            try {
                if (outgoing != null) GpeTerminal.this.logHex("->", outgoing.data, outgoing.writePos);
            } catch (Exception ignore) {
            }
            return super.exchange(outgoing);
        }
    }

    /**
     * Sends a request whose only field is T60; the reply returned by transact is not kept.
     */
    private final void sendReport(boolean zReport) throws Exception {
        Reply reply = new Reply();
        reply.mode = 60;
        transact(reply);
    }

    /**
     * Decodes an ASCII decimal slice, returning -1 when it is empty or not a number. For example
     * "000000012345" gives 12345 and "12a" gives -1, which callers cannot tell apart from an
     * absent field.
     */
    private final long parseLongField(byte[] data, int start, int len) {
        try {
            return Long.parseLong(new String(data, start, len));
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Frame arrives without STX and ETX: bytes 0-3 hold B001 or B201, 4-11 the serial, 12-23 the
     * session echo, 24-27 a hex tag, 28-31 the hex payload length, 32-35 the hex CRC, 36 the first
     * 0x1C, then the fields. Any mismatch returns null, and transact treats null like a missing
     * reply.
     */
    private final Reply parseReply(byte[] frame) {
        // 0x24 is 36, the header size without the first separator.
        if (frame == null || frame.length < 0x24) return null;
        new String(frame, AppState.ASCII_CHARSET);
        String prefix = new String(frame, 0, 4);
        if (!prefix.equals("B001") && !prefix.equals("B201")) return null;

        Reply reply = new Reply();
        reply.serialNo = new String(frame, 4, 8);
        // A blank serial is always accepted. The first non-blank one becomes terminalId, and any
        // later different one rejects the frame.
        if (!reply.serialNo.equals("        ")) {
            if (terminalId.equals("        "))
                terminalId = reply.serialNo;
            else if (!terminalId.equals(reply.serialNo))
                return null;
        }
        reply.sessionEcho = new String(frame, 12, 12);
        // Replies echoing a different session code are dropped, so leftovers from an earlier
        // session are not taken as answers.
        if (!reply.sessionEcho.equals(sessionCode)) return null;

        reply.headerTag = new String(frame, 24, 4);
        // If the tag does not parse as hex, flagsA stays 0.
        try {
            reply.flagsA = Integer.parseInt(reply.headerTag, 16);
        } catch (Exception ignore) {
        }

        int payloadLen = -1, expectedCrc = -1, declaredLen;
        try {
            expectedCrc = Integer.parseInt(new String(frame, 32, 4), 16);
            payloadLen = Integer.parseInt(new String(frame, 28, 4), 16);
            declaredLen = payloadLen;
        } catch (Exception ignore) {
            declaredLen = 0;
        }
        // payloadLen stays -1 when either hex field fails to parse, so the frame is rejected.
        if (payloadLen < 0) return null;

        // The checksum length comes from the frame itself, counting from byte 36. For example a
        // 50-byte frame gives 50 - 37 + 1 = 14 bytes, indices 36 to 49, while declaredLen keeps
        // the header value.
        int totalLen = frame.length - 37;
        if (payloadLen != totalLen + 1) payloadLen = totalLen + 1;

        // Reached only for a 36-byte frame. Such a frame has no fields and must carry CRC 0 or
        // 0xA5A5, the value sendRequest uses for an empty payload.
        if (payloadLen == 0) {
            if (expectedCrc != 0 && expectedCrc != 0xA5A5) return null;
            return reply;
        }

        // CRC-16 with polynomial 0x1021, starting at 0, most significant bit first. Each byte goes
        // into the high half (the 0xFF00 mask removes sign extension), then eight shifts XOR in
        // 0x1021 whenever the top bit was set.
        short crc = 0;
        for (int i = 0; i < payloadLen; ++i) {
            crc ^= (short) (((short) (frame[i + 37 - 1] << 8)) & (short) 0xFF00);
            for (int b = 0; b < 8; ++b) {
                short sign = (short) (crc & (short) 0x8000);
                crc = (short) ((crc << 1) & (short) 0xFFFE);
                if (sign != 0) crc ^= (short) 0x1021;
            }
        }
        // bytes missing up to the declared length count as zeros
        for (int i = payloadLen; i < declaredLen; ++i) {
            // When the header declares more bytes than arrived, for example 0x10 against 14
            // present, the two missing bytes are run through the CRC as zeros.
            crc ^= (short) 0;
            for (int b = 0; b < 8; ++b) {
                short sign = (short) ((crc << 1) & (short) 0xFFFE);
                if ((short) (crc & (short) 0x8000) != 0) {
                    crc = (short) (sign ^ (short) 0x1021);
                } else {
                    crc = sign;
                }
            }
        }

        // Compared as an unsigned 16-bit value, because crc is a signed short.
        if (expectedCrc != (0xFFFF & crc)) return null;
        if (frame[36] != 0x1C) return null;
        int pos = 37;
        int separatorCount = 0;
        // Each field runs from pos to the next 0x1C or to the end of the frame; its first byte is
        // the code letter and the rest is the value. For example "R000" sets status 0, and "T05"
        // sets mode 5.
        while (pos < frame.length) {
            // separatorCount ends on the index of the separator, or on frame.length for the last
            // field.
            for (separatorCount = pos; separatorCount < frame.length && frame[separatorCount] != 0x1C; ++separatorCount) {

            }
            // empty fields are skipped
            if (separatorCount != pos && separatorCount != pos + 1) {
                byte code = frame[pos];
                switch (code) {
                    case (byte) 'a':
                        reply.aText = new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'F':
                        reply.idCode = new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'U':
                        reply.uCode = (int) parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'E':
                        parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'q':
                        // Both 'q' and 'g' fill errorText, so the later one in the frame wins.
                        reply.errorText = new String(frame, pos + 1, separatorCount - pos - 1, AppState.ASCII_CHARSET);
                        break;
                    case (byte) 'L':
                        reply.longText = new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'T':
                        reply.mode = (int) parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'f':
                        reply.charsetName = new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'R':
                        reply.status = (int) parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'H':
                        new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'g':
                        reply.errorText = new String(frame, pos + 1, separatorCount - pos - 1, AppState.ASCII_CHARSET);
                        break;
                    case (byte) 's':
                        parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'P':
                        reply.payText = new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'n':
                        reply.amountValue = parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 'i':
                        reply.receiptNumber = parseLongField(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    case (byte) 't':
                        // Only the position of the receipt text is stored here; it is decoded
                        // after the scan.
                        reply.bodyStart = pos + 1;
                        reply.bodyLength = separatorCount - pos - 1;
                        break;
                    case (byte) 'J':
                        reply.authText = new String(frame, pos + 1, separatorCount - pos - 1);
                        break;
                    default:
                        break;
                }
            }
            // Steps past the separator. For the last field this passes frame.length and ends the
            // loop.
            pos = separatorCount + 1;
        }
        if (reply.bodyLength != 0) {
            String charsetName = reply.charsetName;
            if (charsetName != null) {
                try {
                    Charset.forName(charsetName);
                } catch (Exception ignore) {
                }
            }
            // The body is decoded as ASCII.
            reply.body = new String(frame, reply.bodyStart, reply.bodyLength, AppState.ASCII_CHARSET);
        }
        return reply;
    }

    /**
     * Opens the link for one exchange. It closes any previous log, requires a connected link,
     * waits up to 20 s for a previous session's ready flag to clear, drops a leftover chunk, sets
     * the link parameters, opens it and sends command byte 3. In network mode (port -2) it then
     * writes the address and port. Last, it resets the session identity and opens the daily log.
     */
    @SuppressLint("DefaultLocale")
    private final void openSession() throws Exception {
        if (charset == null) charset = AppState.ASCII_CHARSET;
        final RandomAccessFile log = logFile;
        if (log != null) {
            try {
                log.close();
                logFile = null;
            } catch (Exception ignore) {
            }
        }
        Connectors dev = state;
        if (dev == null) throw new Exception(AppState.getString2(R.string.e_unexpected));
        if (!dev.connected) throw new Exception(AppState.getString2(R.string.term_notready));

        synchronized (lock) {
            // closeSession2 notifies lock after stopping the link; without a notify the wait ends
            // after 20000 ms, and a ready flag still set then is an error.
            if (state.ready) lock.wait(20000);
            if (state.ready) throw new Exception(AppState.getString2(R.string.e_unexpected));
        }

        if (pendingFrame != null) {
            pendingFrame.recycle();
            pendingFrame = null;
        }

        // Network mode needs an address, checked before the link is touched.
        if (config.port == -2) {
            String pw = config.netAddress;
            if (pw == null || pw.isEmpty()) throw new Exception(AppState.getString2(R.string.eet_err_userparams));
        }
        state.settings.protocol = 2;
        state.settings.offset = 0;
        state.settings.maxSize = 10;
        state.open2();
        state.sendCommand((byte) 3);

        if (config.port == -2) {
            byte[] pw = FileUtils.toAddressBytes(config.netAddress);
            state.write(pw, config.netPort);
        }
        // Blank so the first reply's serial is adopted by parseReply.
        terminalId = "        ";
        sessionCode = String.format("%ty%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis());
        state.waiting = true;
        try {
            // One log file per day, named year_month_day.txt, appended to with a blank entry
            // between sessions. A failure here only leaves the session without a log.
            String logName = String.format("%tY_%<tm_%<td.txt", System.currentTimeMillis());
            File file = new File(AppState.resolveFile("Protocol GPE"), logName);
            logFile = new RandomAccessFile(file, "rw");
            if (logFile.length() > 0) {
                logFile.seek(logFile.length());
                logIndented("");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Turns the reply body into printer lines. Backslash escapes set centering or bold, #{x} lines
     * are replaced by reply fields, ${PAGE} flushes the collected lines and pauses, and ${SEPAR}
     * adds a dash line. On any exception a dialog blocks this thread; confirming stops, and the
     * alternate answer reprints the whole body from the start.
     */
    private final void printLines(Reply reply) {
        if (reply == null) return;
        final String body = reply.body;
        if (body != null) {
            if (reply.bodyLength > 0) {
                while (true) {
                    try {
                        ArrayList<FiscalPrinterController.ReceiptLine> lines = new ArrayList<>();
                        nextLine:
                        for (String rawLine : body.split("\n")) {
                            boolean isCentered = false, isBold = false;
                            String line = rawLine;
                            while (true) {
                                boolean lineUpdated = false;
                                // 0x5C is a backslash. For "\c\bTOTAL" the first pass strips \c
                                // and sets centered, the second strips \b and sets bold, and the
                                // third finds none, giving a centered bold "TOTAL".
                                int escapeIdx = line.indexOf(0x5C);
                                // A backslash that ends the line is kept as text.
                                if (escapeIdx < 0 || escapeIdx + 1 >= line.length()) {
                                    // Placeholders other than a, J, Z and P, or ones whose field
                                    // is null, stay as literal text.
                                    if (line.length() == 4 && line.matches("#\\{.\\}")) {
                                        char ch = line.charAt(2);
                                        if (ch == 'a') {
                                            String aText = reply.aText;
                                            if (aText != null) line = aText;
                                        } else if (ch == 'J') {
                                            String authText = reply.authText;
                                            if (authText != null) line = authText;
                                        } else if (ch == 'Z') {
                                            String serialNo = reply.serialNo;
                                            if (serialNo != null) line = serialNo;
                                        } else if (ch == 'P') {
                                            String payText = reply.payText;
                                            if (payText != null) line = payText;
                                        }
                                    } else if (line.equals("${PAGE}")) {
                                        // Sends the page so far and pauses up to 3 s before
                                        // starting a new page.
                                        FiscalManager.sendLines(lines);
                                        synchronized (this) {
                                            wait(3000);
                                        }
                                        lines = new ArrayList<>();
                                        continue nextLine;
                                    } else if (line.equals("${SEPAR}")) {
                                        lines.add(new FiscalPrinterController.ReceiptLine("-"));
                                        continue nextLine;
                                    }
                                    // Ends the rescan; the escape branch sets false so the line is
                                    // searched again for further escapes.
                                    lineUpdated = true;
                                } else {
                                    // Any escape letter is removed from the text; only c (0x63), b
                                    // (0x62) and s (0x73) change the style.
                                    int esc = line.charAt(escapeIdx + 1);
                                    line = line.substring(0, escapeIdx) + line.substring(escapeIdx + 2);
                                    if (esc == 0x63) {
                                        isCentered = true;
                                    } else if (esc == 0x62) {
                                        isBold = true;
                                    } else if (esc == 0x73) {
                                        // \s resets the style flags
                                        isCentered = false;
                                        isBold = false;
                                    }
                                    lineUpdated = false;
                                }
                                if (lineUpdated) break;
                            }
                            if (!line.isEmpty()) {
                                lines.add(new FiscalPrinterController.ReceiptLine(line, isCentered, isBold, false));
                            }
                        }
                        if (lines.size() > 0) {
                            FiscalManager.sendLines(lines);
                            synchronized (this) {
                                wait(3000);
                            }
                        }
                        return;
                    } catch (Exception e) {
                        // failed is preset to true; each dialog callback then sets the outcome.
                        String msg = FileUtils.errorText(e);
                        failed = true;
                        // A one-element array lets the callbacks set a flag this thread can see;
                        // the while loop around wait guards against spurious wakeups.
                        final boolean[] answered = {false};
                        MessageDialog.showHelpDialog(msg, new MessageDialog.DialogCallback() {
                            @Override
                            void onConfirm() {
                                failed = true;
                                synchronized (lock) {
                                    answered[0] = true;
                                    lock.notifyAll();
                                }
                            }

                            @Override
                            void onAlternate() {
                                failed = false;
                                synchronized (lock) {
                                    answered[0] = true;
                                    lock.notifyAll();
                                }
                            }
                        });
                        try {
                            synchronized (lock) {
                                while (!answered[0]) lock.wait();
                            }
                        } catch (Exception ignored) {
                        }
                        // failed is false only after the alternate answer, and the outer loop then
                        // prints the body again.
                        if (failed) return;
                    }
                }
            }
        }
    }

    /**
     * Writes a 0x1C and then the field, whose first character is its code letter, so the bounds
     * are compared with one added. For example "T60" has 3 bytes against [2+1, 2+1] and passes,
     * while an out-of-range field throws before anything is written.
     */
    private final void addField(final PacketBuffer out, String content, int minLen, int maxLen) throws Exception {
        byte[] bytes = content.getBytes();
        if (bytes.length < minLen + 1 || bytes.length > maxLen + 1) throw new Exception(AppState.getString2(R.string.e_unexpected));
        out.writeByte(0x1C);
        out.writeBytes(bytes);
    }

    /**
     * Returns the bytes between STX (0x02) and ETX (0x03), both excluded, taking link chunks from
     * the queue under queueLock. Bytes before the first STX are skipped, a new STX restarts the
     * buffer, and null means no chunk came before the timeout.
     */
    private final byte[] readFrame(long timeoutSec) throws InterruptedException {
        // Dividing nanoTime by 1,000,000 gives milliseconds; the remaining wait is computed from
        // start on each pass.
        long start = System.nanoTime() / 0xF4240;
        ByteArrayOutputStream buffer = null;
        while (true) {
            PacketBuffer chunk = pendingFrame;
            if (chunk == null || chunk.readPos >= chunk.writePos) {
                // Milliseconds left. For timeoutSec 15 with 4000 ms already gone, this is 11000.
                long remaining = 1000 * timeoutSec + start - System.nanoTime() / 0xF4240;
                PacketBuffer newQueue;
                if (remaining < 0) return null;
                synchronized (state.queueLock) {
                    if (state.queueHead == null) state.queueLock.wait(remaining);
                    newQueue = state.queueHead;
                    if (newQueue == null) return null;
                    // The chunk is taken off the queue here, so this terminal now owns it and
                    // recycles it when a session opens or closes.
                    pendingFrame = newQueue;
                    state.queueHead = newQueue.next;
                }
            }
            byte b = pendingFrame.readByte();
            if (b == (byte) 0x02) {
                buffer = new ByteArrayOutputStream();

            } else {
                // Bytes before the first STX are dropped.
                if (buffer == null) continue;
                if (b == (byte) 0x03) {
                    byte[] frame = buffer.toByteArray();
                    log("<- " + new String(frame, charset));
                    return frame;
                }
                buffer.write(b);
            }
        }
    }

    /**
     * Builds the fields first, starting at offset 37 to leave room for STX and the 36-byte header.
     * It then rewinds to write the header with the payload length and CRC, moves past the payload
     * and appends ETX. Set fields are written in a fixed order, and an empty payload gets CRC
     * 0xA5A5.
     */
    @SuppressLint("DefaultLocale")
    private final void sendRequest(Reply reply) throws Exception {
        short crc;
        int payloadLen;
        PacketBuffer buffer = PacketBuffer.obtain();
        PacketBuffer response;
        try {
            buffer.writePos = 37;
            if (reply != null) {
                // Amount field with 1 to 18 digits; for example counter 12345 gives "B12345".
                if (reply.counter >= 0)
                    addField(buffer, String.format("B%d", reply.counter), 1, 18);
                if (reply.idCode != null)
                    addField(buffer, "F" + reply.idCode, 8, 8);
                if (reply.channel >= 0)
                    addField(buffer, String.format("I%03d", reply.channel), 3, 3);
                if (reply.longText != null)
                    addField(buffer, "L" + reply.longText, 75, 75);
                if (reply.moreFlag >= 0)
                    addField(buffer, String.format("S%d", reply.moreFlag), 1, 10);
                if (reply.mode >= 0)
                    addField(buffer, String.format("T%02d", reply.mode), 2, 2);
                if (reply.status >= 0)
                    addField(buffer, String.format("R%03d", reply.status), 3, 3);
                if (reply.bValue >= 0)
                    addField(buffer, String.format("b%d", reply.bValue), 1, 18);
                // Zero padded to nine digits; receiptNumber 42 gives "i000000042".
                if (reply.receiptNumber >= 0)
                    addField(buffer, String.format("i%09d", reply.receiptNumber), 9, 9);
                if (reply.amountValue >= 0)
                    addField(buffer, String.format("n%012d", reply.amountValue), 12, 12);
                if (reply.accountCode != null)
                    addField(buffer, "A" + reply.accountCode, 2, 2);
                if (reply.nameText != null)
                    addField(buffer, "N" + reply.nameText, 1, 20);
                if (reply.uCode >= 0)
                    addField(buffer, String.format("U%03d", reply.uCode), 3, 3);
                if (reply.kCode >= 0)
                    addField(buffer, String.format("K%02d", reply.kCode), 2, 2);
                // Counts each separator with its field; a single "T60" field gives 4.
                payloadLen = buffer.writePos - 37;
                if (payloadLen > 0) {
                    crc = 0;
                    for (int i = 0; i < payloadLen; ++i) {
                        crc ^= (short) ((short) (buffer.data[i + 37] << 8) & 0xFF00);
                        for (int b = 0; b < 8; ++b) {
                            short sign = (short) (0x8000 & crc);
                            crc = (short) ((crc << 1) & 0xFFFE);
                            if (sign != 0) crc = (short) (crc ^ 0x1021);
                        }
                    }
                } else {
                    crc = (short) 0xA5A5;
                }
            } else {
                crc = (short) 0xA5A5;
                payloadLen = 0;
            }
            // The header is written over bytes 0 to 36 after the payload was placed.
            buffer.writePos = 0;
            buffer.writeByte(0x02);
            buffer.writeBytes("B001".getBytes());
            buffer.writeBytes(terminalId.getBytes());
            buffer.writeBytes(sessionCode.getBytes());
            // Tag slot, always zero in requests.
            buffer.writeBytes("0000".getBytes());
            // Four hex digits; a length of 4 becomes "0004", and the CRC follows in the same form.
            buffer.writeBytes(String.format("%04X", payloadLen).getBytes());
            buffer.writeBytes(String.format("%04X", crc & 0xFFFF).getBytes());
            // 0x25 is 37: STX plus 36 header bytes must end exactly where the payload starts.
            if (buffer.writePos != 0x25) throw new Exception(AppState.getString2(R.string.e_unexpected));
            // Moves past the payload already written, so ETX lands right after it.
            buffer.writePos += payloadLen;
            buffer.writeByte(0x03);
            // Logs the frame without STX and ETX.
            log("-> " + new String(buffer.data, 1, buffer.writePos - 2));
            response = state.exchange(buffer);
        } finally {
            buffer.recycle();
        }
        // Replies come through readFrame and the link queue, so the buffer returned by exchange is
        // only recycled.
        if (response != null) response.recycle();
    }

    /**
     * Runs one request end to end and returns the final reply. If the first reply is missing or
     * invalid, a status-103 request gets one more chance. A status above 10 causes the request to
     * be sent again once. Then up to 60 s is given for the final reply, with one 15 s retry after
     * another 103 request. Errors are reported through fail with the terminal prefix.
     */
    private final Reply transact(Reply request) throws Exception {
        boolean success = false;
        try {
            openSession();
            sendRequest(request);
            Reply response = parseReply(readFrame(15));
            if (response == null) {
                Reply retry = new Reply();
                retry.status = 103;
                sendRequest(retry);
                response = parseReply(readFrame(15));
                if (response == null) fail(AppState.getString2(R.string.term_timeout));
            } else if (response.status > 10) {
                sendRequest(request);
                response = parseReply(readFrame(15));
                if (response == null) fail(AppState.getString2(R.string.term_timeout));
            }
            handleError(response);

            // A reply without a valid R field (status -1) restarts this loop with a fresh 60 s
            // wait and one retry.
            while (true) {
                long waitTime = 60;
                int retries = 1;
                while (true) {
                    if (retries >= 0) {
                        // The first wait is 60 s; after a timeout it drops to 15 s for the single
                        // retry.
                        response = parseReply(readFrame(waitTime));
                        if (response == null) {
                            waitTime = 15;
                            if (--retries < 0) fail(AppState.getString2(R.string.term_timeout));
                            response = new Reply();
                            response.status = 103;
                            sendRequest(response);
                            continue;
                        }
                        if (response.status < 0) {
                            // intermediate state: keep waiting for the final reply
                            handleError(response);
                            break;
                        }
                    }
                    // Acknowledges the final reply with an empty frame (CRC 0xA5A5).
                    sendRequest(new Reply());
                    // Waits up to 15 s for one more frame, acknowledges it if it arrives, and
                    // always closes the session; the caller does not wait for this.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] frame = readFrame(15);
                                if (frame != null) sendRequest(new Reply());
                            } catch (Exception ignore) {
                            } finally {
                                closeSession2();
                            }
                        }
                    }).start();
                    // Set before printing, so the finally block leaves closing to the background
                    // thread even if printing or handleError throws.
                    success = true;
                    printLines(response);
                    handleError(response);
                    return response;
                }
            }
        } catch (Exception e) {
            fail(AppState.getString2(R.string.term_prefix) + " " + FileUtils.errorText(e));
        } finally {
            if (!success) closeSession2();
        }
        // Reached only if fail returns without throwing.
        throw new Exception(AppState.getString2(R.string.e_unexpected));
    }

    /**
     * Statuses from -1 to 10 count as success or absent. The listed codes use their own messages,
     * and other codes use the terminal's error text when there is one. For example status 51 gives
     * "(051) " and then the term_err_051 text.
     */
    private final void handleError(Reply reply) throws Exception {
        final int status = reply.status;
        if (status <= 10 && status >= -1) return;

        int errMsgId;
        switch (status) {
            case 50:
                errMsgId = R.string.term_err_050;
                break;
            case 51:
                errMsgId = R.string.term_err_051;
                break;
            case 53:
                errMsgId = R.string.term_err_053;
                break;
            case 55:
                errMsgId = R.string.term_err_055;
                break;
            case 56:
                errMsgId = R.string.term_err_056;
                break;
            case 60:
                errMsgId = R.string.term_err_060;
                break;
            case 61:
                errMsgId = R.string.term_err_061;
                break;
            case 62:
                errMsgId = R.string.term_err_062;
                break;
            case 63:
                errMsgId = R.string.term_err_063;
                break;
            case 70:
                errMsgId = R.string.term_err_070;
                break;
            case 71:
                errMsgId = R.string.term_err_071;
                break;
            case 100:
                errMsgId = R.string.term_err_100;
                break;
            case 101:
                errMsgId = R.string.term_err_101;
                break;
            case 103:
                errMsgId = R.string.term_err_103;
                break;
            case 106:
                errMsgId = R.string.term_err_106;
                break;
            case 107:
                errMsgId = R.string.term_err_107;
                break;
            case 108:
                errMsgId = R.string.term_err_108;
                break;
            case 200:
                errMsgId = R.string.term_err_200;
                break;
            case 500:
                errMsgId = R.string.term_err_500;
                break;
            default:
                // Covers statuses below -1 as well as unlisted ones above 10.
                if (reply.errorText != null) {
                    fail(String.format("(%03d) %s", reply.status, reply.errorText));
                    return;
                }
                errMsgId = R.string.term_err_unknown;
                break;
        }
        String text = AppState.getString2(errMsgId);
        fail(String.format("(%03d) %s", reply.status, text));
    }

    /**
     * Only when the link is still ready does it drop the pending chunk, stop the link and wake one
     * waiter in openSession. The log is closed either way.
     */
    private final void closeSession2() {
        synchronized (lock) {
            if (state.ready) {
                if (pendingFrame != null) {
                    pendingFrame.recycle();
                    pendingFrame = null;
                }
                try {
                    state.stop();
                } catch (Exception ignore) {
                }
                lock.notify();
            }
        }
        final RandomAccessFile log = logFile;
        if (log != null) {
            try {
                log.close();
                logFile = null;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * List entry with id 3 that offers serial, device and network ports, default network port
     * 2050. Each getEntry call builds a fresh terminal.
     */
    static final AppState.ListItem createDriver() {
        return new AppState.ListItem(3, "GPE") {
            @Override
            ActionRouter.Terminal getEntry() {
                return new GpeTerminal();
            }

            {
                active = true;
                hasPrintMode = false;
                visible = true;
                defaultNetPort = 2050;
                hasNetwork = true;
                hasSerialPorts = true;
                hasNetPort = true;
                hasDevicePorts = true;
            }
        };
    }

    /**
     * Sends mode 16 with a two-digit K code. For example code 5 gives the fields "T16" then "K05",
     * in that order because sendRequest writes T before K.
     */
    private final void sendCommand(int code) throws Exception {
        Reply reply = new Reply();
        reply.kCode = code;
        reply.mode = 16;
        transact(reply);
    }

    TransactionRecord toResult(Reply reply, long amount) {
        TransactionRecord result = new TransactionRecord();
        result.transactionId = reply.idCode;
        result.amount = FileUtils.formatAmount(amount);
        result.pan = reply.payText;
        result.cardHolder = reply.authText;
        // When the reply has no 'i' field this gives "-1".
        result.authCode = Long.toString(reply.receiptNumber);
        return result;
    }

    /**
     * Creates the logging link only once; port 0 gets explicit link settings before the base
     * preparation.
     */
    @Override
    void prepareState() throws Exception {
        if (state != null) return;
        state = new LoggingLink();
        if (config.port == 0) {
            state.settings = new Connectors.LinkSettings((byte) 1, (byte) 4);
        }
        super.prepareState();
        return;
    }

    /**
     * xReport sends command 5, zReport goes through sendReport, and printLast runs commands 2 and
     * 3 as two separate transactions. onDone runs only when no exception was thrown.
     */
    @Override
    final void execute(ActionRouter.TerminalAction action, Runnable onCancel, Runnable onDone, Object... params) throws Exception {
        switch (action) {
            case xReport:
                sendCommand(5);
                break;
            case zReport:
                sendReport(true);
                break;
            case printLast:
                sendCommand(2);
                sendCommand(3);
                break;
            default:
                throw new Exception(AppState.getString2(R.string.e_badaction));
        }
        if (onDone != null) onDone.run();
    }

    /**
     * A positive amount is sent as mode 0. Zero or a negative amount is sent as mode 4 with its
     * magnitude, so -1500 gives T04 and B1500. Bit 0 of the reply's header tag sets
     * awaitingSignature.
     */
    @Override
    String sendAmount(long amount) throws Exception {
        Reply neonReply = new Reply();
        int mode;
        if (amount > 0) {
            mode = 0;
            neonReply.counter = amount;
        } else {
            mode = 4;
            neonReply.counter = -amount;
        }
        neonReply.mode = mode;
        Reply response = transact(neonReply);
        if ((response.flagsA & 1) != 0) awaitingSignature = true;
        TransactionRecord result = toResult(response, neonReply.counter);
        return formatTransaction(result);
    }

    /**
     * Only zReport is reported as supported.
     */
    @Override
    final boolean supportsAction(ActionRouter.TerminalAction action) {
        switch (action) {
            case xReport:
                return false;
            case zReport:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends mode 10 with the absolute amount. The first field of account becomes the F field,
     * which addField requires to be exactly 8 bytes, or it throws before sending.
     */
    @Override
    void applyPayment(long amount, String account) throws Exception {
        Reply compileReply = new Reply();
        compileReply.mode = 10;
        compileReply.counter = amount < 0 ? -amount : amount;
        compileReply.idCode = parseFirstField(account);
        transact(compileReply);
        return;
    }

    @Override
    void closeSession() {
        super.closeSession();
        return;
    }
}

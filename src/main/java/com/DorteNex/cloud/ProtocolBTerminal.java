/*
 * Drives a payment terminal over a framed text protocol. sendFrame builds each request as STX, a
 * 36-character header (type, station id, timestamp, hex flags, hex field length, fixed hex check
 * value), fields separated by FS, and ETX. receiveBytes takes the replies from the connection's
 * packet queue, and parseFrame decodes them into a Frame. Every operation runs in the same order:
 * openSession, then one or more exchange calls, then closeSession3 in a finally block. When a
 * reply sets flag bit 2, fetchRecords downloads receipt pages. The methods share the learned
 * station id, the partly read packet and the lock that ties closing to a later opening.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
class ProtocolBTerminal extends ActionRouter.Terminal {
    /**
     * Connection that hex-logs every non-null buffer it queues ("<-") or sends ("->") before
     * passing it to the base class. A logging failure is swallowed so that it never stops traffic.
     */
    private final class LoggingPort extends Connectors {

        @Override void signalReady() {
            super.signalReady();
        }

        @Override void pauseIfReady() {
            super.pauseIfReady();
        }

        @Override void reset() {
            super.reset();
        }

        @Override Connectors.PacketBuffer enqueue( final Connectors.PacketBuffer packetBuffer) {
            try {
                if (packetBuffer != null)
                    ProtocolBTerminal.this.logHex("<-", packetBuffer.data, packetBuffer.writePos);
            }
            catch( final Exception exception) {
            }
            return super.enqueue( packetBuffer);
        }

        @Override Connectors.PacketBuffer exchange( final Connectors.PacketBuffer packetBuffer) throws Exception {
            try {
                if (packetBuffer != null)
                    ProtocolBTerminal.this.logHex("->", packetBuffer.data, packetBuffer.writePos);
            }
            catch( final Exception exception) {
            }
            return super.exchange( packetBuffer);
        }
    }

    /**
     * Decoded or to-be-sent message. A value of -1 or null means "absent", and sendFrame then
     * skips the matching field.
     */
    private final class Frame {
        long sequence = -1;
        String cardId = null;
        int index = -1;
        String payload = null;
        String label = null;
        String pin = null;
        int code = -1;
        String text = null;
        int transType = -1;
        long amount = -1;
        String errorText = null;
        String tagValue = null;
        /**
         * Starts empty rather than null so parseFrame can append 'T' subfields directly.
         */
        String records = "";
        String sessionId;
        String statusHex;
        /**
         * Digit written after 'B' in the header. Request frames default to 1, and readRecordList
         * sets 3.
         */
        byte type = 1;
        int flags = 0;
    }

    static final AppState.ListItem createDescriptor()
    {
        // Registers this terminal as list entry 8, with network, serial and device ports and a
        // default TCP port of 18220.
        return new AppState.ListItem(8, "Protocol B")
        {
            { active=true; hasPrintMode=false; hasNetPort=true; defaultNetPort=18220; hasNetwork=true; hasSerialPorts=true; hasDevicePorts=true; }

            @Override
            ActionRouter.Terminal getEntry() {
                return new ProtocolBTerminal();
            }
        };
    }

    /**
     * Guards the ready state. openSession waits on it, and closeSession3 notifies it.
     */
    private final Object lock = new Object();
    /**
     * Eight spaces until the first reply with a non-blank session id. After that, replies from any
     * other id are rejected.
     */
    private String stationId;
    private String stamp;
    /**
     * Packet currently being read by receiveBytes. Bytes left in it carry over to the next call.
     */
    private Connectors.PacketBuffer currentFrame = null;

    /**
     * Chosen in openSession and used to decode reply text.
     */
    private Charset charset = null;

    /**
     * Expects a frame with STX and ETX already removed. Header bytes 0-35 hold a 4-char kind, an
     * 8-char session id at 4, a 12-char stamp at 12, hex flags at 24, hex field length at 28 and a
     * hex check value at 32. Fields follow from byte 36. Returns null for short, foreign or
     * malformed frames, which callers treat as a timeout.
     */
    private final Frame parseFrame( final byte[] buffer) {
        if ((buffer == null) || (buffer.length < 36))
            return null;

        final String text = new String(buffer, this.charset);
        final String header = new String(buffer, 0, 4);
        if (!header.equals("B001") && !header.equals("B201") && !header.equals("B401"))
            return null;

        final Frame frame = new Frame();
        frame.code = 0;
        // The second header character is read as a hex digit, so the accepted kinds "B001", "B201"
        // and "B401" give types 0, 2 and 4.
        frame.type = (byte)(Integer.parseInt(new String(buffer, 1, 1), 16));
        frame.sessionId = new String(buffer, 4, 8);
        // A blank session id is accepted from any terminal. Otherwise the first id seen after
        // openSession is remembered, and later mismatches are dropped.
        if (!frame.sessionId.equals("        ")) {
            if (this.stationId.equals("        ")) {
                this.stationId = frame.sessionId;
            }
            else if (!this.stationId.equals(frame.sessionId))
                return null;
        }
        final String stamp = new String(buffer, 12, 12);
        frame.statusHex = new String(buffer, 24, 4);
        try {
            frame.flags = Integer.parseInt(frame.statusHex, 16);
        }
        catch( final Exception exception1) {
        }
        // n1 is parsed first. If it is not valid hex, n2 stays -1 and the frame is rejected below,
        // so both fields must be hex.
        int n1 = -1;
        int n2 = -1;
        try {
            n1 = Integer.parseInt(new String(buffer, 32, 4), 16);
            n2 = Integer.parseInt(new String(buffer, 28, 4), 16);
        }
        catch( final Exception exception2) {
        }
        if (n2 < 0)
            return null;
        else {
            // The declared length only has to parse. It is replaced by the actual count of bytes
            // after the header, for example 46 for a 82-byte frame.
            if (n2 != buffer.length - 37 + 1)
                n2 = buffer.length - 37 + 1;
            if (n2 == 0) {
                // Without fields, the check value must be 0 or 42405 (the "A5A5" that sendFrame
                // writes).
                if ((n1 != 0) && (n1 != 42405))
                    return null;
                return frame;
            }
            else {
                // Field data must begin with an FS, matching the FS that addField puts before
                // every field.
                if (buffer[36] != 28 /* 0x1C */)
                    return null;
                else {
                    final String text2 = new String(buffer, 37, buffer.length - 37, this.charset);
                    final String[] frameParts = text2.split("\u001C" /* <FS>, file separator */);
                    // Each part is a one-letter tag followed by its value. Parts shorter than 2
                    // characters and unknown tags are ignored.
                    for (int n3=0; n3 < frameParts.length; n3++)
                        if (frameParts[n3].length() >= 2) {
                            final String suffix = frameParts[n3].substring(1);
                            switch (frameParts[n3].charAt(0)) {
                                case 0x39: /* '9' */
                                    // Field '9' holds GS-separated subfields. 'T' entries are
                                    // collected as receipt records, and 't' is the continuation
                                    // marker used by readRecordList.
                                    final String[] array2 = suffix.split("\u001D" /* <GS>, group separator */);
                                    for (int n4=0; n4 < array2.length; n4++)
                                        if (array2[n4].length() >= 2) {
                                            final String text4 = array2[n4].substring(1);
                                            switch (array2[n4].charAt(0)) {
                                                case 0x54: /* 'T' */
                                                    frame.records = frame.records + text4 + "\u001D" /* <GS> */;
                                                    break;
                                                case 0x74: /* 't' */
                                                    frame.tagValue = text4;
                                                    break;
                                                default: break;
                                            }
                                        }
                                    break;
                                case 0x46: /* 'F' */
                                    frame.cardId = suffix;
                                    break;
                                case 0x4a: /* 'J' */
                                    frame.payload = suffix;
                                    break;
                                case 0x4c: /* 'L' */
                                    frame.label = suffix;
                                    break;
                                case 0x50: /* 'P' */
                                    frame.pin = suffix;
                                    break;
                                case 0x52: /* 'R' */
                                    // An unparsable result code becomes -1, which checkError
                                    // reports as an error.
                                    frame.code = (int)parseLongOrDefault(suffix);
                                    break;
                                case 0x53: /* 'S' */
                                    frame.text = suffix;
                                    break;
                                case 0x54: /* 'T' */
                                    frame.transType = (int)parseLongOrDefault(suffix);
                                    break;
                                case 0x67: /* 'g' */
                                    frame.errorText = suffix;
                                    break;
                                case 0x69: /* 'i' */
                                    frame.amount = parseLongOrDefault(suffix);
                                    break;
                                default: break;
                            }
                        }
                }
                return frame;
            }
        }
    }

    /**
     * Downloads one receipt, given by its tag, page by page. Each round sends a type-3 request,
     * waits up to 10 s for a type-4 reply and acknowledges it. Returns null if no line arrived.
     */
    private final ArrayList<FiscalPrinterController.ReceiptLine> readRecordList( final String tagValue) throws Exception {
        ArrayList<FiscalPrinterController.ReceiptLine> lines=null;

        Frame response, request = new Frame();
        request.type = 3;
        request.tagValue = tagValue;
        boolean strong = false;
        while (true) {
            sendFrame( request);
            response = parseFrame( receiveBytes( 10));
            if (response == null)
                fail( AppState.getString2( R.string.term_timeout));
            checkError( response);
            // A type-0 reply is interim, so a second reply is read before the type is checked.
            if (response.type == 0) {
                response = parseFrame( receiveBytes( 10));
                if (response == null)
                    fail( AppState.getString2( R.string.term_timeout));
                checkError( response);
            }
            if (response.type != 4)
                fail( AppState.getString2( R.string.term_prot));
            // Each page is acknowledged before it is processed.
            sendFrame( null);
            if (response.records.length() == 0)
                break;
            final String[] recordParts = response.records.split("\u001D"/*<GS>*/);
            for (int n4=0; n4 < recordParts.length; ++n4) {
                if (recordParts[n4].length() >= 2) {
                    final String text5 = recordParts[n4].substring(1).trim();
                    // A leading '1' turns bold on, '0' keeps the previous state, and any other
                    // marker turns it off. The rest of the record, trimmed, is the line text.
                    if (recordParts[n4].charAt(0) == 49/*'1'*/)
                        strong = true;
                    else
                        if (recordParts[n4].charAt(0) != 48/*'0'*/)
                            strong = false;
                    if (lines==null)
                        lines = new ArrayList();
                    lines.add( new FiscalPrinterController.ReceiptLine( text5, true, strong, false));
                }
            }
            // A missing or "0" marker ends the loop. Otherwise " " requests the next page.
            if ((response.tagValue == null) || response.tagValue.equals("0"))
                break;
            request.tagValue = " ";
        }
        return lines;
    }

    /**
     * Fetches receipts "M" and then "C", each as its own page. Errors are shown in a dialog and
     * not passed on, so the calling operation still completes.
     */
    private final void fetchRecords() {
        try {
            ArrayList lines= readRecordList("M");
            if (lines!=null)
                addPage(lines);
            lines= readRecordList("C");
            if (lines!=null)
                addPage(lines);
        }
        catch (final Exception exception) {
            MessageDialog.showError( exception);
        }
    }

    private final void openSession() throws Exception {

        try {
            // Windows-1250 maps to ISO-8859-2. Every other setting, or a lookup failure, falls
            // back to ASCII.
            if (AppState.charsetName.equalsIgnoreCase("Windows-1250"))
                this.charset = Charset.forName("ISO-8859-2");
        }
        catch( final Exception exception) {
        }
        if (this.charset == null)
            this.charset = AppState.ASCII_CHARSET;

        if (this.logFile != null) {
            try {
                this.logFile.close();
                this.logFile = null;
            }
            catch( final Exception exception) {
            }
        }

        if (this.state ==null)
            throw new Exception(AppState.getString2( R.string.e_unexpected));
        if (!this.state.connected)
            throw new Exception(AppState.getString2( R.string.term_notready));

        // A session that is still ready gets up to 20 s to be closed by closeSession3, whose
        // notify ends this wait.
        synchronized (lock) {
            if (this.state.ready)
                lock.wait( 20000);
            if (this.state.ready)
                throw new Exception(AppState.getString2( R.string.e_unexpected));
        }

        // Leftover bytes from a previous session must not be parsed as replies.
        if (this.currentFrame != null) {
            this.currentFrame.recycle();
            this.currentFrame = null;
        }

        if (this.config.port == -2)
            if ((this.config.netAddress == null) || this.config.netAddress.isEmpty())
                throw new Exception(AppState.getString2( R.string.eet_err_userparams));

        // The link settings have to be set before open2 opens the connection.
        this.state.settings.protocol = 2;
        this.state.settings.offset = 0;
        this.state.settings.maxSize = 10;

        this.state.open2();

        this.state.sendCommand( (byte)3);

        if (this.config.port == -2)
            this.state.write( FileUtils.toAddressBytes( this.config.netAddress), this.config.netPort);

        // Lets parseFrame adopt the session id of this session's first reply.
        this.stationId = "        ";

        this.state.waiting = true;
        try {
            // Appends to a per-day log named year_month_day.txt. An existing file is entered at
            // its end, so earlier entries stay. Failure to open it leaves logging off without
            // stopping the session.
            File file= new File( AppState.resolveFile("Protocol B"),
                                 String.format("%tY_%<tm_%<td.txt",System.currentTimeMillis()));
            this.logFile = new RandomAccessFile( file, "rw");
            if (this.logFile.length() > 0) {
                this.logFile.seek( this.logFile.length());
                this.logIndented( "");
            }
        }
        catch (final Exception exception3) {
        }
    }

    /**
     * Writes an FS and then the tagged text. Limits apply to the value, so the byte length
     * includes the tag letter: for min 3, max 3, "I203" (4 bytes) passes.
     */
    private final void addField( final Connectors.PacketBuffer packetBuffer, final String fieldText, final int minLength, final int maxLength) throws Exception {
        byte[] bytes = fieldText.getBytes();
        if ((bytes.length < minLength + 1) || (bytes.length > maxLength + 1))
            fail( AppState.getString2( R.string.e_unexpected));

        packetBuffer.writeByte( 28/*<FS>*/);

        packetBuffer.writeBytes( bytes);
    }

    /**
     * Waits up to n seconds in total for a frame. Bytes before an STX are dropped, an STX restarts
     * capture, and the bytes up to the ETX are returned. Returns null on timeout.
     */
    private final byte[] receiveBytes( final long n) throws InterruptedException {
        final long limit = System.nanoTime() / 1000000L + n * 1000L;
        ByteArrayOutputStream data = null;
        while (true) {
            // A new queued packet is taken only when the current one is used up, and the queue
            // head is advanced under queueLock.
            if ((this.currentFrame == null) || (this.currentFrame.readPos >= this.currentFrame.writePos)) {
                final long limit2 = limit - System.nanoTime() / 1000000L;
                if (limit2 < 0L)
                    return null;
                synchronized (this.state.queueLock) {
                    if (this.state.queueHead == null)
                        this.state.queueLock.wait( limit2);
                    // Still empty after the wait means the time has run out, so the loop exits and
                    // null is returned.
                    if (this.state.queueHead == null)
                        break;
                    this.currentFrame = this.state.queueHead;
                    this.state.queueHead = this.currentFrame.next;
                }
            }
            final byte b = this.currentFrame.readByte();
            if (b == 2 /*<STX>*/) {
                data = new ByteArrayOutputStream();
                continue;
            }
            if (data != null) {
                if (b != 3 /*<ETX>*/) {
                    data.write( b);
                    continue;
                }
                byte[] array = data.toByteArray();
                log("<- " + new String(array, this.charset));
                return array;
            }
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    private final void sendFrame( final Frame frame) throws Exception {
        // Fields are written first, from offset 37, so their total length is known. The buffer is
        // then rewound and STX plus the 36-byte header is written in front of them.
        Connectors.PacketBuffer response, request = Connectors.PacketBuffer.obtain();
        try {
            request.writePos = 37;
            int fieldLength = 0;
            if (frame != null) {
                if (frame.sequence >= 0)
                    addField( request, String.format("B%d", frame.sequence), 1, 18);
                if (frame.cardId != null)
                    addField( request, "F" + frame.cardId, 8, 8);
                if (frame.index >=0)
                    addField( request, String.format("I%03d", frame.index), 3, 3);
                if (frame.label != null)
                    addField( request, "L" + frame.label, 75, 75);
                if (frame.text != null)
                    addField( request, "S" + frame.text, 1, 10);
                if (frame.transType >=0)
                    addField( request, String.format("T%02d", frame.transType), 2, 2);
                if (frame.code >=0)
                    addField( request, String.format("R%03d", frame.code), 3, 3);
                // The '9' field carries a GS and a 't' subfield, the layout that parseFrame reads
                // back.
                if (frame.tagValue != null)
                    addField( request, "9\u001Dt" + frame.tagValue, 1, 10);
                fieldLength = request.writePos - 37;
            }
            request.writePos = 0;

            request.writeByte( 2/*<STX>*/);
            // A null frame is the plain acknowledgement: "B001", flags "0000" and no fields.
            if (frame == null)
                request.writeBytes( "B001".getBytes());
            else
                request.writeBytes( ("B" + String.valueOf( frame.type) + "01").getBytes());
            this.stamp = String.format("%ty%<tm%<td%<tH%<tM%<tS",System.currentTimeMillis());
            request.writeBytes( this.stationId.getBytes());
            request.writeBytes( this.stamp.getBytes());
            if (frame == null)
                request.writeBytes( "0000".getBytes());
            else
                request.writeBytes( String.format("%04X", frame.flags).getBytes());
            request.writeBytes( String.format("%04X", fieldLength).getBytes());
            // Fixed check value "A5A5". parseFrame accepts it on field-less frames.
            request.writeBytes( String.format("%04X", 42405).getBytes());

            // The header must end exactly where the fields begin, otherwise the lengths above
            // would be off.
            if (request.writePos != 37)
                fail( AppState.getString2( R.string.e_unexpected));

            // Skips over the fields already written and closes with ETX. For a frame with only
            // transType 82, the fields are FS "T82", so the length is "0004".
            request.writePos += fieldLength;
            request.writeByte( 3/*<ETX>*/);

            log("-> " + new String(request.data, 1, request.writePos - 2));

            response = this.state.exchange( request);
        }
        finally {
            request.recycle();
        }
        if (response != null)
            response.recycle();
    }

    /**
     * Sends a request and reads replies until one of type 2. The first wait is 10 s, and each
     * later wait is 60 s. Any failure, timeouts included, comes back as one exception with the
     * terminal prefix.
     */
    private final Frame exchange( final Frame requestFrame) throws Exception {
        try {
            sendFrame( requestFrame);
            int n = 10;
            while (true) {
                Frame responseFrame = parseFrame( receiveBytes( n));
                if (responseFrame == null)
                    fail( AppState.getString2( R.string.term_timeout));
                if (responseFrame.type == 2) {
                    // The final reply is acknowledged before its result code is checked, so the
                    // terminal gets the ack even on error.
                    sendFrame( null);
                    checkError( responseFrame);
                    return responseFrame;
                }
                // Interim replies are still checked, so an error reported early aborts the wait.
                checkError( responseFrame);
                n= 60;
            }
        }
        catch ( final Exception exception) {
            fail(AppState.getString2( R.string.term_prefix) + " " + FileUtils.errorText( exception));
            // Makes sure this branch never returns normally.
            throw new Exception(AppState.getString2( R.string.e_unexpected));
        }
    }

    private final void checkError( final Frame frame) throws Exception {
        // Codes 0-10 mean success.
        if ((frame.code <= 10) && (frame.code >= 0))
            return;

        int errorMsg;
        switch (frame.code) {
            case 50: errorMsg = R.string.term_err_050; break;
            case 51: errorMsg = R.string.term_err_051; break;
            case 53: errorMsg = R.string.term_err_053; break;
            case 55: errorMsg = R.string.term_err_055; break;
            case 56: errorMsg = R.string.term_err_056; break;
            case 60: errorMsg = R.string.term_err_060; break;
            case 61: errorMsg = R.string.term_err_061; break;
            case 62: errorMsg = R.string.term_err_062; break;
            case 63: errorMsg = R.string.term_err_063; break;
            case 70: errorMsg = R.string.term_err_070; break;
            case 71: errorMsg = R.string.term_err_071; break;
            case 100: errorMsg = R.string.term_err_100; break;
            case 101: errorMsg = R.string.term_err_101; break;
            case 103: errorMsg = R.string.term_err_103; break;
            case 106: errorMsg = R.string.term_err_106; break;
            case 107: errorMsg = R.string.term_err_107; break;
            case 108: errorMsg = R.string.term_err_108; break;
            case 200: errorMsg = R.string.term_err_200; break;
            case 500: errorMsg = R.string.term_err_500; break;
            // Unlisted codes use the terminal's own error text if there is one, for example "(042)
            // text". Otherwise a generic message is used.
            default:
                if (frame.errorText == null)
                    errorMsg = R.string.term_err_unknown;
                else {
                    fail(String.format("(%03d) %s", frame.code, frame.errorText));
                    return;
                }
        }

        fail(String.format("(%03d) %s", frame.code, AppState.getString2( errorMsg)));
    }

    /**
     * Does the teardown only if the link is still ready. Stop errors are ignored, and a waiting
     * openSession is woken. The log file is closed in every case.
     */
    private final void closeSession3() {
        synchronized (lock) {
            if (this.state.ready) {
                if (this.currentFrame != null) {
                    this.currentFrame.recycle();
                    this.currentFrame = null;
                }

                try {
                    this.state.stop();
                }
                catch (final Exception exception){
                }

                lock.notify();
            }
        }

        if (this.logFile != null) {
            try {
                this.logFile.close();
                this.logFile = null;
            }
            catch( final Exception exception3) {
            }
        }
    }

    /**
     * Reprint query (type 82). If flag bit 2 is set, the receipts are fetched and printed.
     * Otherwise only the 'F' field is shown as RRN.
     */
    private final void doPrintLast() throws Exception {
        try {
            clearPages();

            openSession();

            final Frame requestFrame = new Frame();
            requestFrame.transType = 82;
            final Frame responseFrame = exchange( requestFrame);
            if ((responseFrame.flags & 2) != 0) {
                fetchRecords();
                flushPages( false);
            }
            else
                MessageDialog.showMessage( "RRN "+responseFrame.cardId);
        }
        finally {
            closeSession3();
        }
    }

    private final void doReport( final boolean zReport) throws Exception {
        try {
            clearPages();

            openSession();

            final Frame requestFrame = new Frame();
            // Z report uses type 60 and X report uses 65. Receipts are printed only when flag bit
            // 2 is set.
            requestFrame.transType = zReport ? 60 : 65;
            final Frame responseFrame = exchange(requestFrame);
            if ((responseFrame.flags & 2) != 0) {
                fetchRecords();
                flushPages( false);
            }
        }
        finally {
            closeSession3();
        }
    }

    private final void doTmsCall() throws Exception {
        try {
            openSession();

            final Frame requestFrame = new Frame();
            // Type 90. Any 'g' error text in the reply is shown to the user.
            requestFrame.transType = 90;
            final Frame responseFrame = exchange(requestFrame);
            if (responseFrame!=null && responseFrame.errorText!=null && responseFrame.errorText.length()>0)
                MessageDialog.showMessage( responseFrame.errorText);
        }
        finally {
            closeSession3();
        }
    }

    private final void doVerifyConnection() throws Exception {
        try {
            openSession();

            final Frame requestFrame = new Frame();
            // Type 95, handled the same way as the TMS call.
            requestFrame.transType = 95;
            final Frame responseFrame = exchange(requestFrame);
            if (responseFrame!=null && responseFrame.errorText!=null && responseFrame.errorText.length()>0)
                MessageDialog.showMessage( responseFrame.errorText);
        }
        finally {
            closeSession3();
        }
    }

    /**
     * Returns -1 for null or non-numeric text, which the callers treat as absent or as an error.
     */
    private final long parseLongOrDefault( final String text) {
        try {
            return Long.parseLong( text);
        }
        catch ( final Exception exception) {
            return -1L;
        }
    }

    /**
     * Builds the result from the authorization reply. The amount comes from the caller, not from
     * the reply, and authCode is the decimal 'i' field, "-1" when it is missing.
     */
    TransactionRecord toResult( final Frame frame, final long amount) {
        final TransactionRecord result = new TransactionRecord();
        result.transactionId = frame.cardId;
        result.amount = FileUtils.formatAmount( amount);
        result.pan = frame.pin;
        result.cardHolder = frame.payload;
        result.authCode = Long.toString( frame.amount);
        return result;
    }

    /**
     * Creates the logging connection only once. Port 0 gets explicit link settings before the base
     * preparation.
     */
    @Override void prepareState() throws Exception {
        if (this.state !=null)
            return;
        this.state = new LoggingPort();
        if (this.config.port == 0)
            this.state.settings = new Connectors.LinkSettings( (byte)1, (byte)4);
        super.prepareState();
    }

    /**
     * onFlushed runs only after the action has completed without throwing.
     */
    @Override final void execute( final ActionRouter.TerminalAction action, final Runnable onInit, final Runnable onFlushed, final Object... params) throws Exception {
        switch (action) {
            case zReport:
                doReport( true);
                break;
            case xReport:
                doReport( false);
                break;
            case printLast:
                doPrintLast();
                break;
            case verifyConnection:
                doVerifyConnection();
                break;
            case tmsCall:
                doTmsCall();
                break;
            default:
                throw new Exception(AppState.getString2( R.string.e_badaction));
        }

        if (onFlushed != null)
            onFlushed.run();
    }

    /**
     * Runs an opening type-80 exchange and then authorizes. A positive n is a sale (type 0), and
     * any other n is a refund (type 4) of -n. The amount goes in the 'B' field, for example 1250
     * as "B1250". Flags 0x8000, field I203 and the next receipt number in 'S' are also sent.
     */
    @Override String sendAmount( final long n) throws Exception {
        try {
            this.openSession();

            final Frame requestFrame = new Frame();
            requestFrame.transType = 80;
            this.exchange(requestFrame);
            final Frame authorization = new Frame();
            authorization.flags = 32768;
            long amount;
            if (n > 0L) {
                amount = n;
                authorization.sequence = amount;
                authorization.transType = 0;
            }
            else {
                amount = -n;
                authorization.sequence = amount;
                authorization.transType = 4;
            }
            authorization.text = "" + (AppState.dataHolder.maxTag + 1L);
            authorization.index = 203;

            final Frame authorizationResponse = this.exchange(authorization);

            final Frame requestOperation = new Frame();
            requestOperation.transType = 82;
            final Frame responseOperation = this.exchange(requestOperation);
            // After authorization, a transType 82 query has to echo the receipt number that was
            // sent. A mismatch aborts the payment. A reply without an 'S' field counts as a
            // mismatch.
            if (!authorization.text.equalsIgnoreCase(responseOperation.text))
                throw new Exception(AppState.getString2( R.string.term_err_500) + "#2");

            final TransactionRecord result= this.toResult( authorizationResponse, amount);
            final int flags = authorizationResponse.flags;
            // Flag bit 1 asks for a signature, and bit 2 means receipts are ready to fetch.
            if ((flags & 1) != 0)
                this.awaitingSignature = true;
            if ((flags & 2) != 0)
                this.fetchRecords();

            return this.formatTransaction( result);
        }
        finally {
            this.closeSession3();
        }
    }

    /**
     * Must list the same actions that execute handles.
     */
    @Override final boolean supportsAction( final ActionRouter.TerminalAction actionType) {
        switch (actionType) {
            case zReport:
            case xReport:
            case printLast:
            case verifyConnection:
            case tmsCall:
                return true;
            default:
                return false;
        }
    }

    /**
     * Type-80 exchange with flag 0x8000, then type 10 with the absolute amount and a card id.
     * addField rejects a card id that is not exactly 8 bytes.
     */
    @Override void applyPayment( final long amount, final String cardid) throws Exception {
        try {
            openSession();

            Frame requestFrame= new Frame();
            requestFrame.flags = 32768;
            requestFrame.transType = 80;
            exchange(requestFrame);

            requestFrame= new Frame();
            requestFrame.transType = 10;
            requestFrame.sequence = amount < 0 ? -amount : amount;
            requestFrame.cardId = parseFirstField(cardid);

            requestFrame= exchange(requestFrame);

            if ((requestFrame.flags & 2) != 0)
                fetchRecords();
        }
        finally {
            closeSession3();
        }
    }

    @Override void closeSession() {
        super.closeSession();
    }
}

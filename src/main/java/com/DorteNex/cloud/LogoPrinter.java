/*
 * Drives a receipt printer that speaks ESC/POS-style commands over a Connectors link. Each text
 * line is encoded for the configured code page and framed with print-mode bytes. It then goes
 * through sendCommand, which also collects any status reply from the PrinterSession queue by way
 * of readByte. A logo file is loaded once, reduced to gray, optionally dithered and sent as a
 * downloaded bit image or as 24-dot bands, and QR matrices and a raw barcode command use the same
 * send path. PrinterSession.open2 must run before printing because it sets lineWidth and the link
 * settings, and pausing or resetting the session drops the link so later sends fail.
 */
package com.DorteNex.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

class LogoPrinter extends FiscalPrinterController.ReceiptPrinter
{
    /**
     * Count of reply bytes held in readBuffer after the last sendCommand that expected a reply; at
     * most 256 are kept.
     */
    private int bufferLength;
    /**
     * Packet currently being read by readByte, with chunkOffset as its next unread index;
     * sendCommand recycles and clears it so leftover bytes cannot be read as a new reply.
     */
    private Connectors.PacketBuffer currentChunk = null;
    
    private int chunkOffset = 0;
    private byte[] readBuffer = new byte[256];
    
    /**
     * System.nanoTime of the last printed line; queueLine resends the code-page command only after
     * a gap of more than one second.
     */
    private long lastFeedTime = 0L;
    
    /**
     * Lines printed since the last prompt, document end or reopen; once it passes 100, queueLine
     * may ask whether to continue.
     */
    private long printCounter = 0;
    /**
     * Set when the prompt is confirmed; while set, lines arriving within 10 seconds of
     * printNextTime are dropped. printNextLock is the monitor the prompting thread waits on until
     * a dialog button notifies it.
     */
    private boolean printNextPending = false;
    private long printNextTime = 0L;
    private final Object printNextLock = new Object();
    
    /**
     * logoLoaded is set before the first load attempt, so a missing or broken file is not retried;
     * logoPixels then holds logoWidth*logoHeight gray values 0..255 row by row, or stays null.
     */
    private boolean logoLoaded = false;
    private int[] logoPixels = null;
    private int logoWidth;
    private int logoHeight;
    
    // KOI8-U codes of windows-1251 0xC0..0xFF (А..я)
    private static final byte[] KOI8_UPPER = {
        -31, -30, -9, -25, -28, -27, -10, -6, -23, -22, -21, -20, -19, -18, -17, -16,
        -14, -13, -12, -11, -26, -24, -29, -2, -5, -3, -1, -7, -8, -4, -32, -15,
        -63, -62, -41, -57, -60, -59, -42, -38, -55, -54, -53, -52, -51, -50, -49, -48,
        -46, -45, -44, -43, -58, -56, -61, -34, -37, -35, -33, -39, -40, -36, -64, -47 };
    // ESC a 1: centre
    private static final byte[] ALIGN_CENTER = { 0x1B, 'a', 0x01 };
    // GS V 1: partial cut
    private static final byte[] CUT_PAPER = { 0x1D, 'V', 0x01 };
    // ESC p 0 t1 t2: drawer kick on pin 2, 50 ms on, 500 ms off
    private static final byte[] OPEN_DRAWER = { 0x1B, 'p', 0x00, 0x19, (byte) 0xFA };
    /**
     * Outbound link used for every exchange; PrinterSession sets it to null on pause or reset,
     * after which readByte and sendCommand throw the disconnected error.
     */
    private Connectors connection2;
    
    /**
     * The receiving side is a new PrinterSession whose queue readByte drains; cfg must be an
     * AppState.Config or the cast throws.
     */
    LogoPrinter(Connectors conn, Object cfg)
    {
        super();
        connection = new PrinterSession();
        this.connection2 = conn;
        this.config = (AppState.Config)cfg;
    }
    
    /**
     * Returns the next reply byte as 0..255, or -1 when the queue is still empty after one wait of
     * up to timeout milliseconds. Bytes come from currentChunk until writePos is reached, then the
     * next packet is unlinked from the head of the session queue under queueLock. Example: a chunk
     * with writePos 3 yields three bytes before the fourth call takes the following packet.
     */
    private final int readByte(int timeout) throws Exception
    {
        Connectors.PacketBuffer item;
        if (connection2 == null) throw new Exception(AppState.getString2(R.string.e_fpdisconnected));
        item = currentChunk;
        if (item == null || item.writePos <= chunkOffset) {
            synchronized (connection.queueLock) {
                if (connection.queueHead == null) connection.queueLock.wait(timeout);
                item = connection.queueHead;
                if (item == null) return -1;
                currentChunk = item;
                connection.queueHead = item.next;
            }
            chunkOffset = 0;
        }
        return 0xFF & (int)(item.data[chunkOffset++]);
    }
    
    // Remaps the upper half of the character set to the printer's code page
    private static final byte[] toCodePage(String string)
    {
        // Bytes below 0xA0 pass unchanged, and 0xC0..0xFF go through the table by offset, so 0xC1
        // uses KOI8_UPPER[1]. Ten listed values in 0xA0..0xBF get their own codes and the rest of
        // that range is kept.
        byte[] data = string.getBytes(AppState.ASCII_CHARSET);
        for (int i = 0; i < data.length; i++) {
            int val = 0xFF & (int)(data[i]);
            if (val < 0xA0) continue;
            if (val >= 0xC0) {
                data[i] = KOI8_UPPER[val - 0xC0];
                continue;
            }
            switch (val) {
                case 0xA5:
                    data[i] = -67;
                    break;
                case 0xA8:
                    data[i] = -77;
                    break;
                case 0xAA:
                    data[i] = -76;
                    break;
                case 0xAF:
                    data[i] = -73;
                    break;
                case 0xB8:
                    data[i] = -93;
                    break;
                case 0xBA:
                    data[i] = -92;
                    break;
                case 0xBF:
                    data[i] = -89;
                    break;
                case 0xB2:
                    data[i] = -74;
                    break;
                case 0xB3:
                    data[i] = -90;
                    break;
                case 0xB4:
                    data[i] = -83;
                    break;
                default:
                    break;
            }
        }
        return data;
    }
    
    /**
     * handle creates a LogoPrinter on the given link, and onCommand accepts exactly five fixed
     * application/command pairs; getDeviceName uses that test to find this entry's label.
     */
    final static AppState.ListItem createFactory()
    {
        return new AppState.ListItem(5, "") {
            { hasLines = true; hasTextWidth = true; hasBarcode = true; hasCodePage = true; }
            @Override
            final Object handle(Connectors connection, Object config) { return new LogoPrinter(connection, config); }
            @Override
            final boolean onCommand(short application, short command, String message) {
                return (application == 1561 && command == 295)
                    || (application == 1046 && command == 20497)
                    || (application == 1155 && command == 22339)
                    || (application == 17224 && command == 21892)
                    || (application == -1 && command == -32);
            }
        };
    }
    
    /**
     * Returns the label of the first item in the AppState.headItems chain that accepts the pair.
     * Three further fixed pairs give the display string, and anything else returns null.
     */
    static final String getDeviceName(short application, short command, String message)
    {
        for (AppState.ListItem item = AppState.headItems; item != null; item = item.next) {
            if (item.onCommand(application, command, message)) return item.label;
        }
        if (application == -1 && command == 7169) return AppState.getString2(R.string.ids_ce_display);
        if (application == 1003 && command == 4355) return AppState.getString2(R.string.ids_ce_display);
        if (application == 1003 && command == 4353) return AppState.getString2(R.string.ids_ce_display);
        return null;
    }
    
    /////////// Bitmap tools
    
    private final void ditherImage(int[] rgb, int width, int height)
    {
        // Error diffusion over 0..255 gray values with weights 7/16, 1/16, 5/16 and 3/16 (437500,
        // 62500, 312500 and 187500 per million). The outer loop walks y across the width and the
        // inner loop walks x down the height, with offset = width*x + y. The neighbours offset+1,
        // offset+width+1, offset+width and offset+width-1 are guarded at the right, bottom and
        // left edges. A value above 127 turns white with error value-255; any other value turns
        // black with error equal to itself.
        int error;
        int label;
        for (int y=0; y<width; y++) {
            for (int x=0; x<height; x++) {
                int offset = width * x + y;
                if (rgb[offset] > 0x7F) { error = -(255 - rgb[offset]); rgb[offset] = 255; }
                else { error = rgb[offset]; rgb[offset] = 0; }
                if (y + 1 < width) {
                    // Example: a pixel of 200 becomes 255 with error -55, and -55*437500/1000000
                    // truncates to -24 for this neighbour; each result is clamped to 0..255.
                    label = rgb[offset + 1] + (error * 437500) / 1000000;
                    if (label < 0) label = 0;
                    else if (label > 0xFF) label = 255;
                    rgb[offset + 1] = label;
                    if (x + 1 < height) {
                        label = offset + width + 1;
                        int val = rgb[label] + (error * 62500) / 1000000;
                        if (val < 0) val = 0;
                        else if (val > 0xFF) val = 255;
                        rgb[label] = val;
                    }
                }
                if (x + 1 < height) {
                    label = offset + width;
                    int val = rgb[label] + (error * 312500) / 1000000;
                    if (val < 0) val = 0;
                    else if (val > 0xFF) val = 255;
                    rgb[label] = val;
                    if (y > 0) {
                        label = offset + width - 1;
                        val = rgb[label] + (error * 187500) / 1000000;
                        if (val < 0) val = 0;
                        else if (val > 0xFF) val = 255;
                        rgb[label] = val;
                    }
                }
            }
        }
    }
    
    /**
     * Row-major grid of dark modules: setPixel(x, y) marks index x + width*y.
     */
    private static final class BitMatrix
    {
        int width;
        int height;
        boolean[] pixels;
        
        BitMatrix(int w, int h)
        {
            super();
            width = w;
            height = h;
            pixels = new boolean[w * h];
        }
        
        void setPixel(int x, int y)
        {
            pixels[x + width * y] = true;
        }
    }
    
    /**
     * Sends length bytes from data and, for any replyLen other than 0, collects the reply into
     * readBuffer with its count in bufferLength. A positive replyLen needs exactly that many
     * bytes, each within 1000 ms, or a timeout is thrown. A negative one needs a first byte within
     * 50 ms, then reads until a 50 ms gap or 256 bytes. Synchronized, so two commands and their
     * replies cannot overlap.
     */
    private final synchronized void sendCommand(byte[] data, int length, int replyLen) throws Exception
    {
        Connectors.PacketBuffer request = null;
        Connectors.PacketBuffer reply = null;
        try {
            if (connection2 == null) throw new Exception(AppState.getString2(R.string.e_fpdisconnected));
            // Pending and partly read input is discarded first, so only bytes arriving after this
            // request count as its reply.
            connection.clearQueue();
            Connectors.PacketBuffer packet = currentChunk;
            if (packet != null) { packet.recycle(); currentChunk = null; }
            if (replyLen != 0) connection.waiting = true;
            request = Connectors.PacketBuffer.obtain();
            // length must fit in the pooled packet's data array; the image methods split their
            // data into 512-byte chunks.
            System.arraycopy(data, 0, request.data, 0, length);
            request.writePos = length;
            Connectors conn = connection2;
            if (conn == null) throw new Exception(AppState.getString2(R.string.e_fpdisconnected));
            reply = conn.exchange(request);
            if (replyLen == 0) {
                return;
            } else if (replyLen < 0) {
                // Read whatever arrives until the short timeout expires
                int val = readByte(50);
                if (val < 0) throw new Exception(AppState.getString2(R.string.e_fptimeout));
                readBuffer[0] = (byte)val; bufferLength = 1;
                do {
                    val = readByte(50);
                    if (val < 0) return;
                    readBuffer[bufferLength++] = (byte)val;
                } while (bufferLength < 256);
            } else {
                for (bufferLength = 0; bufferLength < replyLen; bufferLength++) {
                    int val = readByte(1000);
                    if (val < 0) throw new Exception(AppState.getString2(R.string.e_fptimeout));
                    readBuffer[bufferLength] = (byte)val;
                }
            }
        } finally {
            // Runs on every exit, including timeouts, returning both packets to the pool and
            // dropping unread input.
            if (reply != null) reply.recycle();
            if (request != null) request.recycle();
            connection.clearQueue();
        }
    }
    
    /**
     * Prints one line of at most lineWidth bytes, or half that when bold, and centres it when
     * front is set and it fits. Every 100 lines, on a background thread, it blocks on
     * printNextLock until the user answers a prompt. Confirming drops this line and every line for
     * the next 10 seconds; the other choice keeps printing. Optional paper checks run before each
     * line and throw when the status shows no paper.
     */
    @Override
    final void queueLine(String string, boolean front, boolean textBold, boolean textHidden) throws Exception
    {
        byte[] buffer;
        if (printNextPending) {
            long currentTime = System.currentTimeMillis();
            if (currentTime <= printNextTime + 10000L) return;
            printNextPending = false;
        }
        printCounter++;
        if (printCounter > 100 && AppState2.isOffMainThread()) {
            printCounter = 1;
            MessageDialog.showTextPrompt(AppState.getString2(R.string.ids_printnext), new MessageDialog.DialogCallback() {
                @Override
                void onConfirm() {
                    try {
                        printNextPending = true;
                        printNextTime = System.currentTimeMillis();
                        synchronized (printNextLock) { printNextLock.notifyAll(); }
                    } catch (Exception e) { MessageDialog.showError(e); }
                }
                @Override
                void onAlternate() {
                    try { synchronized (printNextLock) { printNextLock.notifyAll(); } }
                    catch (Exception e) { MessageDialog.showError(e); }
                }
            });
            synchronized (printNextLock) {
                printNextLock.wait();
            }
            if (printNextPending) return;
        }
        
        // Example: lineWidth 32 and bold give 16 columns. A 10-byte text with front set gets
        // (16-10)/2 = 3 leading spaces, and a 20-byte text is cut to 16 bytes.
        int textLen = lineWidth;
        if (textBold) textLen /= 2;
        AppState.Config cfg = config;
        if (cfg.codePage == 256) {
            buffer = toCodePage(string);
        } else if (cfg.codePage1251 == true) {
            buffer = string.getBytes(AppState.ASCII_CHARSET);
        } else {
            buffer = FileUtils.toBytes(string);
        }
        int bufLen = buffer == null ? 0 : buffer.length;
        int textWidth = textLen;
        int offset = 0;
        if (bufLen <= textLen) {
            textWidth = bufLen;
            if (front == true) {
                offset = (textLen - bufLen) / 2;
            }
        }
        // The 3-byte status and code-page commands reuse this buffer before the line is built, so
        // it is at least 7 bytes. The line itself needs 3 header bytes, the offset, textWidth and
        // the line feed.
        byte[] msg = new byte[offset + 7 + textWidth];
        if (cfg.checkPaper == 1) {
            // GS r 1 asks for one status byte, and any of its low four bits set is treated as out
            // of paper. A 1 ms wait on this object comes first.
            msg[0] = 0x1D; msg[1] = 'r'; msg[2] = 0x01;
            synchronized (this) {
                wait(1L);
            }
            sendCommand(msg, 3, 1);
            if ((readBuffer[0] & 0x0F) != 0x00) throw new Exception(AppState.getString2(R.string.e_fpmsg_header) + " " + AppState.getString2(R.string.e_fpmsg_outofpaper));
        } else if (cfg.checkPaper == 2) {
            // DLE EOT 4 asks for a real-time status byte, and any bit in the 0x6C mask means out
            // of paper.
            msg[0] = 0x10; msg[1] = 0x04; msg[2] = 0x04;
            sendCommand(msg, 3, 1);
            if ((readBuffer[0] & 0x6C) != 0x00) throw new Exception(AppState.getString2(R.string.e_fpmsg_header) + " " + AppState.getString2(R.string.e_fpmsg_outofpaper));
        }
        long nanoTime = System.nanoTime();
        // ESC t selects the character table; a code page of 256 or above sends table 0.
        if (nanoTime > lastFeedTime + 1000000000L) {
            byte codePage = 0;
            if (cfg.codePage < 256) codePage = (byte)cfg.codePage;
            msg[0] = 0x1B; msg[1] = 't'; msg[2] = codePage;
            sendCommand(msg, 3, 0);
        }
        lastFeedTime = System.nanoTime();
        // ESC ! sets the print mode: bit 0x20 for bold and bit 0x10 for hidden text.
        msg[0] = 0x1B; msg[1] = '!'; msg[2] = 0x00;
        if (textBold == true) msg[2] |= 0x20;
        if (textHidden == true) msg[2] |= 0x10;
        int i = 3;
        for (int j = 0; j < offset; j++, i++) msg[i] = 0x20;
        for (int j = 0; j < textWidth; j++) {
            // Control bytes 0x00..0x1F print as spaces; bytes 0x80 and above are negative in Java
            // and pass through.
            msg[i++] = ( buffer[j] < 0x20 && buffer[j] >= 0 ) ? 0x20 : buffer[j];
        }
        msg[i++] = 0x0A;
        sendCommand(msg, i, 0);
        super.queueLine(string, front, textBold, textHidden);
    }
    
    @Override
    final void printLine(int length, String message) {
        
    }
    
    /**
     * printBarcode 3 sends the text as a raw barcode command, and every other value prints it as a
     * QR matrix.
     */
    @Override
    final void addItemLine(String string) throws Exception
    {
        if (config.printBarcode != 3) printQrCode(string);
        else printBarcodeData(string);
    }
    
    /**
     * Loads the logo once from logo.bmp, logo.png or logo.jpg in the application directory, tried
     * in that order, then prints it on every call. Wider images are scaled down to lineWidth*12
     * dots with the aspect ratio kept, so lineWidth 32 turns 768x200 into 384x100. Images up to
     * lineWidth*6 dots wide go through printBitImageStrip and wider ones through
     * printBitImageTiles. Errors are shown in a dialog and not rethrown.
     */
    @Override
    final void printHeader()
    {
        try {
            // do-while(false) lets each check leave with break; with lineWidth 0 the logo is never
            // loaded, because logoLoaded is already set.
            do {
                if (logoLoaded == false) {
                    logoLoaded = true;
                    if (lineWidth == 0) break;
                    File f = new File(AppState.resolveFile(""), "logo.bmp");
                    if (!f.exists() || !f.canRead()) f = null;
                    if (f == null) {
                        f = new File(AppState.resolveFile(""), "logo.png");
                        if (!f.exists() || !f.canRead()) f = null;
                    }
                    if (f == null) {
                        f = new File(AppState.resolveFile(""), "logo.jpg");
                        if (!f.exists() || !f.canRead()) f = null;
                    }
                    if (f == null) break;
                    
                    Bitmap logoBitmap = BitmapFactory.decodeStream(new FileInputStream(f)).copy(Bitmap.Config.ARGB_8888, true);
                    logoWidth = logoBitmap.getWidth(); logoHeight = logoBitmap.getHeight();
                    if (logoWidth < 1 || logoHeight < 1) break;
                    if (logoWidth > lineWidth * 12) {
                        logoHeight = logoHeight * lineWidth * 12 / logoWidth;
                        logoWidth = lineWidth * 12;
                        logoBitmap = Bitmap.createScaledBitmap(logoBitmap, logoWidth, logoHeight, false);
                    }
                    
                    int[] rgbBuffer = new int[logoWidth * logoHeight];
                    logoBitmap.getPixels(rgbBuffer, 0, logoWidth, 0, 0, logoWidth, logoHeight);
                    
                    int pixelCount = logoWidth * logoHeight;
                    int[] colorCount = new int[3];
                    
                    // Gray level, transparent pixels count as white
                    for (int i = 0; i < pixelCount; i++) {
                        int alpha = (rgbBuffer[i] >> 24) & 0xFF;
                        int red = (rgbBuffer[i] >> 16) & 0xFF;
                        // Gray is the average of red, green and blue plus (255-alpha), so a fully
                        // transparent pixel reaches at least 255 and is clamped to white.
                        int c = (red + ((rgbBuffer[i] >> 8) & 0xFF) + (rgbBuffer[i] & 0xFF) + (255 - alpha) * 3) / 3;
                        if (c < 0x00) c = 0x00;
                        else if (c > 0xFF) c = 0xFF;
                        rgbBuffer[i] = c;
                        if (c > 0xE1) colorCount[0]++;
                        else if (c < 0x1E) colorCount[1]++;
                        else colorCount[2]++;
                    }
                    
                    // Dithering runs only when mid-tones (30..225) outnumber the smaller of the
                    // near-white and near-black counts. For example, 1000 white, 50 black and 100
                    // mid-tone pixels give 50 < 100, so the image is dithered.
                    int total = colorCount[0] < colorCount[1] ? colorCount[0] : colorCount[1];
                    if (total < colorCount[2]) ditherImage(rgbBuffer, logoWidth, logoHeight);
                    
                    logoPixels = rgbBuffer;
                }
                if (logoPixels == null) break;
                if (logoWidth <= lineWidth * 6) printBitImageStrip(logoPixels, logoWidth, logoHeight);
                else printBitImageTiles(logoPixels, logoWidth, logoHeight);
            } while (false);
        } catch (Exception e) { MessageDialog.showError(e); }
    }
    
    /**
     * Centres, then sends ESC Z with the text after a 7-byte header. The length goes in msg[5],
     * and msg[6] stays 0 because the text is cut to 250 bytes.
     */
    final void printBarcodeData(String skpid) throws Exception
    {
        if (skpid != null && skpid.isEmpty() != true) {
            sendCommand(ALIGN_CENTER, 3, 0);
            byte[] buffer = skpid.getBytes(AppState.ASCII_CHARSET);
            int length = buffer.length > 250 ? 250 : buffer.length;
            byte[] msg = new byte[7 + length];
            msg[0] = 0x1B; msg[1] = 'Z'; msg[2] = 0x00;
            msg[3] = 81/*'Q'*/; msg[4]=0x04; msg[5]=(byte)length; msg[6]=0x00;
            int j = 7;
            for (int i = 0; i < length; j++, i++) msg[j] = buffer[i];
            sendCommand(msg, j, 0);
        }
    }
    
    /**
     * Uploads the image as a GS * downloaded bit image and prints it with GS / 3. Pixels below 127
     * become dots, stored column by column with rows packed top first, most significant bit first,
     * into (rowCount+7)/8 bytes. Example: lineWidth 32 and a 100x50 image give a limit of 191 dots
     * and 4 padding columns, so the width is 104. The header then says 13 by 7 bytes and the
     * buffer is 8*13*7+4 = 732; data starts at 7*4+4 = 32 and ends exactly at 732.
     */
    private final void printBitImageStrip(int[] bitmap, int rowBytes, int rowCount) throws Exception
    {
        final int maxBytes = (lineWidth * 6) - 1;
        final int bytesPerCol = (rowCount + 7) / 8;
        int imageWidth = rowBytes <= maxBytes ? rowBytes : maxBytes;
        int byteOffset = 8 - (imageWidth % 8);
        if (byteOffset == 8) byteOffset = 0;
        int logoSize = (imageWidth + byteOffset) <= maxBytes ? (imageWidth + byteOffset) : maxBytes / 8 * 8;
        int imageBytes = logoSize / 8;
        int headerLen = 4;
        int bufferSize = (8 * imageBytes) * bytesPerCol + headerLen;
        byte[] cqValue = new byte[bufferSize];
        for (int i=0; i<bufferSize; i++) cqValue[i] = 0x00;
        cqValue[0] = 0x1D; cqValue[1] = 42; cqValue[2] = (byte)imageBytes; cqValue[3] = (byte)bytesPerCol;
        // Column-major data, left padding aligns the image to whole bytes
        int pos = bytesPerCol * byteOffset + headerLen;
        final int baseMask = 0x80;
        for (int x = 0; x < logoSize - byteOffset; x++) {
            int mask = baseMask;
            for (int y = 0; y < rowCount; y++) {
                if (bitmap[x + rowBytes * y] < 127) cqValue[pos] |= mask;
                mask = (mask & 0xFF) >> 1;
                // Data bytes equal to 0x0A or 0x04 are replaced by 0x09 or 0x08 before moving on.
                // This changes at most two dots and keeps those two values out of the image data.
                if (mask == 0) { if (cqValue[pos] == 0x0A) cqValue[pos] = 0x09; if (cqValue[pos] == 0x04) cqValue[pos] = 0x08; pos++; mask = baseMask; }
            }
            // A column whose height is not a multiple of 8 leaves a partial byte, which gets the
            // same replacement before pos moves past it.
            if (pos < bufferSize) { if (cqValue[pos] == 0x0A) cqValue[pos] = 0x09; if (cqValue[pos] == 0x04) cqValue[pos] = 0x08; }
            if (mask != baseMask) pos++;
        }
        byte[] chunk = new byte[512];
        int j;
        for (int i=0; i<pos; i+=j) {
            j = pos - i;
            if (j > 512) j = 512;
            System.arraycopy(cqValue, i, chunk, 0, j);
            sendCommand(chunk, j, 0);
        }
        cqValue[0] = 0x1D; cqValue[1] = 47; cqValue[2] = 3;
        sendCommand(cqValue, 3, 0);
    }
    
    /**
     * Prints the image as ESC * mode 33 bands of 24 dot rows, 3 bytes per column, each band
     * followed by ESC J 8. The width is capped at lineWidth*12-1 dots and sent as a low and a high
     * byte, so 300 gives 44 and 1.
     */
    private final void printBitImageTiles(int[] bitmap, int rowBytes, int rowCount) throws Exception
    {
        final int maxBytes = (lineWidth * 12) - 1;
        int logoSize = rowBytes <= maxBytes ? rowBytes : maxBytes;
        
        byte[] cqValue = new byte[logoSize * 3 + 8 + 1];
        byte[] chunk = new byte[512];
        
        // 24-dot bands: each pass over a row also fills the rows 8 and 16 below it
        for (int tileOffsetY = 0; tileOffsetY < rowCount; ) {
            cqValue[0] = 0x1B; cqValue[1] = 42; cqValue[2] = 33; cqValue[3] = (byte)logoSize; cqValue[4] = (byte)(logoSize >> 8);
            for (int i=0; i<3*logoSize; i++) {
                cqValue[5 + i] = 0x00;
            }
            // Rows t..t+7 fill bits 0x80 down to 0x01 of each column's first byte, rows t+8..t+15
            // the second byte and rows t+16..t+23 the third. After eight passes tileOffsetY is
            // t+8, and adding 16 starts the next band at t+24. Rows past the bottom leave their
            // bits clear.
            for (int mask = 0x80; ; ) {
                for (int tileOffsetX = 0; tileOffsetX < logoSize; tileOffsetX++) {
                    if (bitmap[tileOffsetX + rowBytes * tileOffsetY] <= 127) { cqValue[(3 * tileOffsetX) + 5] |= mask; }
                    if (((tileOffsetY + 8) < rowCount) && bitmap[tileOffsetX + (rowBytes * (tileOffsetY + 8))] <= 127) {
                        cqValue[(3 * tileOffsetX) + 5 + 1] |= mask;
                    }
                    if (((tileOffsetY + 16) < rowCount) && bitmap[tileOffsetX + (rowBytes * (tileOffsetY + 16))] <= 127) {
                        cqValue[(3 * tileOffsetX) + 5 + 2] |= mask;
                    }
                }
                mask = (mask & 0xFF) >> 1;
                tileOffsetY++;
                if (mask == 0 || tileOffsetY >= rowCount) break;
            }
            for (int i=0; i<3*logoSize; i++) { if (cqValue[5+i] == 0x0A) cqValue[5 + i] = 0x09; if (cqValue[5+i] == 0x04) cqValue[5 + i] = 0x08; }
            tileOffsetY += 16;
            cqValue[(3 * logoSize) + 5] = 27; cqValue[(3 * logoSize) + 5 + 1] = 74; cqValue[(3 * logoSize) + 5 + 2] = 8;
            int total = (3 * logoSize) + 8;
            int j;
            for (int i=0; i<total; i+=j) {
                j = total - i;
                if (j > 512) j = 512;
                System.arraycopy(cqValue, i, chunk, 0, j);
                sendCommand(chunk, j, 0);
            }
        }
    }
    
    /**
     * QrEncoder.encode yields a square array, or null, in which case nothing is printed. Element
     * pixels[a][b] is stored at matrix column a, row b. printBarcode 1 or 2 prints through the
     * downloaded-image path and other values through ESC * bands.
     */
    private final void printQrCode(String message) throws Exception
    {
        byte[][] pixels = QrEncoder.encode(message);
        if (pixels == null) return;
        BitMatrix matrix = new BitMatrix(pixels.length, pixels.length);
        for (int y=0; y<matrix.width; y++) {
            for (int x=0; x<matrix.height; x++) {
                if (pixels[y][x] != 0) matrix.setPixel(y, x);
            }
        }
        final int cq = config.printBarcode;
        if (cq == 1 || cq == 2) printMatrixColumns(matrix);
        else printMatrixRows(matrix);
    }
    
    /**
     * Prints each module as 2x2 dots in a GS * downloaded image 192 dots wide, left-aligned for
     * printBarcode 1 and centred for 2; more than 96 modules throws. Example for 25 modules
     * centred: the offset is (192-50)/2 = 71, giving 121 dots plus 7 alignment columns. Data
     * therefore starts after 78 empty columns, and the header says 16 by 7 bytes. The buffer is
     * 8*16*7+4 = 900 bytes, which the 50 columns of 7 bytes fill exactly.
     */
    private final void printMatrixColumns(BitMatrix matrix) throws Exception
    {
        final AppState.Config cfg = config;
        final int origWidth = matrix.width;
        final int lineWidth = 192;
        if (lineWidth < 2 * origWidth) throw new Exception(AppState.getString2(R.string.e_unexpected));
        int byteOffset = cfg.printBarcode == 2 ? (lineWidth - 2 * origWidth) / 2 : 0;
        int logoSize = origWidth * 2 + byteOffset;
        int alignment = 8 - (logoSize % 8);
        if (alignment == 8) alignment = 0;
        int startColumn = byteOffset + alignment;
        int bytesPerCol = (logoSize + alignment) / 8;
        int bytesPerRow = (matrix.height * 2 + 7) / 8;
        int headerLen = 4;
        int bufferSize = (8 * bytesPerCol) * bytesPerRow + headerLen;
        byte[] cqValue = new byte[bufferSize];
        for (int i=0; i<bufferSize; i++) cqValue[i] = 0x00;
        cqValue[0] = 0x1D; cqValue[1] = 42; cqValue[2] = (byte)bytesPerCol; cqValue[3] = (byte)bytesPerRow;
        // Each module is printed as 2x2 dots
        int pos = headerLen + startColumn * bytesPerRow;
        // Each module row takes two bits (0xC0, 0x30, 0x0C, 0x03), so four module rows fit in one
        // byte, and a partial byte is closed after the column.
        final int baseMask = 0xC0;
        for (int i = 0; i < origWidth * 2; i++) {
            int x = i / 2;
            int mask = baseMask;
            for (int y = 0; y < matrix.height; y++) {
                if (matrix.pixels[matrix.width * y + x] == true) {
                    cqValue[pos] |= mask;
                }
                mask = (mask & 0xFF) >> 2;
                if (mask == 0) { pos++; mask = baseMask; }
            }
            if (mask != baseMask) pos++;
        }
        byte[] chunk = new byte[512];
        int j;
        for (int i=0; i<pos; i+=j) {
            j = pos - i;
            if (j > 512) j = 512;
            System.arraycopy(cqValue, i, chunk, 0, j);
            sendCommand(chunk, j, 0);
        }
        cqValue[0] = 0x1D; cqValue[1] = 47; cqValue[2] = 3;
        sendCommand(cqValue, 3, 0);
    }
    
    /**
     * Prints ESC * mode 0 bands of 8 dots, each module 3 dots wide and 2 high, so four module rows
     * go into one band followed by ESC J 8. Up to 64 modules fit in 192 dots, and wider matrices
     * throw. Example for 25 modules: 75 dots plus (192-75)/2 = 58 blank dots give a width of 133.
     */
    private final void printMatrixRows(BitMatrix matrix) throws Exception
    {
        if (192 < 3 * matrix.width) throw new Exception(AppState.getString2(R.string.e_unexpected));
        int padding = (192 - 3 * matrix.width) / 2;
        int lineWidth = 3 * matrix.width + padding;
        byte[] buffer = new byte[8 + lineWidth + 1];
        for (int y=0; y<matrix.height; y++) {
            buffer[0] = 0x1B; buffer[1] = '*';
            buffer[2] = 0x00; buffer[3] = (byte)lineWidth; buffer[4] = (byte)(lineWidth >> 8);
            int start = 5;
            for (int x=0; x<padding; x++) buffer[start++] = 0x00;
            for (int i=0; i<matrix.width * 3; i++) buffer[start + i] = 0x00;
            // Four matrix rows per band, each two dots high and three dots wide
            int mask = 0xC0;
            do {
                for (int x=0; x<matrix.width; x++) {
                    if (matrix.pixels[matrix.width * y + x] == true) {
                        for (int k=0; k<3; k++) buffer[x * 3 + start + k] |= mask;
                    }
                }
                // After the fourth row the mask reaches 0 and the loop stops without advancing y,
                // leaving that step to the outer loop.
                mask = (mask & 0xFF) >> 2;
                if (mask == 0) break;
                y++;
            } while (y < matrix.height);
            int end = start + matrix.width * 3;
            buffer[end] = 27;
            buffer[end + 1] = 'J';
            buffer[end + 2] = 8;
            sendCommand(buffer, end + 3, 0);
        }
    }
    
    /**
     * Resets the prompt state, then kicks the drawer when the link mode or sub-mode is non-zero
     * and delay is not 1. Every failure here, including a dropped link, is ignored.
     */
    @Override
    final void finalizeDocument()
    {
        try {
            printCounter = 0; printNextPending = false;
            try { AppState.mainController.setParam(0, 200); }
            catch (Exception ignore) {  }
            Connectors.LinkSettings idata = connection2.settings;
            if (idata.mode != 0x00 || idata.subMode != 0) {
                if (idata.delay != 1) sendCommand(OPEN_DRAWER, 5, 0);
            }
        } catch (Exception ignore) { }
    }
    
    /**
     * Feeds four blank lines and cuts, and resets the prompt counter so the next document starts
     * from zero.
     */
    @Override
    final void flushLines() throws Exception
    {
        printCounter = 0; printNextPending = false;
        addTextLine(""); addTextLine(""); addTextLine(""); addTextLine("");
        sendCommand(CUT_PAPER, 3, 0);
    }
    
    @Override
    final boolean isEnabled() { return false; }
    
    ////////// Inner classes
    
    private final class PrinterSession extends Connectors
    {
        /**
         * Dropping connection2 on pause or reset makes any later print call fail with the
         * disconnected error.
         */
        @Override
        void pauseIfReady()
        {
            connection2 = null;
            super.pauseIfReady();
        }
        
        @Override
        void reset()
        {
            connection2 = null;
            super.reset();
        }
        
        @Override
        Connectors.PacketBuffer enqueue(Connectors.PacketBuffer packet)
        {
            return super.enqueue(packet);
        }
        
        /**
         * Before opening, sets protocol 2, or the port mode the report worker gives for the name
         * filter when mode is 4, with offset 0 and maxSize 10. Once open, lineWidth becomes the
         * configured column count, or 32 when that is 16 or less. With delay 1, FS . (28, 46) is
         * sent right after opening.
         */
        @Override
        void open2() throws Exception
        {
            if (connection2.settings.mode != 4 || AppState.reportWorker == null) {
                connection2.settings.protocol = 2;
            } else {
                connection2.settings.protocol = AppState.reportWorker.getPortMode(connection2.settings.nameFilter);
            }
            connection2.settings.offset = 0;
            connection2.settings.maxSize = 10;
            connection2.open2();
            ready = true;
            LogoPrinter.this.lineWidth = LogoPrinter.this.config.columns <= 16 ? 32 : LogoPrinter.this.config.columns;
            printCounter = 0;
            if (connection2.settings.delay == 1) LogoPrinter.this.sendCommand(new byte[]{28, 46}, 2, 0);
        }
        
    }
    
}

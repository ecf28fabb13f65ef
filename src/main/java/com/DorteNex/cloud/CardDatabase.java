/*
 * Loads a packed table of small cell values from a file with a 16-byte header and serves them
 * through a static lookup. load builds a fresh CardDatabase, checks the header, unpacks the
 * remaining bytes into one byte per cell, and only then publishes it as the shared instance, so a
 * rejected or failed load leaves any earlier instance in place. cellAt reads that shared instance.
 * Read and format errors are reported to the user as a dialog or a toast.
 */
package com.DorteNex.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CardDatabase {
    private static CardDatabase instance;
    private short version;
    private int count;
    private byte[] cells;

    /**
     * Returns one cell value (0 to 3 or 0 to 15, depending on the packing), or -1 before a
     * successful load or for an index outside 0..count-1.
     */
    static final byte cellAt(int i) {
        CardDatabase cardDatabase = instance;
        if (cardDatabase == null) {
            return -1;
        }
        if (i < 0 || i >= cardDatabase.count) {
            return -1;
        }
        return cardDatabase.cells[i];
    }

    static final void load(boolean showDialog) {
        CardDatabase cardDatabase = new CardDatabase();
        FileInputStream stream = null;
        try {
            File file = new File(AppState.resolveFile(""), "");
            if (!file.isFile()) {
                return;
            }
            FileUtils.validateFile(file);
            stream = new FileInputStream(file);
            // An empty file is skipped silently, while a file shorter than the header is an error
            // reported in the catch block.
            if (stream.available() == 0) {
                stream.close();
                return;
            }
            if (stream.available() < 16) {
                stream.close();
                stream = null;
                throw new Exception(AppState.getString2(R.string.e_readgl));
            }
            // Header: bytes 'M', 'P', then shorts 4 and 1, then the bits per cell
            ByteBuffer header = ByteBuffer.allocate(16);
            stream.read(header.array());
            header.order(ByteOrder.LITTLE_ENDIAN);
            // After the two signature bytes and two shorts, bytes 6 and 7 hold the bits per cell
            // read next; the last eight header bytes are read but never checked.
            if (header.get() != 77 || header.get() != 80 || header.getShort() != 4 || header.getShort() != 1) {
                stream.close();
                return;
            }
            cardDatabase.version = header.getShort();
            int available = stream.available();
            byte[] data = new byte[available];
            stream.read(data);
            stream.close();
            stream = null;
            if (cardDatabase.version == 2) {
                // Two bits per cell: each byte yields four cells, lowest bits first, so 0xB4
                // (binary 10110100) unpacks to 0, 1, 3, 2. The mask after each shift drops the
                // sign extension of negative bytes.
                cardDatabase.cells = new byte[cardDatabase.count = available * 4];
                for (int i = 0; i < available; i++) {
                    byte[] cells = cardDatabase.cells;
                    int index = i * 4;
                    cells[index] = (byte) (data[i] & 3);
                    cells[index + 1] = (byte) (data[i] >> 2 & 3);
                    cells[index + 2] = (byte) (data[i] >> 4 & 3);
                    cells[index + 3] = (byte) (data[i] >> 6 & 3);
                }
            } else if (cardDatabase.version == 4) {
                // Four bits per cell, low nibble first, so 0x5A unpacks to 10 and then 5.
                cardDatabase.cells = new byte[cardDatabase.count = available * 2];
                for (int i = 0; i < available; i++) {
                    byte[] cells = cardDatabase.cells;
                    int index = i * 2;
                    cells[index] = (byte) (data[i] & 0xf);
                    cells[index + 1] = (byte) (data[i] >> 4 & 0xf);
                }
            } else {
                return;
            }
            // Published only after unpacking completes, so cellAt never sees a half-filled table.
            instance = cardDatabase;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            // The same text goes to a modal message when showDialog is set, and to a toast
            // otherwise.
            String message = AppState.getString2(R.string.ids_loadcards) + " - " + FileUtils.errorText(e);
            if (showDialog) {
                MessageDialog.showMessage(message);
            } else {
                AppState2.showToast(message);
            }
        }
    }
}

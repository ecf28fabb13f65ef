/*
 * Stand-in for a Bluetooth ESC/POS receipt printer (not part of the app). It sits on the far end of
 * Robolectric's BluetoothSocket: it keeps every byte the app sends, and answers the two status
 * requests an ESC/POS printer answers (GS r 1 and DLE EOT 4) with one status byte, 0 while paper
 * is present, or the "paper out" bits once paperOut is set.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class BtReceiptPrinter extends Thread {
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public volatile boolean paperOut = false;

    public BtReceiptPrinter(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] b = new byte[1024];
        try {
            for (int n;;) {
                // Robolectric's socket stream wakes a waiting reader only on flush, which the app
                // never calls, so the printer looks for new bytes every few milliseconds
                if (fromApp.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                n = fromApp.read(b);
                if (n < 0) break;
                synchronized (received) {
                    received.write(b, 0, n);
                }
                byte[] all = bytes();
                int len = all.length;
                // a status request ends the data received so far; the printer answers it at once
                if (len >= 3 && ((all[len - 3] == 0x1D && all[len - 2] == 'r' && all[len - 1] == 1)
                        || (all[len - 3] == 0x10 && all[len - 2] == 0x04 && all[len - 1] == 4))) {
                    int status = !paperOut ? 0 : all[len - 3] == 0x1D ? 0x0C : 0x60;
                    toApp.write(status);
                    toApp.flush();
                }
            }
        } catch (Exception e) {
            // the app closed its end
        }
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }
}

/*
 * Stand-in (not part of the app) for a write-only ESC/POS slip printer paired over Bluetooth SPP.
 * It sits on the far end of Robolectric's BluetoothSocket and keeps every byte the app sends.
 * A pipe whose last writer thread has ended reports "Pipe broken" while empty; the printer then
 * simply listens again, as a real printer waits for the next job.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SlipPrinter extends Thread {
    private final InputStream fromApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public SlipPrinter(InputStream fromApp) {
        this.fromApp = fromApp;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] b = new byte[1024];
        while (true) {
            try {
                int n = fromApp.read(b);
                if (n < 0) return;
                synchronized (received) {
                    received.write(b, 0, n);
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /** Everything printed so far, as ISO-8859-1 text (control bytes kept). */
    public String text() {
        synchronized (received) {
            return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }
}

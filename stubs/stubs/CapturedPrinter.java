/*
 * Stand-in for a receipt printer paired over Bluetooth (not part of the app). It reads the far end
 * of Robolectric's BluetoothSocket and keeps every byte the app sends, so a test can read back
 * what was printed. It answers nothing: the printer is set up without a paper check.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class CapturedPrinter extends Thread {
    private final InputStream fromApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public CapturedPrinter(InputStream fromApp) {
        this.fromApp = fromApp;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] b = new byte[1024];
        for (;;) {
            int n;
            try {
                n = fromApp.read(b);
            } catch (IOException e) {
                // a piped stream reports these while the last app thread that wrote to it has
                // ended; a later writer may come, so wait a little and read again
                if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) return;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException stop) {
                    return;
                }
                continue;
            }
            if (n < 0) return;
            synchronized (received) {
                received.write(b, 0, n);
            }
        }
    }

    /** What was printed so far, read as single-byte text, and forgotten. */
    public String take() {
        synchronized (received) {
            String s = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            received.reset();
            return s;
        }
    }
}

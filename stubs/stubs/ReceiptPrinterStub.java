/*
 * STAND-IN for the receipt printer (Printer 1, ESC/POS, paired over Bluetooth SPP), for tests only. It reads the
 * far end of Robolectric's BluetoothSocket and keeps every byte the app prints, so a test reads the receipt and
 * slips back as text. A write-only printer: it answers nothing. When the pipe's writer thread has ended the read
 * fails until the next job starts writing; the printer then just listens again.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ReceiptPrinterStub extends Thread {
    private final InputStream fromApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public ReceiptPrinterStub(InputStream fromApp) {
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
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }
}

/*
 * Stand-in for a USB customer (pole) display 03EB:1103 (not part of the app): Robolectric's
 * UsbManager with one change, it keeps the connection it opens for the app, and a reader that
 * keeps every byte the app sends to the display over that connection.
 */
package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbManager.class)
public class UsbPoleDisplay extends ShadowUsbManager {
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection c = super.openDevice(device);
        final Object shadow = Shadow.extract(c);
        Thread t = new Thread(() -> {
            byte[] b = new byte[256];
            try {
                // the raw pipe, made when the app claims the interface (the stream
                // getOutgoingDataStream wraps it in tells no available count)
                InputStream in;
                while ((in = ReflectionHelpers.getField(shadow, "outgoingDataPipedInputStream")) == null) {
                    Thread.sleep(2);
                }
                // the stream wakes a waiting reader only on flush, so new bytes are looked for
                // every few milliseconds
                for (int n;;) {
                    if (in.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    if ((n = in.read(b)) < 0) break;
                    synchronized (received) {
                        received.write(b, 0, n);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return c;
    }

    public static byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public static void clear() {
        synchronized (received) {
            received.reset();
        }
    }
}

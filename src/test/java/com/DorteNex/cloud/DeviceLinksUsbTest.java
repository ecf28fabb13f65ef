package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * A USB-serial link (mode 3) waits for its device; the USB and connectivity broadcasts that the
 * activity registers reach the USB monitor and the online flag. One app start per class.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinksUsbTest {
    static final String USBDEV = "com.PRIDATIA.DorteNex.action.USBDEV_PERMISSION";

    /** A printer-class USB device with one OUT endpoint (write-only). */
    static UsbDevice printer() {
        UsbInterface itf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        itf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 50);
        cfg.setInterfaces(new Parcelable[] {itf});
        return new UsbDevice.Builder("/dev/bus/usb/001/007", 0x03EB, 0x1103, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[] {cfg}, "42", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    static void broadcast(Intent i) {
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void usbLinkFollowsDeviceAndPermissionAndBroadcastsReachTheApp() throws Exception {
        UiDriver ui = new UiDriver().start();
        Context ctx = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        // mode 3: the link is only registered; without its device it has no handler
        Connectors link = new Connectors() {};
        link.settings = new Connectors.LinkSettings((short) 0x03EB, (short) 0x1103, null);
        link.connect3();
        ShadowLooper.idleMainLooper();
        assertSame(link, Connectors.find((short) 0x03EB, (short) 0x1103, (byte) -1, null));
        try {
            link.init2();
            fail();
        } catch (Exception e) {
            assertEquals("No device", e.getMessage());
        }

        // plugged in without permission: the monitor asks for it, under the action whose answer
        // the activity hands back to the monitor
        UsbDevice dev = printer();
        shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        assertFalse(link.connected);
        PendingIntent ask = PendingIntent.getBroadcast(ctx, 0, new Intent(USBDEV),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(ask);

        // the user allows it: the answer attaches the device to the link, which then carries bytes
        usb.grantPermission(dev);
        broadcast(new Intent(USBDEV).putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(link.connected);
        link.open2();
        Connectors.PacketBuffer b = Connectors.PacketBuffer.obtain();
        b.writeBytes("USB".getBytes());
        link.exchange(b);
        UsbDeviceConnection conn = ReflectionHelpers.getField(ReflectionHelpers.getField(link, "handler"), "connection");
        byte[] got = new byte[3];
        shadowOf(conn).readOutgoingData(got);
        assertEquals("USB", new String(got));

        // unplugged: the link drops its device
        shadowOf(usb).removeUsbDevice(dev);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        assertFalse(link.connected);
        assertSame(link, Connectors.find((short) 0x03EB, (short) 0x1103, (byte) -1, null));

        // connectivity broadcasts set the online flag
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(Connectivity.online);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Connectivity.online);
    }
}

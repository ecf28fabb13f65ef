/*
 * Watches attached USB devices and turns each recognized one into a link handler for a matching
 * configured Connectors entry. Start, attach, detach and permission broadcasts only schedule
 * scanDevices on the main thread. A scan marks the known handlers absent, marks again the ones
 * whose device name is still attached, and builds a driver through createDriver for each new
 * device. It requests permission when needed and otherwise chains the driver and calls
 * notifyReady, while handlers left unmarked get resetLink. The drivers share BulkUsbDriver, which
 * opens and claims the interface in onStart, runs a read thread that forwards received data and
 * writes in chunks the size of an endpoint packet; subclasses change probe, configure and forward.
 */
package com.DorteNex.cloud;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.DorteNex.cloud.Connectors.LinkHandler;
import com.DorteNex.cloud.Connectors.PacketBuffer;

import java.util.ArrayList;
import java.util.HashMap;

final class UsbDeviceMonitor {
    /**
     * Gates scheduleScan and scanDevices; stop clears it before taking the chain apart, so scans
     * scheduled later return at once.
     */
    private boolean active = false;
    private final Object lock = new Object();
    /**
     * Newest entry first; it is changed while holding lock in scanDevices, onReset and stop.
     */
    private UsbConnection connectionChain = null;
    /**
     * Only the presence of a key matters, and the value stored is null. A key is removed only when
     * permission is granted, so a device that was refused is skipped by later scans without being
     * asked again.
     */
    private final HashMap<String, Boolean> requestingPermissionDevices = new HashMap<String, Boolean>();
    /**
     * Display names added by addToDeviceList; entries are only ever added, never removed.
     */
    final ArrayList<String> deviceList = new ArrayList<String>();

    private final void scanDevices() {
        if (!active)
            return;

        // Every known entry starts the scan as absent; the loop below marks again each one whose
        // device is still attached.
        synchronized (lock) {
            UsbConnection d = connectionChain;
            while (d != null) {
                d.present = false;
                d = d.next;
            }
        }

        try {
            UsbManager manager = (UsbManager)AppState.appContext.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : manager.getDeviceList().values()) {
                String deviceName = device.getDeviceName();

                UsbConnection conn;
                synchronized (lock) {
                    conn = connectionChain;
                    // Known entries are matched by the device path name from getDeviceName, not by
                    // vendor and product IDs.
                    while (conn != null && !conn.deviceName.equals(deviceName))
                        conn = conn.next;
                }

                if (conn != null) { //in already known devices
                    conn.present = true;
                    continue;
                }

                conn = createDriver(device);
                if (conn == null)
                    continue;

                // A driver is used only if a Connectors is configured for its vendor, product and
                // driver type; otherwise the device is ignored.
                Connectors link = Connectors.find(conn.vendorId, conn.productId, conn.driverType, null);
                if (link == null)
                    continue; //invalid device

                // Permission is requested once per device name. The answer comes back through
                // onPermissionResult, and a grant triggers a new scan that reaches this device
                // again.
                if (!manager.hasPermission(device)) {
                    if (requestingPermissionDevices.containsKey(deviceName))
                        continue; //currently in requesting
                    requestingPermissionDevices.put(deviceName, null);
                    // From API 31 onward the PendingIntent is marked mutable so the system can add
                    // the device and grant extras; older levels get no flag.
                    int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    manager.requestPermission(device, PendingIntent.getBroadcast(AppState.application, 0, new Intent("com.PRIDATIA.DorteNex.action.USBDEV_PERMISSION"), flags));
                    continue;
                }

                //new device present with permission
                conn.link = link;
                // The handler is attached and the entry chained before notifyReady. A failing
                // notifyReady is only logged, and the entry stays in the chain.
                link.setHandler(conn);
                synchronized (lock) {
                    conn.next = connectionChain;
                    connectionChain = conn;
                }
                try {
                    conn.notifyReady();
                } catch (Exception ex) {
                    AppState.logError(ex);
                }
                // This also covers an entry that was just added, so the removal walk below leaves
                // it alone.
                conn.present = true;
            }

            //removed devices
            UsbConnection conn = connectionChain;
            // The removal walk reads the chain without the lock. A failure in one resetLink is
            // logged and the walk goes on.
            while (conn != null) {
                if (!conn.present) {
                    try {
                        conn.resetLink();
                    } catch (Exception ex) {
                        AppState.logError(ex);
                    }
                }
                conn = conn.next;
            }
        } catch (Exception ex) {
            AppState.logError(ex);
        }
    }
    /**
     * Tries fixed vendor and product pairs first and then falls back on the device class. A driver
     * whose probe fails falls through to the later checks, so a 0x03EB/0x1103 device with no
     * matching interface can still get a BulkUsbDriver through the class test. Only Ch34xDriver
     * and the class-based driver are added to deviceList.
     */
    private final UsbConnection createDriver(UsbDevice device) {
        int vendorId = device.getVendorId(), productId = device.getProductId();

        if (vendorId == 0x0403 && productId == 0x6001) {
            UsbConnection c = new Ch34xDriver(device);
            if (c.probe()) {
                addToDeviceList(c);
                return c;
            }
        }

        if (vendorId == 0xFFFF && productId == 0x1C01) {
            UsbConnection c = new ProlificDriver(device);
            if (c.probe())
                return c;
        }

        if (vendorId == 0xFFFF && productId == 0x006F) {
            UsbConnection c = new Cp210xDriver(device);
            if (c.probe())
                return c;
        }

        if (vendorId == 0x03EB && productId == 0x1103) {
            UsbConnection c = new BulkUsbDriver(device);
            if (c.probe())
                return c;
        }

        // Device class 0 means the class is set per interface; in either case, BulkUsbDriver.probe
        // decides from the interface classes.
        if (device.getDeviceClass() == 2 || device.getDeviceClass() == 0) {
            //communications device class or class defined per interface
            UsbConnection c = new BulkUsbDriver(device);
            if (c.probe()) {
                addToDeviceList(c);
                return c;
            }
        }

        return null;
    }
    private final void addToDeviceList(UsbConnection c) {
        try {
            // The IDs are masked to 16 bits because they are stored as signed shorts; for example
            // vendor 0x0403 and product 0x6001 give "/USB/0403 6001". A matching string from
            // LogoPrinter.getDeviceName is appended, and duplicate names are not added.
            String name = String.format("/USB/%04X %04X", c.vendorId & 0x0FFFF, c.productId & 0x0FFFF);
            String s = LogoPrinter.getDeviceName(c.vendorId, c.productId, "");
            if (s != null)
                name += " " + s;
            int i;
            // A linear search that leaves i equal to the size when the name is not present.
            for (i = 0; i < deviceList.size() && !deviceList.get(i).equals(name); ++i)
                ;
            if (i == deviceList.size())
                deviceList.add(name);
        } catch (Exception ex) {
            AppState.logError(ex);
        }
    }

    /**
     * Every scan runs on the main thread, so scans from the broadcast handlers run one after
     * another.
     */
    final void scheduleScan() {
        if (!active)
            return;

        AppState2.runOnMain(new Runnable() {
            @Override
            public void run() {
                scanDevices();
            }
        });
    }
    final void onAttached(Intent intent) {
        // "device" and, below, "permission" are the values of UsbManager.EXTRA_DEVICE and
        // UsbManager.EXTRA_PERMISSION_GRANTED.
        UsbDevice device = intent.getParcelableExtra("device");
        if (device == null)
            return;
        scheduleScan();
    }
    /**
     * The rescan misses the detached device, so its entry stays absent and gets resetLink.
     */
    final void onDetached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra("device");
        if (device == null)
            return;
        scheduleScan();
    }
    /**
     * A denial does nothing, and the device name stays in requestingPermissionDevices.
     */
    final void onPermissionResult(Intent intent) {
        boolean granted = intent.getBooleanExtra("permission", false);
        UsbDevice device = intent.getParcelableExtra("device");
        if (device == null)
            return;

        if (granted) {
            requestingPermissionDevices.remove(device.getDeviceName());
            scheduleScan();
        }
    }
    final void start() {
        if (active)
            return;

        active = true;
        scheduleScan();
    }
    /**
     * Each entry is unlinked under lock, and then restart and resetLink run outside the lock with
     * their failures ignored.
     */
    final void stop() {
        active = false;
        while (connectionChain != null) {
            UsbConnection conn;
            synchronized (lock) {
                conn = connectionChain;
                if (conn != null) {
                    connectionChain = conn.next;
                    // The chain may have been emptied after the loop test, so conn is checked first.
                    conn.next = null;
                }
            }
            if (conn != null) {
                try {
                    conn.restart();
                } catch (Exception ex) {
                }
                try {
                    conn.resetLink();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The IDs are kept as signed shorts, so IDs at 0x8000 and above read as negative. present is
     * only meaningful during a scan.
     */
    private abstract class UsbConnection extends LinkHandler {
        protected UsbDevice device;
        protected short vendorId, productId;
        protected String deviceName;
        private boolean present;
        private UsbConnection next = null;
        protected UsbDeviceConnection connection = null;
        protected byte driverType = -1;
        UsbConnection(UsbDevice device) {
            this.device = device;
            vendorId = (short)this.device.getVendorId();
            productId = (short)this.device.getProductId();
            deviceName = this.device.getDeviceName();
        }
        abstract boolean probe();
        /**
         * Unlinks this entry under lock the same way the Bluetooth chain does, then releases the
         * USB resources through connect2 before the base reset.
         */
        @Override
        final void onReset() {
            synchronized (lock) {
                if (connectionChain != this) {
                    UsbConnection c = connectionChain;
                    while (c != null) {
                        UsbConnection t = c.next;
                        if (t == this) {
                            c.next = next;
                            break;
                        }
                        c = t;
                    }
                } else
                    connectionChain = next;
            }
            connect2();
            super.onReset();
        }
    }
    private class BulkUsbDriver extends UsbConnection {
        UsbInterface usbInterface = null;
        UsbEndpoint readEndpoint = null, writeEndpoint = null;
        final Object ioLock = new Object(); //serializes writes
        /**
         * Identifies the running read thread. Zero or a new value makes the old thread leave after
         * its current transfer, which can take up to 10000 ms.
         */
        protected long readThreadID = 0;
        byte[] writeBuffer;
        int writeChunkSize;
        boolean claimed;
        BulkUsbDriver(UsbDevice device) {
            super(device);
            driverType = 2;
        }
        @Override
        void connect2() {
            readThreadID = 0;
            if (claimed) {
                try {
                    connection.releaseInterface(usbInterface);
                    claimed = false;
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                    connection = null;
                } catch (Exception ignored) {
                }
            }
        }
        @Override
        void onStart() throws Exception {
            try {
                writeChunkSize = writeEndpoint.getMaxPacketSize();
                writeBuffer = new byte[writeChunkSize];

                claimed = false;
                UsbManager manager = (UsbManager)AppState.appContext.getSystemService(Context.USB_SERVICE);
                connection = manager.openDevice(device);
                byte[] response = new byte[18];

                //descriptor read and vendor request before claiming the interface
                connection.controlTransfer(0x80, 0x06, 0x03EE, 0, response, 18, 1000);
                // The response buffer is shared by both requests, and neither transfer's result is
                // checked.
                connection.controlTransfer(0xC1, 0x01, 0x0002, 4, response, 4, 1000);
                if (!connection.claimInterface(usbInterface, true))
                    throw new Exception(AppState.getString2(R.string.e_unexpected));
                claimed = true;

                configure();

                // The base probe requires only a write endpoint, so a device with no read endpoint
                // is write-only and starts no thread.
                if (readEndpoint != null) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readLoop();
                        }
                    });
                    readThreadID =  t.getId();
                    t.start();
                }
            } catch (Exception ex) {
                connect2();
                throw ex;
            }
        }
        void configure() {
            //to be overridden
        }
        @Override
        PacketBuffer exchange(PacketBuffer buffer) throws Exception {
            // Any buffer still pending in forward is fetched and recycled before writing.
            PacketBuffer buf = forward(null);
            if (buf != null)
                buf.recycle();

            synchronized (ioLock) {
                UsbDeviceConnection connection = this.connection;
                if (connection == null)
                    throw new Exception(AppState.getString2(R.string.e_noconnector));
                // The data is sent in chunks of at most writeChunkSize. For example, a 150-byte
                // buffer with a 64-byte packet size goes out as 64, 64 and 22 bytes. A short
                // transfer throws e_timeout after the earlier chunks have already been sent.
                for (int start = 0; start < buffer.writePos;) {
                    int stop = buffer.writePos - start;
                    if (stop > writeChunkSize)
                        stop = writeChunkSize;
                    System.arraycopy(buffer.data, start, writeBuffer, 0, stop);
                    if (connection.bulkTransfer(writeEndpoint, writeBuffer, stop, 1000) != stop)
                        throw new Exception(AppState.getString2(R.string.e_timeout));
                    start += stop;
                }
                return null;
            }
        }
        /**
         * Reads at most 1024 bytes per transfer with a 10000 ms timeout. An empty or failed
         * transfer keeps the same buffer and tries again. The loop ends only when readThreadID
         * changes, the connection is gone or an exception is thrown.
         */
        private final void readLoop() {
            long tid = Thread.currentThread().getId();
            int maxSize = readEndpoint.getMaxPacketSize();
            if (maxSize > 1024)
                maxSize = 1024;
            PacketBuffer buf = null;
            try {
                while (true) {
                    UsbDeviceConnection connection = this.connection;
                    if (readThreadID != tid || connection == null)
                        break;

                    if (buf == null)
                        buf = PacketBuffer.obtain();
                    buf.writePos = connection.bulkTransfer(readEndpoint, buf.data, maxSize, 10000);
                    if (buf.writePos <= 0)
                        continue; //may be transmition timeout
                    buf = forward(buf);
                    if (buf != null) {
                        buf.recycle();
                        buf = null;
                    }
                }
            } catch (Exception ex) {
            }
            if (buf != null)
                buf.recycle();
        }
        @Override
        boolean probe() {
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                UsbInterface usbIf = device.getInterface(i);

                if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER || usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                    usbInterface = usbIf;

                for (int j = 0; j < usbIf.getEndpointCount(); ++j) {
                }
            }

            if (usbInterface == null)
                return false;

            for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getDirection() == 0x080)
                    readEndpoint = ep;
                else
                    writeEndpoint = ep;
            }

            if (writeEndpoint == null)
                return false;
            return true;
        }
    }
    /**
     * Needs a vendor-specific interface with both a read and a write endpoint, and sends three
     * vendor control requests after the interface is claimed.
     */
    private final class ProlificDriver extends BulkUsbDriver {
        ProlificDriver(UsbDevice device) {
            super(device);
        }
        @Override
        boolean probe() {
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                UsbInterface usbIf = device.getInterface(i);

                if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC)
                    usbInterface = usbIf;

                for (int j = 0; j < usbIf.getEndpointCount(); ++j) {
                }
            }

            if (usbInterface == null)
                return false;

            for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getDirection() == 0x080)
                    readEndpoint = ep;
                else
                    writeEndpoint = ep;
            }

            if (readEndpoint == null || writeEndpoint == null)
                return false;
            return true;
        }
        @Override
        final void configure() {
            //vendor-specific setup requests
            connection.controlTransfer(0x41, 0x00, 0x0001, usbInterface.getId(), null, 0, 1000);
            byte[] response = new byte[16];
            response[0] = 0x01;
            response[4] = (byte) 0x80;
            connection.controlTransfer(0x41, 0x13, 0x0000, 0, response, 0x0010, 1000);
            response[0] = 0x00;
            response[1] = 0x00;
            response[2] = 0x00;
            response[3] = 0x00;
            response[4] = 0x11;
            response[5] = 0x13;
            connection.controlTransfer(0x41, 0x19, 0x0000, 0, response, 0x0006, 1000);
        }
        @Override
        PacketBuffer forward(PacketBuffer buf2) {
            return super.forward(buf2);
        }
    }
    private final class Ch34xDriver extends BulkUsbDriver {
        Ch34xDriver(UsbDevice device) {
            super(device);
        }
        /**
         * Maps the low three bits of the divisor through a fixed table: 0→0, 1→3, 2→2, 3→4, 4→1,
         * 5→5, 6→6, and 7 goes to the default, 7.
         */
        private final int toBaudCode(long b) {
            switch ((byte)b) {
            case 0:
                b = 0;
                break;
            case 1:
                b = 3;
                break;
            case 2:
                b = 2;
                break;
            case 3:
                b = 4;
                break;
            case 4:
                b = 1;
                break;
            case 5:
                b = 5;
                break;
            case 6:
                b = 6;
                break;
            default:
                b = 7;
                break;
            }
            return (int)b;
        }
        @Override
        boolean probe() {
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                UsbInterface usbIf = device.getInterface(i);

                if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC)
                    usbInterface = usbIf;

                for (int j = 0; j < usbIf.getEndpointCount(); ++j) {
                }
            }

            if (usbInterface == null)
                return false;

            for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getDirection() == 0x080)
                    readEndpoint = ep;
                else
                    writeEndpoint = ep;
            }

            if (readEndpoint == null || writeEndpoint == null)
                return false;
            return true;
        }
        @Override
        final void configure() {
            connection.controlTransfer(0x41, 0x02, 0, 1, null, 0, 1000);

            long baudRate;
            // The low three bits of protocol pick the rate, and both 6 and 7 give 115200.
            switch (link.settings.protocol & 7) {
            case 0:
                baudRate = 2400;
                break;
            case 1:
                baudRate = 4800;
                break;
            case 2:
                baudRate = 9600;
                break;
            case 3:
                baudRate = 19200;
                break;
            case 4:
                baudRate = 38400;
                break;
            case 5:
                baudRate = 57600;
                break;
            default:
                baudRate = 115200;
                break;
            }
            //divisor of the 48 MHz clock, rounded
            long x = (48000000L / baudRate + 1) / 2;
            // For example, 9600 gives (5000 + 1) / 2 = 2500. Even the slowest rate, 2400, gives
            // only 10000, so the clamp is not reached from this table.
            if (x > 0x20000L)
                x = 0x1FFFFL;
            baudRate = 48000000L / x;
            // x >> 3 goes in the low bits and the code for x & 7 goes at bit 14. For x = 2500 that
            // is 312 | 1 << 14 = 16696, sent as value 16696 with index 0.
            long v = x >> 3 | toBaudCode(x & 7) << 14;
            connection.controlTransfer(0x40, 0x03, (short)(v & 0x0ffff), (short)(v >> 16), null, 0, 1000);
        }
        @Override
        PacketBuffer forward(PacketBuffer buf2) {
            // Strips the first two bytes of every received packet, so 10 bytes become the 8 bytes
            // from offset 2. A packet of two bytes or fewer returns null, so readLoop neither
            // recycles nor reuses it and obtains a new buffer. A null from exchange passes
            // straight through.
            if (buf2 != null) {
                if (buf2.writePos <= 2)
                    return null;
                buf2.writePos -= 2;
                System.arraycopy(buf2.data, 2, buf2.data, 0, buf2.writePos);
            }
            return super.forward(buf2);
        }
    }
    /**
     * Uses the base probe, which looks for a printer or CDC-data interface, and sends no setup
     * requests.
     */
    private final class Cp210xDriver extends BulkUsbDriver {
        Cp210xDriver(UsbDevice device) {
            super(device);
            // The type is reset to -1 after the base constructor sets it to 2, so Connectors.find
            // is queried with -1 for this driver.
            driverType = -1; //override
        }
        @Override
        final void configure() {
        }
    }
}

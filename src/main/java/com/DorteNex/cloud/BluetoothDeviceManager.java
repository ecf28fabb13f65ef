/*
 * Keeps a singly linked chain of Bluetooth serial links, one per configured name filter, and gives
 * each its own background thread that connects over RFCOMM and passes received bytes to its link.
 * connect2 puts a link at the head of the chain, and start and stop walk the chain under lock to
 * open or close every entry. Each worker thread looks up a bonded device by name, connects, and
 * reports through a per-entry monitor object, either straight to a caller blocked in onOpen or by
 * posting notifyReady to the main thread. It then reads until the stream fails, resets the link
 * and retries. onReset removes an entry from the chain and closes it.
 */
package com.DorteNex.cloud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import com.DorteNex.cloud.Connectors.LinkHandler;
import com.DorteNex.cloud.Connectors.PacketBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

final class BluetoothDeviceManager {
    /**
     * Built once when the class is initialized; only its brand is used, to enable the fallback
     * device match in getDeviceNames and runConnection.
     */
    final static DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Set by start and stop while holding lock; connect2 reads it under the same lock to decide
     * whether a new entry opens at once.
     */
    private boolean running = false;
    /**
     * Head of the chain, newest entry first; it is changed only while holding lock, in connect2
     * and onReset.
     */
    private BluetoothConnection chain = null;
    private Object lock = new Object();

    /**
     * Registers a device link once. Duplicates are found by comparing deviceName values, so two
     * equal names held in distinct String objects are treated as a duplicate.
     */
    final void connect2(Connectors link) throws Exception {
        // The duplicate search walks the chain without the lock and compares settings.nameFilter
        // null-safely, so two links that both have a null filter also count as duplicates.
        BluetoothConnection c = chain;
        while (c != null && !(c.link.settings.nameFilter == null ? link.settings.nameFilter == null : c.link.settings.nameFilter.equals(link.settings.nameFilter)))
            c = c.next;
        if (c != null)
            throw new Exception(AppState.getString2(R.string.e_deviceopened));
        // The subMode check comes after the duplicate check, so a duplicate name is reported even
        // for a link that would be refused here.
        if (link.settings.subMode != 2)
            throw new Exception(AppState.getString2(R.string.e_nodevice));
        c = new BluetoothSession();
        c.link = link;
        // The handler is attached before the entry is published to the chain, so start never opens
        // an entry that lacks its link.
        link.setHandler(c);
        synchronized (lock) {
            c.next = chain;
            chain = c;
            if (running)
                c.open();
        }
    }

    /**
     * Collects the names of bonded devices that expose the serial port UUID as their first UUID or
     * that pass the brand and address fallback. It returns null instead of an empty array, and an
     * exception, such as a missing adapter permission, ends the scan and returns whatever was
     * gathered up to that point.
     */
    final String[] getDeviceNames() {
        ArrayList<String> l = new ArrayList<String>();
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba != null) {
                // serial port profile
                UUID uuid = new UUID(0x0000110100001000L, 0x800000805F9B34FBL);
                for (BluetoothDevice b : ba.getBondedDevices()) {
                    boolean match = false;
                    ParcelUuid[] pu = b.getUuids();
                    // Only the first advertised UUID is compared, so a device that lists the
                    // serial port UUID in a later position matches only through the fallback.
                    if (pu != null && pu.length >= 1 && uuid.compareTo(pu[0].getUuid()) == 0)
                        match = true;
                    else if (deviceInfo.brand.equalsIgnoreCase("SUNMI") && b.getAddress().equals("00:11:22:33:44:55"))
                        match = true;
                    if (match)
                        l.add(b.getName());
                }
            }
        } catch (Exception ex) {
        }
        return l.size() == 0 ? null : l.toArray(new String[l.size()]);
    }

    /**
     * A second call while running returns at once; otherwise every chained entry is opened under
     * lock.
     */
    final void start() {
        if (running)
            return;
        synchronized (lock) {
            running = true;
            BluetoothConnection c = chain;
            while (c != null) {
                c.open();
                c = c.next;
            }
        }
    }
    /**
     * Entries stay in the chain after being closed, so a later start reopens the same links.
     */
    final void stop() {
        synchronized (lock) {
            running = false;
            BluetoothConnection c = chain;
            while (c != null) {
                c.close();
                c = c.next;
            }
        }
    }

    private class BluetoothSession extends BluetoothConnection {
    }
    /**
     * threadID names the current worker thread, and zero means there is none. A worker whose id no
     * longer equals threadID leaves at its next check, which is how close stops it.
     */
    private abstract class BluetoothConnection extends LinkHandler {
        BluetoothConnection next = null;
        private boolean connected = false;
        private final Object monitor = new Object();
        /**
         * True only while onOpen is blocked in monitor.wait; the worker then hands its result over
         * through error and notify instead of posting notifyReady.
         */
        private boolean monitorWaiting;
        private long threadID = 0;
        private BluetoothSocket socket = null;
        /**
         * Volatile because the worker reads it while closeStreams, which may run from close on
         * another thread, sets it to null.
         */
        private volatile InputStream input = null;
        private OutputStream output = null;
        private String error;

        /**
         * Closes input, output and socket in that order and ignores close failures. Each field is
         * set to null, so a second call does nothing.
         */
        private final void closeStreams() {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex) {
                }
                output = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
                socket = null;
            }
        }
        private final void runConnection() {
            long tid = Thread.currentThread().getId();
            String err;
            try {
                while (true) {
                    err = null;
                    try {
                        // Each attempt first closes whatever the previous attempt or read session
                        // left open.
                        closeStreams();
                        BluetoothDevice device = null;
                        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                        if (ba == null)
                            throw new Exception(AppState.getString2(R.string.e_bt_btoff));
                        // The first bonded device whose name exactly equals settings.nameFilter is
                        // taken, and no other device is considered.
                        for (BluetoothDevice b : ba.getBondedDevices()) {
                            if (b.getName().equals(link.settings.nameFilter)) {
                                device = b;
                                break;
                            }
                        }
                        if (device == null)
                            throw new Exception(AppState.getString2(R.string.e_bt_btdevnotfound));
                        UUID uuid = new UUID(0x0000110100001000L, 0x800000805F9B34FBL);
                        boolean match = false;
                        ParcelUuid[] pu = device.getUuids();
                        if (pu != null && pu.length >= 1 && uuid.compareTo(pu[0].getUuid()) == 0)
                            match = true;
                        else if (deviceInfo.brand.equalsIgnoreCase("SUNMI") && device.getAddress().equals("00:11:22:33:44:55")) {
                            match = true;
                            // A device accepted only through the brand and address fallback also
                            // sets the link's mode to 1.
                            link.settings.mode = 1;
                        }
                        if (!match)
                            throw new Exception(AppState.getString2(R.string.e_bt_btdevnotfound));
                        // connect blocks until the RFCOMM socket is connected or throws, in which
                        // case err is set and the socket is closed just below.
                        socket = device.createRfcommSocketToServiceRecord(uuid);
                        socket.connect();
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                    } catch (Exception ex) {
                        err = FileUtils.errorText(ex);
                    }
                    if (socket != null && err != null) {
                        try {
                            socket.close();
                        } catch (Exception ex) {
                        }
                        socket = null;
                    }
                    synchronized (monitor) {
                        // A changed threadID means close ran during the attempt, so this worker
                        // quits without reporting its result.
                        if (threadID != tid)
                            break;
                        if (err == null)
                            connected = true;
                        // A waiting onOpen gets the result directly, with error null on success.
                        // Without a waiter, only a success is announced, through notifyReady on
                        // the main thread.
                        if (monitorWaiting) {
                            error = err;
                            monitor.notify();
                        } else if (connected) {
                            AppState2.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    notifyReady();
                                }
                            });
                        }
                        // The 20000 ms pause is cut short when open or close notifies the monitor.
                        if (!connected) // wait before retrying
                            monitor.wait(20000);
                    }
                    if (threadID != tid)
                        break;
                    if (connected) {
                        PacketBuffer buf = null;
                        try {
                            while (threadID == tid) {
                                // A buffer that forward returns is recycled here. A buffer it does
                                // not return is not touched again, and the next pass obtains a new
                                // one.
                                buf = PacketBuffer.obtain();
                                InputStream input = this.input;
                                // The local copy keeps a concurrent closeStreams from changing
                                // input mid-read. End of stream, a zero-byte read or an exception
                                // from a closed socket ends the session.
                                if (input == null || (buf.writePos = input.read(buf.data)) <= 0)
                                    break;
                                buf = forward(buf);
                                if (buf != null) {
                                    buf.recycle();
                                    buf = null;
                                }
                            }
                        } catch (Exception ex) {
                        } finally {
                            if (buf != null)
                                buf.recycle();
                        }
                        // After a session ends, connected is cleared and the streams are closed,
                        // and resetLink is posted to the main thread. The outer loop then
                        // reconnects unless threadID has changed.
                        resetStreams();
                        AppState2.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                resetLink();
                            }
                        });
                    }
                    if (threadID != tid)
                        break;
                }
            } catch (Exception ex) {
                FileUtils.errorText(ex);
            }
        }
        private final void resetStreams() {
            connected = false;
            closeStreams();
        }
        @Override
        void connect2() {
        }
        /**
         * Starts the worker the first time. If a worker already exists and no onOpen is waiting,
         * it is woken from its retry pause so it tries again at once.
         */
        void open() {
            if (connected)
                return;
            synchronized (monitor) {
                if (threadID == 0) {
                    monitorWaiting = false;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runConnection();
                        }
                    });
                    threadID = t.getId();
                    t.start();
                } else if (!monitorWaiting)
                   monitor.notify();
            }
        }
        /**
         * Clearing threadID under the monitor tells the worker to leave, and notify wakes it from
         * any wait. A connected entry gets restart before its streams are closed, and resetLink
         * always runs last.
         */
        void close() {
            if (threadID == 0)
                return;
            synchronized (monitor) {
                threadID = 0;
                monitor.notify();
            }
            if (connected) {
                connected = false;
                restart();
            }
            resetStreams();
            resetLink();
        }
        @Override
        void onStart() {
            onOpen();
        }

        /**
         * Blocks the caller for up to 10000 ms. It wakes the worker and waits for its report. If
         * the worker's attempt fails, for example, its error text arrives in err and is thrown
         * here. A closed entry gives e_cantconnect, and an empty wait gives e_timeout.
         */
        @Override
        final void onOpen() {
            try {
                if (threadID == 0)
                    throw new Exception(AppState.getString2(R.string.e_cantconnect));
                String err;
                boolean cm;
                synchronized (monitor) {
                    if (connected)
                        return;
                    monitorWaiting = true;
                    monitor.notify();
                    monitor.wait(10000);
                    monitorWaiting = false;
                    if (threadID == 0)
                        throw new Exception(AppState.getString2(R.string.e_cantconnect));
                    cm = connected;
                    err = error;
                    error = null;
                }
                if (cm)
                    notifyReady();
                else if (err != null)
                    throw new Exception(err);
                else
                    throw new Exception(AppState.getString2(R.string.e_timeout));
            } catch (Throwable t) {
                // This lets checked exceptions, including an InterruptedException from the wait,
                // leave onOpen unchanged even though it declares none.
                throw rethrowUnchecked(t);
            }
        }
        @Override
        final void onReady() {
        }
        /**
         * Unlinks this entry under lock, from the head or from its predecessor's next; an entry
         * not found leaves the chain as it was. It then closes the entry before the base reset
         * runs.
         */
        @Override
        final void onReset() {
            synchronized (lock) {
                if (chain != this) {
                    BluetoothConnection c = chain;
                    while (c != null) {
                        BluetoothConnection t = c.next;
                        if (t == this) {
                            c.next = next;
                            break;
                        }
                        c = t;
                    }
                } else
                    chain = next;
            }
            close();
            super.onReset();
        }
        @Override
        final void onCommand(byte cmd) {
        }
        @Override
        PacketBuffer exchange(PacketBuffer buffer) throws Exception {
            // Any buffer pending in forward is fetched and recycled first. The whole buffer is
            // then written in one call, and null is returned because replies arrive through the
            // worker's own forward calls.
            OutputStream output = this.output;
            if (!connected || output == null)
                throw new Exception(AppState.getString2(R.string.e_noconnector));
            PacketBuffer buf = forward(null);
            if (buf != null)
                buf.recycle();
            output.write(buffer.data, 0, buffer.writePos);
            return null;
        }
        // throws a checked exception from a method that does not declare it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    /**
     * Reads several Build fields into locals but keeps only brand.
     */
    final static class DeviceInfo {
        String brand;
        DeviceInfo() {
            String model  = Build.MODEL;
            String board  = Build.BOARD;
            brand         = Build.BRAND;
            String device = Build.DEVICE;
            String display= Build.DISPLAY;
            String hardware = Build.HARDWARE;
            String id       = Build.ID;
            String man      = Build.MANUFACTURER;
            String prod     = Build.PRODUCT;
            String serial   = Build.SERIAL;
        }
    }
}

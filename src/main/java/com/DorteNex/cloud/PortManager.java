/*
 * Tracks serial links to local device files and picks which path to offer from the device model
 * and brand read when the object is built. openDevice puts each new SerialConnection at the head
 * of a singly linked list guarded by lock. start and stop walk that list to connect or release
 * every entry, and a connection unlinks itself on reset. A connection sets the port speed by
 * running an external stty command, then opens the device file for writing. exchange writes each
 * packet straight to that stream and returns null instead of reading a reply.
 */
package com.DorteNex.cloud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

final
class PortManager {

    /**
     * Set by start and cleared by stop; while it is true, openDevice connects a new link at once
     * instead of waiting for the next start.
     */
    private boolean opened = false;
    /**
     * Head of the list of registered connections, newest first, linked through
     * SerialConnection.next; it is only changed while holding lock.
     */
    private SerialConnection connections = null;
    private Object lock = new Object();


    /**
     * Any exception from building the File or checking it, including a null name, is reported as
     * false, so callers only ever see a boolean.
     */
    private final
    boolean isWritable(String name) {

        boolean f = false;

        try {

            f = (new File(name)).canWrite();

        } catch(Exception ex) {
            f = false;
        }

        if(f == false) {
            return	false;
        }

        return	true;

    }

    /**
     * Rejects a path that is already registered, then any link whose subMode is not 2. Both
     * failures throw with a localized message before a handler is created, leaving the list
     * unchanged.
     */
    final
    void openDevice(Connectors iface) throws Exception {

        // The duplicate check compares nameFilter values, so equal paths in distinct strings match.
        SerialConnection conn = connections;
        while (conn != null) {
            if (conn.link.settings.nameFilter == null ? iface.settings.nameFilter == null : conn.link.settings.nameFilter.equals(iface.settings.nameFilter)) {
                break;
            }
            conn = conn.next;
        }

        if (conn != null) {
            throw new Exception(AppState.getString2(R.string.e_deviceopened));
        }

        if (iface.settings.subMode != 2) {
            throw new Exception(AppState.getString2(R.string.e_nodevice));
        }

        conn = new SerialConnection();

        conn.link = iface;

        iface.setHandler(conn);

        // Linking and reading opened share the lock with start and stop. A connection added while
        // start runs is then either connected here or reached by start's walk, and never missed by
        // both.
        synchronized (lock) {
            conn.next = connections;
            connections = conn;
            if(opened == true) {
                conn.connectIfNeeded();
            }
        }

    }

    final
    String[] listPorts() {

        return null;
    }

    /**
     * Offers the secondary path only when the model set one and the file is writable right now.
     * protocol 2 passes onOpen's low-bit switch as 2 & 7 = 2, which selects 9600.
     */
    final
    Connectors.LinkSettings getDefaultPort() {

        if(secondaryPath == null) {
            return	null;
        }

        if(isWritable(secondaryPath) == false) {
            return	null;
        }

        Connectors.LinkSettings ls = new Connectors.LinkSettings((byte) 4, (byte) 2);

        ls.nameFilter = secondaryPath;
        ls.protocol = 2;

        return	ls;
    }

    /**
     * One brand defers entirely to the Bluetooth lookup. Otherwise it returns settings for the
     * model's primary path when that file is writable, and sets cfg.port to 5 only on that success
     * path. cfg is left untouched whenever null is returned.
     */
    final
    Connectors.LinkSettings findPort(AppState.Config cfg) {

        if(brand.equalsIgnoreCase("SUNMI")) {

            return findBluetoothPort(cfg);
        }

        if(devicePath == null) {
            return	null;
        }

        if(isWritable(devicePath) == false) {
            return	null;
        }

        Connectors.LinkSettings ls = new Connectors.LinkSettings((byte) 4, (byte) 2);

        ls.nameFilter = devicePath;

        cfg.port = 5;

        return	ls;
    }

    /**
     * Scans bonded devices for one fixed address and uses that device's name as the link's
     * nameFilter. A missing adapter, no match or any exception from the Bluetooth calls all end in
     * null without touching cfg.
     */
    final
    Connectors.LinkSettings findBluetoothPort(AppState.Config cfg) {

        String name = null;

        try {

            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

            if(ba != null) {

                Set<BluetoothDevice> btd = ba.getBondedDevices();

                Iterator<BluetoothDevice> i = btd.iterator();

                while (i.hasNext()) {

                    BluetoothDevice btd1 = i.next();

                    if(btd1.getAddress().equals("00:11:22:33:44:55")) {

                        name = btd1.getName();

                        break;
                    }

                }


            }

        } catch(Exception ex) {

        }

        if(name == null) {
            return	null;
        }

        Connectors.LinkSettings ls = new Connectors.LinkSettings((byte) 2, (byte) 2);

        ls.nameFilter = name;

        cfg.port = 5;

        return	ls;

    }

    /**
     * Changes pt only for the listed model prefixes. maxChars is 16, or 20 when the configured
     * columns exceed 32, so 32 columns keeps 16 and 48 gives 20.
     */
    final
    void configure(PrinterTask pt) {

        if(model.startsWith("WTA") || model.startsWith("ANYPOS") || model.startsWith("IDT800")) {

            pt.repeat = 2;
            pt.maxChars = 16;

            if(AppState.settings.columns > 32) {
                pt.maxChars = 20;
            }

            pt.mode = 1;

        }

    }

    /**
     * Returns 4 only for the model's primary path on the listed models, the same value findPort
     * passes when building those settings; every other path gets 2.
     */
    final
    byte getPortMode(String path) {

        if(model.startsWith("WTA") || model.startsWith("ANYPOS") || model.startsWith("IDT800")) {

            if(path.equals(devicePath)) {
                return 4;
            }

        }

        return 2;
    }

    /**
     * Keeps the model's candidate paths that are writable now, in their original order. It returns
     * null rather than an empty array when no candidates exist or none pass the check.
     */
    final
    String[] getWritablePaths() {

        String res[] = null;

        ArrayList<String> vector = new ArrayList<String>();

        try {

            if(devicePaths == null) {
                return	null;
            }

            for(String devicePath : devicePaths) {

                if(isWritable(devicePath)) {
                    vector.add(devicePath);
                }

            }

        } catch(Exception ex) {

        }

        if(vector.size() == 0) {
            return	null;
        }

        res = new String[vector.size()];

        for(int ii = 0 ; ii < res.length ; ++ ii) {
            res[ii] = vector.get(ii);
        }

        return	res;
    }

    /**
     * A second call returns before taking the lock. Each listed connection that is not yet
     * connected is asked to signal readiness, and any failure is dropped inside connectIfNeeded.
     */
    final
    void start() {

        if(opened == true) return;

        synchronized (lock) {
            opened = true;
            SerialConnection chain = connections;
            while(chain != null) {
                chain.connectIfNeeded();
                chain = chain.next;
            }
        }

    }

    /**
     * Unlike start, this always walks the list, even when already stopped, and releases every
     * connection.
     */
    final
    void stop() {
        synchronized (lock) {
            opened = false;
            SerialConnection chain = connections;
            while(chain != null) {
                chain.release();
                chain = chain.next;
            }
        }
    }

    String model;
    String brand;

    String devicePath = null;
    String[] devicePaths = null;
    String secondaryPath = null;

    {

        model = Build.MODEL;

        // Instance initializers run in textual order, so model is set before this check. For any
        // other model all three paths stay null, which makes findPort, getDefaultPort and
        // getWritablePaths return null.
        if(model.startsWith("WTA") || model.startsWith("ANYPOS") || model.startsWith("IDT800")) {

            devicePath = "/dev/ttySAC1";
            devicePaths = new String[]{"/dev/ttySAC1"};
            secondaryPath = "/dev/ttySAC3";

        }

    }

    {

        // brand is read only by findPort to choose the Bluetooth lookup.
        brand = Build.BRAND;

        String board = Build.BOARD;

        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String hW = Build.HARDWARE;
        String id = Build.ID;
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String serial = Build.SERIAL;

    }

    /**
     * Handler for one serial link that is also a node in the outer list through next; its
     * connected flag and streams belong to this link alone.
     */
    private final
    class SerialConnection extends Connectors.LinkHandler {

        SerialConnection next = null;

        private boolean connected = false;

        private volatile InputStream input = null;
        private OutputStream output = null;

        private
        void closeStreams() {
            if(input != null) {
                try {input.close();} catch(Exception ex) {}
                input = null;
            }
            if(output != null) {
                try {output.close();} catch(Exception ex) {}
                output = null;
            }
        }

        private
        void disconnect() {
            connected = false;
            closeStreams();
        }

        @Override
        void connect2() {
        }

        /**
         * Does nothing when already connected. Otherwise it sets the speed with 8 data bits, no
         * parity and one stop bit, waits for the command, then opens the device file for writing.
         * Any failure closes whatever was opened and rethrows with connected still false.
         */
        @Override
        final
        void onOpen() throws IOException, InterruptedException {

            if(connected == true) {
                return;
            }

            try {

                String cmd = "busybox stty -F " + link.settings.nameFilter + " ";

                // low three bits of the protocol select the baud rate
                switch(link.settings.protocol & 7) {

                    case 0 : { cmd += "2400"; } break;
                    case 1 : { cmd += "4800"; } break;
                    case 2 : { cmd += "9600"; } break;
                    case 3 : { cmd += "19200"; } break;
                    case 4 : { cmd += "38400"; } break;
                    case 5 : { cmd += "57600"; } break;

                    // Values 6 and 7 land here; for example protocol 14 gives 14 & 7 = 6, which
                    // becomes 115200.
                    default:
                    {
                        cmd += "115200";
                    }
                    break;

                }

                cmd += " cs8 -parenb -cstopb";

                // The command's exit status is not inspected; only an exception from exec or
                // waitFor aborts the open.
                Process p = Runtime.getRuntime().exec(cmd);

                p.waitFor();

                File f = new File(link.settings.nameFilter);

                output = new FileOutputStream(f);

                // Set only after the stream exists, so exchange never sees connected true with no
                // stream opened by this call.
                connected = true;

            } catch (Exception ex) {

                closeStreams();

                throw ex;
            }

        }

        @Override
        final
        void onReady() {

        }

        @Override
        void onStart() throws IOException, InterruptedException {

            onOpen();

        }

        /**
         * Reads output into a local so the null check and the write use the same reference. Any
         * packet waiting from forward(null) is recycled, then the first writePos bytes of data are
         * written. Without a connection it throws the localized no-connector message.
         */
        @Override
        Connectors.PacketBuffer exchange(Connectors.PacketBuffer packet) throws Exception {

            OutputStream out = output;
            if((connected == true) && (out != null)) {

                Connectors.PacketBuffer pkt = forward(null);
                if (pkt != null) {
                    pkt.recycle();
                }

                out.write(packet.data, 0, packet.writePos);

                return null;
            }

            throw new Exception(AppState.getString2(R.string.e_noconnector));

        }

        @Override
        final
        void onCommand(byte cmd) {

        }

        /**
         * Unlinks this connection under lock: at the head by moving connections, elsewhere by
         * patching its predecessor's next. If it is not found the list stays as it was. It then
         * releases its own state and lets the base class finish the reset.
         */
        @Override
        final
        void onReset() {

            synchronized (lock) {

                if (connections != this) {

                    SerialConnection chain = connections;
                    while (chain != null) {
                        SerialConnection p = chain.next;
                        if (p == this) {
                            chain.next = this.next;
                            break;
                        }
                        chain = p;
                    }

                } else {
                    connections = next;
                }

            }

            release();

            super.onReset();

        }

        /**
         * Already connected links are skipped, and notifyReady errors are swallowed so one failing
         * link does not stop start's walk over the rest.
         */
        void connectIfNeeded() {

            if(connected == true) {
                return;
            }

            try {
                notifyReady();
            } catch(Exception ex) {

            }

        }

        /**
         * restart runs only for a link that was connected, with the flag cleared first. Streams
         * are closed and the link is reset in every case, so an idle connection is still reset.
         */
        void release() {
            if(connected == true) {
                connected = false;
                restart();
            }
            disconnect();
            resetLink();
        }

    }

}

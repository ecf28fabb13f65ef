package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import links.TcpPeer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Device links of each mode reach the manager that the started app built for it and carry
 * bytes; the connector box refuses work without a licence key. One app start per class.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {

    static Connectors link(int mode, int sub, int port) {
        Connectors l = new Connectors() {};
        l.settings = new Connectors.LinkSettings((byte) mode, (byte) sub, port);
        return l;
    }

    static void send(Connectors l, String s) throws Exception {
        Connectors.PacketBuffer b = Connectors.PacketBuffer.obtain();
        b.writeBytes(s.getBytes());
        l.exchange(b);
    }

    static void until(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(c.getAsBoolean());
    }

    static String refusal(Connectors l) {
        try {
            l.connect3();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void linkModesReachTheirManagersAndCarryBytes() throws Exception {
        UiDriver ui = new UiDriver().start();

        // mode 4: a device-file serial port (PortManager), here a plain file read back
        File tty = new File(UiDriver.base(), "ttyS9");
        tty.createNewFile();
        Connectors port = link(4, 2, 0);
        port.settings.nameFilter = tty.getPath();
        port.connect3();
        assertTrue(port.connected);
        port.open2();
        send(port, "PRINT");
        assertEquals("PRINT", new String(Files.readAllBytes(tty.toPath())));
        Connectors again = link(4, 2, 0);
        again.settings.nameFilter = port.settings.nameFilter;
        assertEquals("The device is already open", refusal(again));

        // mode 1: TCP (Transport); bytes go out, the answer comes back into the link's queue
        try (TcpPeer peer = new TcpPeer()) {
            Connectors tcp = link(1, 4, 0);
            tcp.connect3();
            assertTrue(tcp.connected);
            tcp.open2();
            tcp.write(new byte[] {127, 0, 0, 1}, peer.port());
            tcp.waiting = true;
            send(tcp, "PING");
            assertEquals("PING", new String(peer.received(4)));
            peer.send("PONG".getBytes());
            until(() -> tcp.queueHead != null);
            assertEquals("PONG", new String(tcp.queueHead.data, 0, tcp.queueHead.writePos));
            tcp.close2();
        }
        assertEquals("No device", refusal(link(1, 5, 0)));

        // mode 2: a bonded Bluetooth serial-port device (BluetoothDeviceManager)
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = ba.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(dev).setName("BT-Printer");
        shadowOf(dev).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(ba).setBondedDevices(Collections.singleton(dev));
        Connectors bt = link(2, 2, 0);
        bt.settings.nameFilter = "BT-Printer";
        bt.connect3();
        until(() -> bt.connected);
        bt.open2();
        bt.waiting = true;
        send(bt, "BT");
        // Robolectric's Bluetooth stand-in hands out one socket: the one the link connected
        android.bluetooth.BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        byte[] got = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(got));
        assertEquals("BT", new String(got));
        shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
        until(() -> bt.queueHead != null);
        assertEquals("OK", new String(bt.queueHead.data, 0, bt.queueHead.writePos));
        bt.close2();

        // mode 0: a serial port of the connector box (DeviceConnection); each port once
        Connectors com1 = link(0, 2, 1);
        com1.connect3();
        assertEquals("The device is already open", refusal(link(0, 2, 1)));
        assertEquals("No device", refusal(link(0, 2, 5)));

        // the connector box without a licence key: firmware update is refused
        AppState.mainController.applyUpdate();
        assertNotNull(ui.message("No licence"));
    }
}

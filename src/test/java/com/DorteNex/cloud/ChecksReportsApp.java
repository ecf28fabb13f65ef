package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.BtReceiptPrinter;

/** The app started as on a phone, driven through its keys and dialogs (shared by the ChecksReports tests). */
final class ChecksReportsApp {
    static Application activity;
    static BtReceiptPrinter printer;
    static int taken;   // how much of what the printer got printed() returned already

    static int settingKey(String name) throws Exception {
        for (Object k : Class.forName("com.DorteNex.cloud.Flags$SettingKey").getEnumConstants())
            if (((Enum<?>) k).name().equals(name)) return ((Enum<?>) k).ordinal();
        throw new IllegalArgumentException(name);
    }

    /** Starts the app; with a printer, Printer 1 is saved as the settings page stores an ESC/POS printer paired over Bluetooth. */
    static void start(boolean withPrinter) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (withPrinter) {
            Context ctx = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
            UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:01:02:03:04:05");
            shadowOf(dev).setName("Printer");
            shadowOf(dev).setUuids(new ParcelUuid[] {new ParcelUuid(spp)});
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
            ShadowBluetoothSocket sock = shadowOf(dev.createRfcommSocketToServiceRecord(spp));
            printer = new BtReceiptPrinter(sock.getOutputStreamSink(), sock.getInputStreamFeeder());
            ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("0_" + settingKey("iprinterType"), 5).putInt("0_" + settingKey("iprinterPort"), 5)
                .putString("0_" + settingKey("sPrinterbtName"), "Printer").putInt("0_" + settingKey("iprintWidth"), 32)
                .commit();
        }
        activity = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        for (int i = 0; withPrinter && i < 300 && FiscalManager.primaryChannel.getMaxLineWidth() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        while (topDialog() != null) click(topDialog(), 0);   // startup notices
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    static void key(int... ids) { for (int id : ids) AppState.screen.onKeyCode(id); idle(); }

    static MessageDialog topDialog() {
        MessageDialog last = null;
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded() && !f.isRemoving()) last = (MessageDialog) f;
        return last;
    }

    static String message(MessageDialog d) throws Exception {
        java.lang.reflect.Field m = MessageDialog.class.getDeclaredField("message");
        m.setAccessible(true);
        return (String) m.get(d);
    }

    static void click(MessageDialog d, int button) {
        int[] ids = {R.id.btn_msgbox_0, R.id.btn_msgbox_1, R.id.btn_msgbox_2};
        d.getDialog().findViewById(ids[button]).performClick();
        idle();
    }

    static View topScreen() throws Exception {
        java.lang.reflect.Field f = Application.Screen.class.getDeclaredField("screenStack");
        f.setAccessible(true);
        List<?> s = (List<?>) f.get(null);
        return ((Application.Screen) s.get(s.size() - 1)).getView2();
    }

    static File section() { return AppState.resolveFile(AppState.tablesPath); }

    /** Waits (bounded) until the printer got a document with what in it, up to its cut (GS V), and returns all it got since the last call. */
    static String printed(String what) throws Exception {
        String got = "";
        for (int i = 0; i < 500 && (got.indexOf(what) < 0 || got.indexOf("\u001dV", got.indexOf(what)) < 0); i++) {
            Thread.sleep(20);
            idle();
            byte[] all = printer.bytes();
            got = new String(all, taken, all.length - taken, StandardCharsets.ISO_8859_1);
        }
        taken += got.length();
        return got;
    }

    /** Day close from the service menu, confirmed; returns what was printed. */
    static String closeDay() throws Exception {
        key(R.id.day_close);
        MessageDialog d = topDialog();
        assertEquals(activity.getString(R.string.idq_proend), message(d));
        click(d, 1);
        String out = printer == null ? "" : printed(activity.getString(R.string.ids_zreport));
        for (int i = 0; i < 250 && (topDialog() == null || !activity.getString(R.string.ids_proend).equals(message(topDialog()))); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(activity.getString(R.string.ids_proend), message(topDialog()));
        click(topDialog(), 0);
        return out;
    }

    static File[] closedProtocols() {
        return section().listFiles((dir, name) -> name.matches("[0-9A-F]{8}\\.PRT"));
    }

    /** One paid check in slot 50, typed on the keypad: 2 x the starter article (code 1000, 1.00), cash. */
    static void sellTwo() throws Exception {
        key(R.id.key_checks, R.id.key_5, R.id.key_0, R.id.key_enter);
        key(R.id.key_2, R.id.key_mul, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter, R.id.key_cash);
        for (int i = 0; i < 250 && AppState2.isBusy(); i++) {
            Thread.sleep(20);
            idle();
        }
        ArrayList<TransactionLog.Record> check = AppState.dataHolder.groups.get(49);
        assertEquals(33, check.get(check.size() - 1).kind);
    }

    /** The value next to label in a protocol overview's totals table. */
    static String row(View screen, String label) {
        TableLayout t = (TableLayout) screen.findViewById(R.id.prot_info_table);
        for (int i = 0; i < t.getChildCount(); i++) {
            View r = t.getChildAt(i);
            if (label.equals(((TextView) r.findViewById(R.id.tv1)).getText().toString()))
                return ((TextView) r.findViewById(R.id.tv2)).getText().toString();
        }
        return null;
    }
}

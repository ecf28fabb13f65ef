package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.BtReceiptPrinter;

/**
 * Check operations on the sale screen: discounts and mark-ups, return check, refund of a past check
 * from the protocol, pre-bill copy, check comment, cash in/out and the numbered functions. Printer 1
 * is an ESC/POS printer paired over Bluetooth; its bytes are read back from stubs.BtReceiptPrinter.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckOpsTest {
    static Application act;
    static BtReceiptPrinter printer;
    static int baseScreens;
    static File protFile;   // Robolectric gives each test a new data folder; the app keeps writing to its first

    /**
     * One app start per class (tests share the app's static state): the printer is set up and the
     * goods imported once; later tests start from the sale screen with no open check and no dialog.
     */
    @Before
    public void start() throws Exception {
        if (act != null) {
            for (android.app.Fragment f : act.getFragmentManager().getFragments())
                if (f instanceof MessageDialog) ((MessageDialog) f).dismissAllowingStateLoss();
            while (stack().size() > baseScreens) stack().get(stack().size() - 1).removeFromStack();
            if (AppState.dataHolder.inTransaction) AppState.dataHolder.abortSession();
            SaleInput.startNew();
            key(R.id.key_esc, R.id.key_esc);
            printer.clear();
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(dev).setName("SlipPrinter");
        shadowOf(dev).setUuids(new ParcelUuid[] {new ParcelUuid(spp)});
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
        ShadowBluetoothSocket sock = shadowOf(dev.createRfcommSocketToServiceRecord(spp));
        printer = new BtReceiptPrinter(sock.getOutputStreamSink(), sock.getInputStreamFeeder());
        // Printer 1 as the settings page stores it: ESC/POS (type 5) on a named port (5) = the paired device
        SharedPreferences.Editor e = app.getSharedPreferences("settings", 0).edit();
        e.putInt(pref("iprinterType"), 5).putInt(pref("iprinterPort"), 5).putString(pref("sPrinterbtName"), "SlipPrinter");
        e.commit();
        act = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();
        protFile = new File(AppState.profileStore.getDirectory(), "c_prot.prt");
        baseScreens = stack().size();
        java.lang.reflect.Field f = FiscalPrinterController.class.getDeclaredField("printer");
        f.setAccessible(true);
        Connectors link = ((FiscalPrinterController.ReceiptPrinter) f.get(FiscalManager.primaryChannel)).connection;
        for (int i = 0; i < 200 && !link.ready; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(link.ready);
        Flags.importCsv("Bread;4000001;12.50;10\nMilk;4000002;20;5\nTea;4000003;5;5\nJam;4000004;8;5\n".getBytes());
        start();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static String pref(String key) throws Exception {
        Class c = Class.forName("com.DorteNex.cloud.Flags$SettingKey");
        return "0_" + Enum.valueOf(c, key).ordinal();
    }

    static void type(String s) {
        for (char c : s.toCharArray()) AppState.screen.typeChar(c);
    }

    static void key(int... ids) {
        for (int id : ids) {
            AppState.screen.onKeyCode(id);
            ShadowLooper.idleMainLooper();
        }
    }

    static ArrayList<TransactionLog.Record> prot() {
        TransactionLog log = new TransactionLog();
        assertNull(log.readExisting(protFile));
        ArrayList<TransactionLog.Record> l = new ArrayList<>();
        for (int i = 0; i < log.recordCount; i++) l.add(log.getRecord(i));
        return l;
    }

    static MessageDialog top() {
        MessageDialog last = null;
        for (android.app.Fragment f : act.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded()) last = (MessageDialog) f;
        return last;
    }

    static String text(MessageDialog d) throws Exception {
        java.lang.reflect.Field f = MessageDialog.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(d);
    }

    static String printed() { return new String(printer.bytes(), StandardCharsets.ISO_8859_1); }

    /** Waits (bounded) until s was printed and the print job ended (its end is posted to the main looper). */
    static void waitPrinted(String s) throws Exception {
        for (int i = 0; i < 200 && (!printed().contains(s) || AppState2.isBusy()); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
    }

    static String msgs() throws Exception {
        StringBuilder b = new StringBuilder();
        for (android.app.Fragment f : act.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded()) b.append(text((MessageDialog) f)).append('\n');
        return b.toString();
    }

    /** Clicks button n (btn_msgbox_n) of the topmost dialog, after typing text into its first input. */
    static void answer(String input, int n) {
        View v = top().getView();
        if (input != null) ((EditText) v.findViewById(R.id.msgbox_input1)).setText(input);
        v.findViewById(n == 0 ? R.id.btn_msgbox_0 : R.id.btn_msgbox_1).performClick();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Application.Screen> stack() throws Exception {
        java.lang.reflect.Field f = Application.Screen.class.getDeclaredField("screenStack");
        f.setAccessible(true);
        return (ArrayList<Application.Screen>) f.get(null);
    }

    /** The view of the topmost screen. */
    static View screenView() throws Exception {
        return stack().get(stack().size() - 1).getView2();
    }

    static void sell(String code) {
        type(code);
        key(R.id.key_enter);
    }

    /** Kinds of the records of the open or last check, from its begin record (kind 32) on. */
    static String lastCheck() {
        ArrayList<TransactionLog.Record> l = prot();
        int b = 0;
        for (int i = 0; i < l.size(); i++) if (l.get(i).kind == 32) b = i;
        StringBuilder s = new StringBuilder();
        for (int i = b; i < l.size(); i++) s.append(l.get(i).kind).append(' ');
        return s.toString().trim();
    }

    static TransactionLog.Record last(int kind) {
        TransactionLog.Record r = null;
        for (TransactionLog.Record x : prot()) if (x.kind == kind) r = x;
        return r;
    }

    @Test
    public void discountsAndMarkupsByPercentAndAmount() throws Exception {
        sell("4000001");
        type("10"); key(R.id.key_perc, R.id.key_minus);   // 10 % off 12.50
        sell("4000002");
        type("2"); key(R.id.key_minus);                    // 2.00 off 20.00
        sell("4000003");
        type("5"); key(R.id.key_perc, R.id.key_plus);     // 5 % on 5.00
        sell("4000004");
        type("1"); key(R.id.key_plus);                     // 1.00 on 8.00
        assertEquals("32 1 3 1 4 1 5 1 6", lastCheck());
        assertEquals(1000, last(3).step);
        assertEquals(200, last(4).amount);
        assertEquals(500, last(5).step);
        assertEquals(100, last(6).amount);
        assertEquals(1125 + 1800 + 525 + 900, AppState.dataHolder.mainTotals.total);
    }

    @Test
    public void discountRules() throws Exception {
        GoodsList.GoodsItem jam = AppState.profileStore.findByCode(4000004);
        jam.slotWeights[0] = 700;                          // minimum price 7.00 (level with no quantity)
        AppState.profileStore.putItem(jam);
        sell("4000002");
        type("25"); key(R.id.key_minus);                   // more than the 20.00 line: refused,
        assertEquals("32 1", lastCheck());
        key(R.id.key_esc);                                 // input kept for correction
        type("5"); key(R.id.key_perc, R.id.key_minus);
        type("5"); key(R.id.key_perc, R.id.key_minus);     // a second discount needs a line first
        assertEquals(AppState.getString2(R.string.need_ps), field("currentText"));
        key(R.id.key_esc, R.id.key_esc, R.id.key_esc);     // message, then the 5 %, then the 5
        assertEquals("32 1 3", lastCheck());
        sell("4000004");
        type("20"); key(R.id.key_perc, R.id.key_minus);    // 8.00 - 20 % = 6.40 < 7.00
        key(R.id.key_cash);
        key(R.id.key_enter);
        assertTrue(msgs(), msgs().contains(AppState.getString2(R.string.e_discount_overflow) + " Jam"));
        answer(null, 0);                                   // OK: the payment does not go on
        assertTrue(AppState.dataHolder.inTransaction);
        assertEquals("32 1 3 1 3 7 4", lastCheck());       // subtotal and payment rounding, no payment
    }

    @Test
    public void returnCheckAndPurchaseMode() throws Exception {
        key(R.id.key_plus);          // purchase mode: no setting turns it on (AppState.purchaseEnabled)
        key(R.id.key_minus);
        sell("4000002");
        assertTrue(AppState.dataHolder.inTransaction);
        assertEquals(1, AppState.dataHolder.mode);
        assertEquals("32 1", lastCheck());
        assertEquals(1, last(32).mode);
        assertEquals(1000, last(1).quantity);
        assertEquals(2000, AppState.dataHolder.mainTotals.total);
    }

    @Test
    public void refundPastCheckFromProtocol() throws Exception {
        sell("4000001");
        sell("4000002");
        type("10"); key(R.id.key_perc, R.id.key_minus);
        key(R.id.key_cash, R.id.key_enter);
        assertFalse(AppState.dataHolder.inTransaction);
        act.findViewById(R.id.header_btn_go).performClick();     // to the service menu
        ShadowLooper.idleMainLooper();
        act.findViewById(R.id.cur_prot).performClick();
        ShadowLooper.idleMainLooper();
        screenView().findViewById(R.id.prot_checks).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = screenView().findViewById(R.id.protlist);
        list.performItemClick(null, list.getCount() - 1, 0);
        ShadowLooper.idleMainLooper();
        View refund = screenView().findViewById(R.id.prot_dorefund);
        assertEquals(View.VISIBLE, refund.getVisibility());
        refund.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(msgs().contains(AppState.getString2(R.string.idq_refundCreated)));
        assertEquals(1, AppState.dataHolder.mode);
        // lines, discount, and the subtotal with the payment rounding (+0.50) are replayed
        assertEquals("32 1 1 3 7 6", lastCheck());
        assertEquals(3100, AppState.dataHolder.mainTotals.total);
        refund.performClick();       // refused while the refund check is open
        ShadowLooper.idleMainLooper();
        assertTrue(msgs().contains(AppState.getString2(R.string.e_closeallchecks)));
        assertEquals("32 1 1 3 7 6", lastCheck());
        printer.clear();
        key(R.id.key_cash, R.id.key_enter);                // the refund is paid out
        waitPrinted("\u001dV");
        assertEquals("32 1 1 3 7 6 10 34 34 33", lastCheck());
        assertTrue(printed(), printed().contains("REFUND OF SALE") && printed().contains("-31,00"));
        screenView().findViewById(R.id.header_btn_go).performClick();   // back to the protocol menu
        screenView().findViewById(R.id.header_btn_go).performClick();
        ShadowLooper.idleMainLooper();
        screenView().findViewById(R.id.prot_checks).performClick();
        ShadowLooper.idleMainLooper();
        list = screenView().findViewById(R.id.protlist);
        list.performItemClick(null, list.getCount() - 1, 0);             // the refund check itself
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screenView().findViewById(R.id.prot_dorefund).getVisibility());
        list = screenView().findViewById(R.id.protlist);
        String rows = "";
        for (int i = 0; i < list.getCount(); i++)
            rows += ((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.prot_item_tv2)).getText() + "\n";
        assertTrue(rows, rows.contains(AppState.getString2(R.string.i_refund) + " "));
    }

    @Test
    public void preBillCopyOfOpenCheck() throws Exception {
        key(R.id.key_minus, R.id.key_plus);                // no open check: nothing to copy
        assertFalse(AppState2.isBusy());
        assertEquals("", printed());
        key(R.id.key_esc, R.id.key_esc);
        sell("4000001");
        int n = prot().size();
        key(R.id.key_minus, R.id.key_plus);
        waitPrinted("\u001dV");
        String p = printed();
        assertTrue(p, p.contains("Bread") && p.contains("12.50 x 1 =") && p.contains(", #1"));
        assertTrue(AppState.dataHolder.inTransaction);
        assertEquals(n, prot().size());
    }

    @Test
    public void checkComment() throws Exception {
        key(R.id.key_checks, R.id.key_comment);            // no open check: no comment asked
        assertNull(top());
        assertTrue(AppState.screen instanceof CheckEntryScreen);
        key(R.id.key_back);
        sell("4000001");
        key(R.id.key_checks, R.id.key_comment);
        answer("Table 5", 1);
        assertEquals("32 1 37", lastCheck());
        assertEquals("Table 5", last(37).text);
        assertEquals(0, last(37).side);
        assertTrue(AppState.screen instanceof SaleInput);
    }

    @Test
    public void cashInAndOut() throws Exception {
        type("100"); key(R.id.key_plus, R.id.key_enter);
        waitPrinted("\u001dV");
        assertEquals(10000, last(35).amount);
        assertTrue(printed(), printed().contains("Cash in                   100,00"));
        printer.clear();
        type("30"); key(R.id.key_minus, R.id.key_enter);
        waitPrinted("\u001dV");
        assertEquals(3000, last(36).amount);
        assertTrue(printed(), printed().contains("Cash out                   30,00"));
    }

    @Test
    public void numberedFunctions() throws Exception {
        sell("4000002");
        key(R.id.key_cash, R.id.key_enter);
        waitPrinted("\u001dV");
        printer.clear();
        type("1"); key(R.id.key_perc);                     // X report
        waitPrinted("\u001dV");
        assertTrue(printed(), printed().contains("X report") && printed().contains("In safe"));
        printer.clear();
        type("3"); key(R.id.key_perc);                     // last receipt again, marked as copy
        waitPrinted("\u001dV");
        assertTrue(printed(), printed().contains("20,00 x 1 =") && printed().contains("CHECK COPY"));
        printer.clear();
        type("7"); key(R.id.key_perc);                     // drawer
        waitPrinted("\u001bp");
        assertEquals("Safe opened", last(38).text);
        assertEquals(10, last(38).side);
        type("2"); key(R.id.key_perc);                     // cash in the safe
        waitDialog(AppState.getString2(R.string.ids_insafe));
        assertTrue(msgs(), msgs().contains(AppState.getString2(R.string.ids_insafe)));
        type("4"); key(R.id.key_perc);                     // version
        assertTrue(msgs(), msgs().contains(act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName));
        type("6"); key(R.id.key_perc);                     // printer service menu
        assertTrue(msgs(), msgs().contains(AppState.getString2(R.string.ids_selectaction)));
        printer.clear();
        android.widget.ListView menu = top().getView().findViewById(R.id.setlist);
        assertEquals(AppState.getString2(R.string.ids_xreport), menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);
        waitPrinted("\u001dV");
        assertTrue(printed(), printed().contains("X report"));
    }

    /** A field of the sale screen's key handler (what its input line shows). */
    static Object field(String n) throws Exception {
        Class<?> c = SaleInput.class;
        java.lang.reflect.Field f = null;
        while (f == null) try { f = c.getDeclaredField(n); } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        f.setAccessible(true);
        return f.get(AppState.screen);
    }

    static void waitDialog(String s) throws Exception {
        for (int i = 0; i < 200 && !msgs().contains(s); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
    }
}

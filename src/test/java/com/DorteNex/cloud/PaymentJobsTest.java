package com.DorteNex.cloud;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.ProtocolBTerminalStub;
import stubs.BtReceiptPrinter;

/**
 * Payment jobs and the terminal service menu, through the sale screen's keys, with a Protocol B
 * card terminal (stand-in on 127.0.0.1) configured on the Cashless settings page as the first terminal.
 * One app start for the class; every test leaves the check closed.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentJobsTest {
    static Application act;
    static ProtocolBTerminalStub term;
    static BtReceiptPrinter printer;

    @Before
    public void start() throws Exception {
        if (act != null) {
            closeDialogs();
            keys(R.id.key_esc);   // drop any input a failed test left
            return;
        }
        term = new ProtocolBTerminalStub();
        // Cashless page (page id 0): Protocol B on the network; other page: confirm and comment payments
        pref(0, "iterminalType", 8);
        pref(0, "iterminalPort", -2);
        pref(0, "sterminalNetAddr", "127.0.0.1");
        pref(0, "iterminalNetPort", term.port());
        pref(-1, "bconfirmPayment", true);
        pref(-1, "bcommentPayment", true);
        printer = pairPrinter();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();
        awaitPrinter();
        closeDialogs();
    }

    // ---- payment --------------------------------------------------------------------------------

    @Test
    public void a_cashOverpayGivesChangeAndClosesCheck() throws Exception {
        long tag = AppState.dataHolder.maxTag;
        int from = printed().length();
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);   // starter item, 1.00
        keys(R.id.key_5, R.id.key_cash);
        confirm(R.string.cash, "5.00");
        closed();
        assertEquals(tag + 1, AppState.dataHolder.maxTag);
        TransactionLog.Record pay = last(10);
        assertEquals(100, pay.amount);
        assertEquals(400, pay.rounding);   // change
        assertEquals(33, lastRecord().kind);
        // the receipt: cash 5,00 and change 4,00
        String receipt = printed(from, "Check No.");
        assertTrue(receipt, receipt.matches("(?s).*" + AppState.getString2(R.string.cash) + " +5,00.*"
                + AppState.getString2(R.string.pd_odd_money) + " +4,00.*"));
    }

    @Test
    public void b_roundingAndOverpayRules() throws Exception {
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_2, R.id.key_mul, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_5, R.id.key_0, R.id.key_perc, R.id.key_minus);   // 50 % discount on the last line
        assertEquals(150, AppState.dataHolder.mainTotals.balance);
        // an amount that is not rounded to ipayRounding (1.00) is refused; the rounding line comes first
        keys(R.id.key_1, R.id.key_dot, R.id.key_5, R.id.key_cash);
        assertNull(top());
        assertEquals(200, AppState.dataHolder.mainTotals.balance);
        keys(R.id.key_esc);
        // overpaying is allowed only in cash: card 5.00 is refused before the terminal is asked
        int asked = term.requests.size();
        keys(R.id.key_5, R.id.key_card);
        assertNull(top());
        assertEquals(asked, term.requests.size());
        keys(R.id.key_esc, R.id.key_cash);
        confirm(R.string.cash, "2.00");
        closed();
        assertEquals(200, last(10).amount);
    }

    @Test
    public void c_chequeWithComment() throws Exception {
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_enter);                 // empty input: payment mode, cash
        keys(R.id.key_plus, R.id.key_plus);   // cash -> card -> cheque
        keys(R.id.key_enter);
        // no terminal takes cheques, so a payment comment is asked for
        MessageDialog d = top();
        assertEquals(AppState.getString2(R.string.idq_enter_comment), text(d));
        ((EditText) d.getDialog().findViewById(R.id.msgbox_input1)).setText("no 4711");
        press(1);
        confirm(R.string.check, "1.00 <no 4711>");
        TransactionLog.Record pay = last(11);
        assertEquals(100, pay.amount);
        assertEquals("no 4711", pay.text);
        closed();
    }

    // ---- card -----------------------------------------------------------------------------------

    @Test
    public void d_cardPaymentAtTerminal() throws Exception {
        int from = term.requests.size(), printedFrom = printed().length();
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy());
        closed();
        assertEquals("[80, 00, 82]", term.requests.subList(from, term.requests.size()).toString());
        TransactionLog.Record pay = last(12);
        assertEquals(100, pay.amount);
        assertEquals(8, pay.rate);    // terminal id
        String[] cols = pay.text.split("\t", -1);
        assertEquals(13, cols.length);
        assertEquals("1.00", cols[1]);
        assertEquals("************1234", cols[5]);
        assertEquals(cols[0], ActionRouter.extractFirstField((byte) 12, (byte) 0, pay.text));
        // the terminal log of the day holds the frames of the payment
        String log = "";
        for (File f : AppState.resolveFile("Protocol B").listFiles())
            log += new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(log.contains("F" + cols[0]));
        // the card slip the terminal sent, then the receipt with the card rows
        String p = printed(printedFrom, "Check No.");
        assertTrue(p, p.contains("SALE 1.00") && p.contains("RRN " + cols[0]));
        assertTrue(p, p.matches("(?s).*RRN +" + cols[0] + ".*"));
    }

    @Test
    public void e_declinedCardLeavesCheckOpen() throws Exception {
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        term.declineNext = 51;
        keys(R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy() && top() != null);
        assertTrue(text(top()), text(top()).contains("(051)"));
        press(0);
        assertTrue(AppState.dataHolder.inTransaction);
        assertNotEquals(12, AppState.dataHolder.lastEntry().kind);
        payRestInCash();
    }

    @Test
    public void f_rejectedSignatureReversesPayment() throws Exception {
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        int from = term.requests.size(), printedFrom = printed().length();
        term.askSignature = true;
        keys(R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> top() != null);
        assertEquals(AppState.getString2(R.string.term_verify_sign), text(top()));
        press(0);   // signature not accepted
        until(() -> !AppState2.isBusy() && term.requests.size() >= from + 5);
        assertEquals("[80, 00, 82, 80, 10]", term.requests.subList(from, term.requests.size()).toString());
        assertTrue(printed(printedFrom, "REVERSAL 1.00").contains("SALE 1.00"));
        assertTrue(AppState.dataHolder.inTransaction);
        assertNotEquals(12, AppState.dataHolder.lastEntry().kind);
        payRestInCash();
    }

    // ---- reversal -------------------------------------------------------------------------------

    @Test
    public void g_escReversesStartedCardPayment() throws Exception {
        keys(R.id.key_2, R.id.key_mul, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_1, R.id.key_card);                 // 1.00 of 2.00 by card
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy() && AppState.dataHolder.lastEntry().kind == 12);
        assertTrue(AppState.dataHolder.busy);
        int from = term.requests.size(), printedFrom = printed().length();
        keys(R.id.key_esc);                              // cancel the started payment
        until(() -> !AppState2.isBusy() && !AppState.dataHolder.busy);
        assertEquals("[80, 10]", term.requests.subList(from, term.requests.size()).toString());
        printed(printedFrom, "REVERSAL 1.00");
        assertTrue(AppState.dataHolder.inTransaction);
        assertEquals(200, AppState.dataHolder.mainTotals.balance);
        payRestInCash();
    }

    // ---- service menu ---------------------------------------------------------------------------

    @Test
    public void h_terminalServiceMenu() throws Exception {
        View button = act.findViewById(R.id.terminal_options);
        assertEquals(View.VISIBLE, button.getVisibility());
        int from = term.requests.size(), printedFrom = printed().length();
        button.performClick();
        until(() -> top() != null);
        assertEquals(AppState.getString2(R.string.ids_selectaction), text(top()));
        choose(0);                                        // X report (last supported action first)
        until(() -> !AppState2.isBusy() && term.requests.size() > from);
        button.performClick();
        until(() -> top() != null);
        choose(2);                                        // verify connection
        until(() -> top() != null);
        assertEquals("Connection OK", text(top()));
        press(0);
        button.performClick();
        until(() -> top() != null);
        choose(3);                                        // Z report asks first
        assertEquals(AppState.getString2(R.string.idq_zreport), text(top()));
        press(1);
        until(() -> !AppState2.isBusy() && term.requests.size() > from + 2);
        assertEquals("[65, 95, 60]", term.requests.subList(from, term.requests.size()).toString());
        String p = printed(printedFrom, "Z REPORT");
        assertTrue(p, p.indexOf("X REPORT") < p.indexOf("Z REPORT"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    static void pref(int page, String key, Object v) throws Exception {
        Class<?> k = Class.forName("com.DorteNex.cloud.Flags$SettingKey");
        int ord = ((Enum<?>) k.getMethod("valueOf", String.class).invoke(null, key)).ordinal();
        String name = page < 0 ? String.valueOf(ord) : page + "_" + ord;
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", android.content.Context.MODE_PRIVATE).edit();
        if (v instanceof Integer) e.putInt(name, (Integer) v);
        else if (v instanceof Long) e.putLong(name, (Long) v);
        else if (v instanceof Boolean) e.putBoolean(name, (Boolean) v);
        else e.putString(name, (String) v);
        e.commit();
    }

    /** Printer 1 as the printer settings page stores it: ESC/POS (type 5) on a named port (5), a paired device. */
    static BtReceiptPrinter pairPrinter() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        java.util.UUID spp = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        android.bluetooth.BluetoothDevice dev = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        org.robolectric.Shadows.shadowOf(dev).setName("Printer");
        org.robolectric.Shadows.shadowOf(dev).setUuids(new android.os.ParcelUuid[] {new android.os.ParcelUuid(spp)});
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(dev));
        pref(0, "iprinterType", 5);
        pref(0, "iprinterPort", 5);
        pref(0, "sPrinterbtName", "Printer");
        org.robolectric.shadows.ShadowBluetoothSocket sock = org.robolectric.Shadows.shadowOf(dev.createRfcommSocketToServiceRecord(spp));
        return new BtReceiptPrinter(sock.getOutputStreamSink(), sock.getInputStreamFeeder());
    }

    static void awaitPrinter() throws Exception {
        java.lang.reflect.Field f = FiscalPrinterController.class.getDeclaredField("printer");
        f.setAccessible(true);
        Connectors link = ((FiscalPrinterController.ReceiptPrinter) f.get(FiscalManager.primaryChannel)).connection;
        until(() -> link.ready);
    }

    static String printed() { return new String(printer.bytes(), StandardCharsets.ISO_8859_1); }

    /** Waits until the printer received the text (after position from), and returns what it printed since. */
    static String printed(int from, String expect) throws Exception {
        until(() -> printed().indexOf(expect, from) >= 0);
        return printed().substring(from);
    }

    static void keys(int... ids) {
        for (int id : ids) {
            AppState.screen.onKeyCode(id);
            ShadowLooper.idleMainLooper();
        }
    }

    static Object f(String n) throws Exception {
        Class<?> c = AppState.screen.getClass();
        while (c != null) {
            try { java.lang.reflect.Field x = c.getDeclaredField(n); x.setAccessible(true); return x.get(AppState.screen); } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        return "?";
    }

    static void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        ShadowLooper.idleMainLooper();
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The topmost open message dialog, or null. */
    static MessageDialog top() {
        MessageDialog last = null;
        for (android.app.Fragment f : act.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded() && !f.isRemoving()) last = (MessageDialog) f;
        return last;
    }

    static String text(MessageDialog d) throws Exception {
        java.lang.reflect.Field f = MessageDialog.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(d);
    }

    /** Presses button index of the top dialog, as a tap on it does. */
    static void press(int index) throws Exception {
        Method m = MessageDialog.class.getDeclaredMethod("onButtonPressed", int.class);
        m.setAccessible(true);
        m.invoke(top(), index);
        ShadowLooper.idleMainLooper();
    }

    /** Picks list row index of the top dialog, as a tap on the row does. */
    static void choose(long index) throws Exception {
        Method m = MessageDialog.class.getDeclaredMethod("onItemSelected", long.class);
        m.setAccessible(true);
        m.invoke(top(), index);
        ShadowLooper.idleMainLooper();
    }

    /** Answers Yes to the payment confirmation, checking its text. */
    static void confirm(int label, String amount) throws Exception {
        assertEquals(AppState.getString2(label) + " " + amount + "?", text(top()));
        press(1);
    }

    static void closeDialogs() throws Exception {
        for (MessageDialog d; (d = top()) != null; ) {
            d.dismiss();
            ShadowLooper.idleMainLooper();
        }
    }

    static ArrayList<TransactionLog.Record> journal() {
        return AppState.dataHolder.groups.get(AppState.dataHolder.slot);
    }

    static TransactionLog.Record lastRecord() {
        return journal().get(journal().size() - 1);
    }

    /** The last journal record of the kind. */
    static TransactionLog.Record last(int kind) {
        ArrayList<TransactionLog.Record> j = journal();
        for (int i = j.size() - 1; i >= 0; i--)
            if (j.get(i).kind == kind) return j.get(i);
        throw new AssertionError("no record of kind " + kind);
    }

    static void payRestInCash() throws Exception {
        keys(R.id.key_cash);
        press(1);
        closed();
    }

    /** Waits until the sale screen shows the check closed (the next check number is taken then). */
    static void closed() throws Exception {
        String closedText = AppState.getString2(R.string.check_closed);
        until(() -> { try { return closedText.equals(f("fallbackText")); } catch (Exception e) { return false; } });
        assertFalse(AppState.dataHolder.inTransaction);
    }
}

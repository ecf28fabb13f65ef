package com.DorteNex.cloud;

import static com.DorteNex.cloud.PaymentJobsTest.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.GpeTerminalStub;

/**
 * Card sale, reversal and service menu with the GPE card terminal (id 3) on the network: stand-in
 * on 127.0.0.1, set on the Cashless settings page as the first terminal; receipt printer on
 * Bluetooth as in PaymentJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpeTerminalTest {
    static GpeTerminalStub gpe;

    @Before
    public void start() throws Exception {
        if (act != null) {
            closeDialogs();
            keys(R.id.key_esc);
            return;
        }
        gpe = new GpeTerminalStub();
        pref(0, "iterminalType", 3);
        pref(0, "iterminalPort", -2);
        pref(0, "sterminalNetAddr", "127.0.0.1");
        pref(0, "iterminalNetPort", gpe.port());
        pref(-1, "bconfirmPayment", true);
        printer = pairPrinter();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();
        awaitPrinter();
        closeDialogs();
    }

    @Test
    public void a_cardSaleAtGpe() throws Exception {
        int printedFrom = printed().length();
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy());
        closed();
        TransactionLog.Record pay = last(12);
        assertEquals(3, pay.rate);
        String[] cols = pay.text.split("\t", -1);
        assertEquals(Long.valueOf(100), gpe.batch.get(cols[0]));   // the terminal's id for the sale
        assertEquals("VISA", cols[4]);
        assertEquals("************5678", cols[5]);
        assertTrue(cols[6].matches("7\\d{5}"));
        String log = "";
        for (File f : AppState.resolveFile("Protocol GPE").listFiles())
            log += new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(log.contains("F" + cols[0]));
        // the terminal's slip, its #{P} line filled from the answer, then the receipt
        String p = printed(printedFrom, "Check No.");
        assertTrue(p, p.matches("(?s).*SALE 1\\.00.*\\*{12}5678.*ID " + cols[0] + ".*Check No\\..*"));
    }

    @Test
    public void b_escReversesGpeSale() throws Exception {
        keys(R.id.key_2, R.id.key_mul, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_1, R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy() && AppState.dataHolder.lastEntry().kind == 12);
        String id = AppState.dataHolder.lastEntry().text.split("\t")[0];
        assertTrue(gpe.batch.containsKey(id));
        int printedFrom = printed().length();
        keys(R.id.key_esc);
        until(() -> !AppState2.isBusy() && !AppState.dataHolder.busy);
        assertEquals("10", gpe.requests.get(gpe.requests.size() - 1));
        assertFalse(gpe.batch.containsKey(id));
        printed(printedFrom, "REVERSAL 1.00");
        assertEquals(200, AppState.dataHolder.mainTotals.balance);
        payRestInCash();
    }

    @Test
    public void c_zReportFromServiceMenu() throws Exception {
        long sum = 0;
        for (long a : gpe.batch.values()) sum += a;
        String count = "COUNT " + gpe.batch.size(), total = String.format("TOTAL %d.%02d", sum / 100, sum % 100);
        View button = act.findViewById(R.id.terminal_options);
        assertEquals(View.VISIBLE, button.getVisibility());
        int printedFrom = printed().length();
        button.performClick();
        until(() -> top() != null);
        choose(0);                                   // the only action GPE offers
        assertEquals(AppState.getString2(R.string.idq_zreport), text(top()));
        press(1);
        until(() -> !AppState2.isBusy() && gpe.requests.contains("60"));
        String p = printed(printedFrom, total);
        assertTrue(p, p.matches("(?s).*Z REPORT.*" + count + ".*" + total + ".*"));
        assertTrue(gpe.batch.isEmpty());
    }
}

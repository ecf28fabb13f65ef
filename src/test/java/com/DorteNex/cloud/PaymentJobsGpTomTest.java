package com.DorteNex.cloud;

import static com.DorteNex.cloud.PaymentJobsTest.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.os.Environment;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.GpTomServiceStub;

/**
 * Card payment and reversal with the GP tom terminal (id 9): the app binds the tom app's service
 * (stand-in binder) and pays and reverses through its brivono AIDL.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentJobsGpTomTest {
    static GpTomServiceStub tom;

    @Before
    public void start() throws Exception {
        if (act != null) {
            closeDialogs();
            keys(R.id.key_esc);
            return;
        }
        tom = new GpTomServiceStub();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.globalpayments.atom", "com.globalpayments.atom.data.external.api.NexgoAPIService"), tom);
        pref(0, "iterminalType", 9);
        pref(-1, "bconfirmPayment", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();
        closeDialogs();
    }

    @Test
    public void a_cardPaymentAtGpTom() throws Exception {
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy());
        closed();
        TransactionLog.Record pay = last(12);
        assertEquals(9, pay.rate);
        String[] cols = pay.text.split("\t", -1);
        assertEquals("************4321", cols[5]);
        assertEquals(1, tom.batch.size());
        assertEquals(tom.batch.keySet().iterator().next(), cols[12]);   // kept for the reversal
        assertEquals("1 1.00 null", tom.requests.get(tom.requests.size() - 1));
    }

    @Test
    public void b_escReversesGpTomPayment() throws Exception {
        keys(R.id.key_2, R.id.key_mul, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_1, R.id.key_card);
        confirm(R.string.card, "1.00");
        until(() -> !AppState2.isBusy() && AppState.dataHolder.lastEntry().kind == 12);
        String ref = AppState.dataHolder.lastEntry().text.split("\t", -1)[12];
        assertTrue(tom.batch.containsKey(ref));
        keys(R.id.key_esc);
        until(() -> !AppState2.isBusy() && !AppState.dataHolder.busy);
        assertEquals("2 1.00 " + ref, tom.requests.get(tom.requests.size() - 1));
        assertFalse(tom.batch.containsKey(ref));
        assertEquals(200, AppState.dataHolder.mainTotals.balance);
        payRestInCash();
    }
}

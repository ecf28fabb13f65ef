package com.DorteNex.cloud;

import static com.DorteNex.cloud.PaymentJobsTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Right 2 (pay) on the payment path, with a cashier who lacks it (users as the Users settings page saves them). */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsRightsTest {

    @Test
    public void paymentNeedsRight2() throws Exception {
        user(0, "Admin", -1L, true);
        user(1, "Cashier", -1L & ~(1L << 2), false);
        pref(-1, "bconfirmPayment", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();
        closeDialogs();
        login(1);                                             // the cashier signs in at the start
        assertEquals(1, AppState.selectedIndex);

        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        keys(R.id.key_cash);
        confirm(R.string.cash, "1.00");
        // no right 2: another user has to authorise the payment
        Dialog d = passwordDialog().getDialog();
        assertTrue(AppState.dataHolder.inTransaction);
        assertFalse(AppState.dataHolder.busy);
        login(1);                                             // the cashier cannot
        assertEquals(AppState.getString2(R.string.authorization_norights),
                ((TextView) d.findViewById(R.id.pass_dialog_tw)).getText().toString());
        assertTrue(AppState.dataHolder.inTransaction);
        login(0);                                             // the administrator can, once
        closed();
        assertEquals(100, last(10).amount);
        assertEquals(1, AppState.selectedIndex);
    }

    static void user(int n, String name, long rights, boolean admin) throws Exception {
        pref(n, "sUserName", name);
        pref(n, "sUserPassword", "");
        pref(n, "lUserParams", rights);
        pref(n, "bAdmin", admin);
        pref(n, "bActive", true);
        pref(n, "iUserEcrId", n + 1);
        pref(n, "lUserEcrPassword", 0L);
    }

    static PasswordDialogFragment passwordDialog() {
        for (android.app.Fragment f : act.getFragmentManager().getFragments())
            if (f instanceof PasswordDialogFragment && f.isAdded() && !f.isRemoving()) return (PasswordDialogFragment) f;
        throw new AssertionError("no password dialog");
    }

    /** Picks the user in the password dialog and presses OK with the (empty) password. */
    static void login(int position) {
        Dialog d = passwordDialog().getDialog();
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(position);
        d.findViewById(R.id.btn_msgbox_0).performClick();
        ShadowLooper.idleMainLooper();
    }
}

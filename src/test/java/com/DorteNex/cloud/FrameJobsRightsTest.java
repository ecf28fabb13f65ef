package com.DorteNex.cloud;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A user without a right gets one action authorised by another user (one start per class). */
@RunWith(RobolectricTestRunner.class)
public class FrameJobsRightsTest {

    @Test
    public void restrictedActionRunsOnceAsAuthorisingUser() throws Exception {
        android.content.SharedPreferences.Editor e = UiDriver.prefs("settings").edit();
        UiDriver.putUser(e, 0, "Boss", "1", true, -1L);
        UiDriver.putUser(e, 1, "Anna", "2", false, -1L & ~(1L << 15)); // no "current protocol"
        UiDriver.putUser(e, 2, "Ben", "3", false, 0L);
        e.commit();
        UiDriver ui = new UiDriver().start();
        TextView status = (TextView) ui.view(R.id.status);
        String text = status.getText().toString();
        ui.authorise(ui.passwordDialog(), 1, "2");
        assertEquals(1, AppState.selectedIndex);
        // her name shows for 20 s, then the status text comes back
        assertEquals("Anna", status.getText().toString());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(text, status.getText().toString());
        String prot = ProtInfoFragment.class.getName();

        // a right she has: no question asked
        ui.view(R.id.sent_prot).performClick();
        assertNull(ui.passwordDialog());
        assertNotNull(Application.Screen.findByTag(ProtListFragment.class.getName()));

        // right 15 missing: the action waits for an authorisation; a second press opens no second dialog
        ui.view(R.id.cur_prot).performClick();
        ui.view(R.id.cur_prot).performClick();
        assertEquals(1, ui.dialogs(PasswordDialogFragment.class).size());
        Dialog d = ui.passwordDialog();
        assertNull(Application.Screen.findByTag(prot));

        // a user without the right, and a wrong password, are refused
        assertEquals("You have no rights for this action", ui.authorise(d, 2, "3"));
        assertEquals("Wrong password", ui.authorise(d, 0, "3"));
        assertNull(Application.Screen.findByTag(prot));

        // the boss authorises: the action runs, then Anna works on
        ui.authorise(d, 0, "1");
        assertNotNull(Application.Screen.findByTag(prot));
        assertNull(ui.passwordDialog());
        assertEquals(1, AppState.selectedIndex);
        List<int[]> recs = UiDriver.journal(new File(AppState.resolveFile("Default"), "c_prot.prt"));
        int n = recs.size();
        assertArrayEquals(new int[] {48, 0}, recs.get(n - 2));
        assertArrayEquals(new int[] {48, 1}, recs.get(n - 1));
    }
}

package com.DorteNex.cloud;

import static com.DorteNex.cloud.ChecksReportsApp.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The open-checks list parks and switches up to 100 checks; the day close waits for open ones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksReportsTest {

    @Test
    public void checksListParksAndSwitchesChecks() throws Exception {
        start(false);
        // a check opened in slot 1 (one line of article 1000), with a comment typed on the checks screen
        key(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        key(R.id.key_checks, R.id.key_comment);
        MessageDialog d = topDialog();
        ((TextView) d.getDialog().findViewById(R.id.msgbox_input1)).setText("table by the window");
        click(d, 1);
        assertTrue(AppState.screen instanceof SaleInput);

        key(R.id.key_checks);
        assertTrue(AppState.screen instanceof CheckEntryScreen);
        ListView list = (ListView) activity.findViewById(R.id.scrollView2);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.check_0)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.check_1)).getText().toString().endsWith(activity.getString(R.string.opened)));
        // a number past 100 is refused while typing; 3 + Enter parks the check and opens slot 3
        key(R.id.key_1, R.id.key_0, R.id.key_1);
        assertEquals(activity.getString(R.string.bsd_curcheck_number), ((KeypadHandler) AppState.screen).currentText);
        key(R.id.key_esc, R.id.key_esc, R.id.key_3, R.id.key_enter);
        assertTrue(AppState.screen instanceof SaleInput);
        assertEquals(2, AppState.dataHolder.slot);
        assertFalse(AppState.dataHolder.inTransaction);
        key(R.id.key_checks, R.id.key_toleft);
        assertEquals(1, AppState.dataHolder.slot);
        // a tap on the listed check takes it back up, still open
        key(R.id.key_checks);
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertEquals(0, AppState.dataHolder.slot);
        assertTrue(AppState.dataHolder.inTransaction);
        // left of check 1 there is none
        key(R.id.key_checks, R.id.key_toleft);
        assertEquals(activity.getString(R.string.checks_limit_reached), ((KeypadHandler) AppState.screen).currentText);
        // the day cannot be closed while that check is open
        key(R.id.key_back, R.id.day_close);
        assertEquals(activity.getString(R.string.e_closeallchecks), message(topDialog()));
    }
}

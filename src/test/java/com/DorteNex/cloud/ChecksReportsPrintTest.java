package com.DorteNex.cloud;

import static com.DorteNex.cloud.ChecksReportsApp.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** X report from the printer menu, and day close: Z report and the protocol closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksReportsPrintTest {

    @Test
    public void xReportThenDayClose() throws Exception {
        start(true);
        sellTwo();
        // printer menu -> X report, with the day's sale in it
        key(R.id.printer_options);
        assertEquals(activity.getString(R.string.ids_selectaction), message(topDialog()));
        pick(R.string.ids_xreport);
        String out = printed(activity.getString(R.string.ids_xreport));
        assertTrue(out.matches("(?s).*" + activity.getString(R.string.p_salecheck).toUpperCase() + " +1\n.* CASH +2,00\n.*"));

        // with only the starter article (no catalogue file) the protocol is a trial one:
        // the Z report prints, the protocol is dropped and the goods are saved
        assertTrue(new File(section(), "c_prot.prt").exists());
        out = closeDay();
        assertTrue(out.matches("(?s).*" + activity.getString(R.string.ids_zreport) + "\n.* CASH +2,00\n.*"));
        assertFalse(new File(section(), "c_prot.prt").exists());
        assertEquals(0, closedProtocols().length);
        assertTrue(new File(section(), "LocalGoods.Pgl").exists());
        // with a catalogue the protocol is closed under its hex time stamp and left to send
        sellTwo();
        closeDay();
        assertEquals(1, closedProtocols().length);
        assertFalse(new File(section(), "c_prot.prt").exists());
        key(R.id.key_checks, R.id.key_1, R.id.key_enter);
        assertTrue(new File(section(), "c_prot.prt").exists());

        // period report over today, read from the protocols the sync moved to Processed
        assertNull(Spooler.moveProcessed(closedProtocols()[0].getName()));
        key(R.id.printer_options);
        pick(R.string.ids_periodreport);
        java.util.Calendar today = java.util.Calendar.getInstance();
        for (int id : new int[] {R.id.msgbox_inDate1, R.id.msgbox_inDate2})
            ((android.widget.DatePicker) topDialog().getDialog().findViewById(id)).updateDate(
                today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));
        click(topDialog(), 1);
        out = printed(activity.getString(R.string.ids_periodreport));
        assertTrue(out.matches("(?s).* CASH +2,00\n.*"));
    }

    /** Picks an action from the printer's menu list. */
    static void pick(int label) {
        ListView actions = (ListView) topDialog().getDialog().findViewById(R.id.setlist);
        for (int i = 0; i < actions.getAdapter().getCount(); i++)
            if (String.valueOf(actions.getAdapter().getItem(i)).equals(activity.getString(label)))
                actions.performItemClick(actions.getAdapter().getView(i, null, actions), i, i);
        idle();
    }
}

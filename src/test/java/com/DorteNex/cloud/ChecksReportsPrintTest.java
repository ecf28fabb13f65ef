package com.DorteNex.cloud;

import static com.DorteNex.cloud.ChecksReportsApp.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J29 X report from the printer menu, and J28 day close: Z report and the protocol closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksReportsPrintTest {

    @Test
    public void xReportThenDayClose() throws Exception {
        start(true);
        sellTwoAt250();
        // J29: printer menu -> X report, with the day's sale in it
        key(R.id.printer_options);
        MessageDialog d = topDialog();
        assertEquals(activity.getString(R.string.ids_selectaction), message(d));
        ListView actions = (ListView) d.getDialog().findViewById(R.id.setlist);
        int x = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++)
            if (String.valueOf(actions.getAdapter().getItem(i)).equals(activity.getString(R.string.ids_xreport))) x = i;
        actions.performItemClick(actions.getAdapter().getView(x, null, actions), x, x);
        idle();
        String out = printed(activity.getString(R.string.ids_xreport));
        assertTrue(out.matches("(?s).*" + activity.getString(R.string.p_salecheck).toUpperCase() + " +1\n.* CASH +5,00\n.*"));

        // J28: with only the starter article (no catalogue file) the protocol is a trial one:
        // the Z report prints, the protocol is dropped and the goods are saved
        assertTrue(new File(section(), "c_prot.prt").exists());
        out = closeDay();
        assertTrue(out.matches("(?s).*" + activity.getString(R.string.ids_zreport) + "\n.* CASH +5,00\n.*"));
        assertFalse(new File(section(), "c_prot.prt").exists());
        assertEquals(0, closedProtocols().length);
        assertTrue(new File(section(), "LocalGoods.Pgl").exists());
        // with a catalogue the protocol is closed under its hex time stamp and left to send
        sellTwoAt250();
        closeDay();
        assertEquals(1, closedProtocols().length);
        assertFalse(new File(section(), "c_prot.prt").exists());
        key(R.id.key_checks, R.id.key_1, R.id.key_enter);
        assertTrue(new File(section(), "c_prot.prt").exists());
    }
}

package com.DorteNex.cloud;

import static com.DorteNex.cloud.ChecksReportsApp.*;
import static org.junit.Assert.*;

import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Closed protocols waiting to be sent, and those the sync moved to Processed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksReportsProtListTest {

    @Test
    public void unsentAndSentProtocolsOpenTheirOverview() throws Exception {
        start(false);
        closeDay();                      // the first (trial) protocol is dropped; goods are saved
        sellTwo();
        closeDay();
        String name = closedProtocols()[0].getName();

        key(R.id.tosend_prot);
        ListView unsent = (ListView) topScreen().findViewById(R.id.prot_list);
        assertEquals(1, unsent.getAdapter().getCount());
        assertTrue(((String) unsent.getAdapter().getItem(0)).startsWith(name + " "));
        TextView row = (TextView) unsent.getAdapter().getView(0, null, unsent);
        unsent.performItemClick(row, 0, 0);
        idle();
        String two = FileUtils.formatAmount(FileUtils.parseMoney("2"));
        assertEquals(two, row(topScreen(), activity.getString(R.string.cash)));

        // the cloud sync moves a sent protocol to Processed/<year month>
        assertNull(Spooler.moveProcessed(name));
        key(R.id.sent_prot);
        ExpandableListView sent = (ExpandableListView) topScreen().findViewById(R.id.prot_explist);
        assertEquals(1, sent.getExpandableListAdapter().getGroupCount());
        assertEquals(name, sent.getExpandableListAdapter().getChild(0, 0).toString());
        sent.expandGroup(0);
        idle();
        sent.performItemClick(sent.getAdapter().getView(1, null, sent), 1, sent.getAdapter().getItemId(1));
        idle();
        assertEquals(two, row(topScreen(), activity.getString(R.string.cash)));
        assertEquals(activity.getString(R.string.to_sent_prot), ((TextView) topScreen().findViewById(R.id.header_txt_go)).getText().toString());
    }
}

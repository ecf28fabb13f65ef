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

/** Current protocol overview and sales by goods. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksReportsProtocolTest {

    static String text(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.prot_item_tv1)).getText().toString();
    }

    @Test
    public void overviewChecksAndSalesOfTheCurrentProtocol() throws Exception {
        start(false);
        // no check yet: the checks button says so
        key(R.id.cur_prot);
        topScreen().findViewById(R.id.prot_checks).performClick();
        idle();
        assertEquals(activity.getString(R.string.e_nochecks), message(topDialog()));
        click(topDialog(), 0);
        topScreen().findViewById(R.id.header_btn_go).performClick();
        idle();

        sellTwo();
        key(R.id.cur_prot);
        View info = topScreen();
        String two = FileUtils.formatAmount(FileUtils.parseMoney("2"));
        assertEquals("1", row(info, activity.getString(R.string.saled_checks)));
        assertEquals(two, row(info, activity.getString(R.string.cash)));
        assertEquals(two, row(info, activity.getString(R.string.safe_money)));
        // the checks list, one paid check of 5.00
        info.findViewById(R.id.prot_checks).performClick();
        idle();
        ListView checks = (ListView) topScreen().findViewById(R.id.protlist);
        assertEquals(1, checks.getAdapter().getCount());
        View check = checks.getAdapter().getView(0, null, checks);
        assertEquals(two, ((TextView) check.findViewById(R.id.prot_item_tv3)).getText().toString());
        // ... and its records, from the check's start to its end
        checks.performItemClick(check, 0, 0);
        idle();
        ListView records = (ListView) topScreen().findViewById(R.id.protlist);
        int n = records.getAdapter().getCount();
        assertEquals(activity.getString(R.string.i_begincheck), text(records, 0));
        assertEquals(activity.getString(R.string.i_endcheck), text(records, n - 1));
        topScreen().findViewById(R.id.header_btn_go).performClick();
        topScreen().findViewById(R.id.header_btn_go).performClick();
        idle();
        // the whole protocol, newest record first
        info.findViewById(R.id.prot_openprot).performClick();
        idle();
        records = (ListView) topScreen().findViewById(R.id.protlist);
        assertTrue(records.getAdapter().getCount() > n);
        assertEquals(activity.getString(R.string.i_endcheck), text(records, 0));
        topScreen().findViewById(R.id.header_btn_go).performClick();
        idle();
        // sales by goods, 2 sold at 1.00
        info.findViewById(R.id.prot_sales).performClick();
        idle();
        ListView sales = (ListView) topScreen().findViewById(R.id.list);
        assertEquals(1, sales.getAdapter().getCount());
        View line = sales.getAdapter().getView(0, null, sales);
        assertEquals(activity.getString(R.string.empty_gl_new_name), ((TextView) line.findViewById(R.id.pdvName)).getText().toString());
        // stock view: the sale goes out (red minus column), the amount is the turnover
        assertEquals(FileUtils.formatQuantity(FileUtils.parseCount("2")), ((TextView) line.findViewById(R.id.pdvCountMinus)).getText().toString());
        assertEquals(FileUtils.formatQuantity(FileUtils.parseCount("-2")), ((TextView) line.findViewById(R.id.pdvCount)).getText().toString());
        assertEquals(two, ((TextView) line.findViewById(R.id.pdvPrice)).getText().toString());
        // the local-code filter takes only what matches an article: a code nobody has is typed back out
        activity.findViewById(R.id.button2).performClick();
        TextView filter = (TextView) activity.findViewById(R.id.filter2);
        filter.setText("1000");
        idle();
        assertEquals("1000", filter.getText().toString());
        assertEquals(1, sales.getAdapter().getCount());
        filter.setText("5");
        idle();
        assertEquals("", filter.getText().toString());
        // a tap lists the checks holding that article
        sales.performItemClick(line, 0, 0);
        idle();
        ListView holding = (ListView) topScreen().findViewById(R.id.protlist);
        assertEquals(1, holding.getAdapter().getCount());
    }
}

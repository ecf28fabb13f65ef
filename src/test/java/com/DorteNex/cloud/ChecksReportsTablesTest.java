package com.DorteNex.cloud;

import static com.DorteNex.cloud.ChecksReportsApp.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The tables floor plan and its layout editor: a TablesMap bitmap in the section folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksReportsTablesTest {
    static View table(ViewGroup grid, int number) throws Exception {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View b = grid.getChildAt(i);
            java.lang.reflect.Field f = b.getClass().getDeclaredField("entry");
            f.setAccessible(true);
            if (((AppState.TableEntry) f.get(b)).number == number) return b;
        }
        return null;
    }

    static int drawnState(View button) throws Exception {
        button.draw(new android.graphics.Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field f = button.getClass().getDeclaredField("lastState");
        f.setAccessible(true);
        return (Integer) f.get(button);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void tablesPlanOpensAndEditsTables() throws Exception {
        // the plan as the owner puts it in the section folder: a picture and tables 4 and 9
        File section = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Default");
        section.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(section, "TablesMap.png"))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Properties plan = new Properties();
        plan.setProperty("4", "10,10");
        plan.setProperty("9", "150,10");
        try (FileOutputStream os = new FileOutputStream(new File(section, "TablesMap.xml"))) {
            plan.storeToXML(os, null);
        }
        start(false);

        // the checks key shows the plan; a tap on table 9 opens check slot 9
        key(R.id.key_checks);
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.window_tables_grid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.window_tables).getVisibility());
        assertEquals(2, grid.getChildCount());
        table(grid, 9).performClick();
        idle();
        assertTrue(AppState.screen instanceof SaleInput);
        assertEquals(8, AppState.dataHolder.slot);
        key(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);   // table 9's check is open

        // on the plan, table 9 is drawn as current and open (state 3), table 4 as neither (0)
        key(R.id.key_checks);
        assertEquals(3, drawnState(table(grid, 9)));
        assertEquals(0, drawnState(table(grid, 4)));
        key(R.id.key_back);

        // long-press the plan, confirm editing, add a table by long-pressing free space
        key(R.id.key_checks);
        grid.performLongClick();
        idle();
        click(topDialog(), 1);
        assertTrue(AppState.tableLoaded);
        touch(grid, MotionEvent.ACTION_DOWN, 100, 200);
        grid.performLongClick();
        idle();
        assertNotNull(table(grid, 1));
        // dragging table 4 off the edge deletes it; table 9 (current, open) stays
        for (int n : new int[] {4, 9}) {
            View b = table(grid, n);
            touch(b, MotionEvent.ACTION_DOWN, 20, 20);
            touch(b, MotionEvent.ACTION_MOVE, -500, -500);
            touch(b, MotionEvent.ACTION_UP, -500, -500);
        }
        assertNull(table(grid, 4));
        assertNotNull(table(grid, 9));
        // back asks to save: Yes writes the plan
        key(R.id.key_back);
        click(topDialog(), 2);
        Properties saved = new Properties();
        try (FileInputStream is = new FileInputStream(new File(section, "TablesMap.xml"))) {
            saved.loadFromXML(is);
        }
        assertEquals("150,10", saved.getProperty("9"));
        assertNull(saved.getProperty("4"));
        assertNotNull(saved.getProperty("1"));
        assertFalse(AppState.tableLoaded);
        // another edit, left with No: the plan is read back from the file
        key(R.id.key_checks);
        grid.performLongClick();
        idle();
        click(topDialog(), 1);
        touch(grid, MotionEvent.ACTION_DOWN, 250, 200);
        grid.performLongClick();
        idle();
        assertNotNull(table(grid, 2));
        key(R.id.key_back);
        click(topDialog(), 1);
        assertEquals(2, AppState.tableEntries.size());
        for (AppState.TableEntry e : AppState.tableEntries) assertTrue(e.number == 1 || e.number == 9);
    }
}

package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Scales and barcode scanning on the sale screen of a SUNMI register, with a CAS scale
 * on connector port 1 set up as the Scales page stores it, and the built-in printer chosen on
 * the Printer page; no connector box is attached.
 */
@RunWith(RobolectricTestRunner.class)
// Robolectric records started activities per test, and the app starts once, in the first test:
// the camera scan (which checks the started scanner) runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScanScaleTest {
    static ActivityController<Application> controller;
    static Application activity;

    static String pref(String name) throws Exception {
        Class<?> c = Class.forName("com.DorteNex.cloud.Flags$SettingKey");
        for (Object o : c.getEnumConstants())
            if (((Enum<?>) o).name().equals(name)) return String.valueOf(((Enum<?>) o).ordinal());
        throw new IllegalArgumentException(name);
    }

    @Before
    public void start() throws Exception {
        if (activity != null) return;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowBuild.setBrand("SUNMI");
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt(pref("iScalesType"), 2).putInt(pref("iScalesPort"), 1)
            .putInt("0_" + pref("iprinterType"), 1).commit();
        controller = Robolectric.buildActivity(Application.class).setup();
        activity = controller.get();
        idle();
        // the start help page, closed with Esc
        assertTrue(activity.getFragmentManager().findFragmentById(0) instanceof HelpDialogFragment);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(0));
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    static MessageDialog dialog() {
        idle();
        MessageDialog top = null;
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded() && f.getView() != null) top = (MessageDialog) f;
        return top;
    }

    static void keys(int... ids) {
        for (int id : ids) { AppState.screen.onKeyCode(id); idle(); }
    }

    static long lastQuantity() {
        return AppState.dataHolder.lastEntry().quantity;
    }

    static void voidCheck() {
        keys(R.id.key_cash);
        assertFalse(AppState.dataHolder.inTransaction);
    }

    @Test
    public void weighingIsOffAsLoaded() {
        // the Scales page forces the scale type to none after loading; the port is kept
        assertEquals(0, AppState.modeIndex);
        assertEquals(1, AppState.startCount);
        // % with an empty input would start weighing; without a scale it is refused
        keys(R.id.key_perc, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        assertEquals(1000, lastQuantity());
        voidCheck();
    }

    @Test
    public void printerBuiltInWithoutDockPrintsNothing() throws Exception {
        // the built-in printer's driver is named by the connector box once its licence is accepted
        assertEquals(1, AppState.settings.printerType);
        assertEquals(0, AppState.settings.builtinType);
        assertEquals(0, FiscalManager.primaryChannel.getMaxLineWidth());
        // a sale still completes, with no printer error
        keys(R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_enter);
        voidCheck();
        Thread.sleep(200);
        assertNull(dialog());
    }

    @Test
    public void keyboardWedgeScan() {
        // a wedge scanner types the code and Enter as hardware keys
        int[] codes = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER};
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle();
        }
        assertEquals(100, AppState.dataHolder.mainTotals.balance);
        voidCheck();
    }

    @Test
    public void cameraScanOnSunmi() {
        // long press on the goods key starts the SUNMI scanner app (Esc first clears a shown message)
        keys(R.id.key_esc);
        activity.findViewById(R.id.key_goods).performLongClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.summi.scan", started.intent.getAction());
        assertEquals("com.sunmi.sunmiqrcodescanner", started.intent.getPackage());
        assertEquals(1, started.requestCode);
        // the scanner returns its codes; the register resumes and enters the code
        controller.pause();
        ArrayList<HashMap<String, String>> codes = new ArrayList<>();
        HashMap<String, String> code = new HashMap<>();
        code.put("VALUE", "1000");
        codes.add(code);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", codes));
        controller.resume();
        idle();
        assertEquals(100, AppState.dataHolder.mainTotals.balance);
        voidCheck();
    }
}

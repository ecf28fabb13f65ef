package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The running register (page switch, colour theme, context help, exit), data move and stop/restart; one start per class. */
@RunWith(RobolectricTestRunner.class)
public class FrameJobsScreenTest {
    UiDriver ui;

    PagerHost pager() {
        ViewGroup root = (ViewGroup) ui.view(1);
        return (PagerHost) root.getChildAt(root.getChildCount() - 1);
    }

    void key(int code) {
        ui.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ui.act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    int textColour() {
        TypedValue v = new TypedValue();
        ui.act.getTheme().resolveAttribute(R.attr.color_text, v, true);
        return v.data;
    }

    String helpText(Dialog d) {
        return ((TextView) d.findViewById(R.id.helpText)).getText().toString();
    }

    @Test
    public void dataMoveServicePageThemeHelpExitAndRestart() throws Exception {
        // on API 30+: data of an older install in shared storage is moved into the app's folder once
        UiDriver.base();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File old = new File(Environment.getExternalStorageDirectory(), "POSDATA");
        new File(old, "Default").mkdirs();
        Files.write(new File(old, "Default/Goods.csv").toPath(), "1;Tea".getBytes());
        ui = new UiDriver().start();
        for (int i = 0; i < 200 && !(AppState.screen instanceof SaleInput); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(AppState.screen instanceof SaleInput);
        assertEquals("1;Tea", new String(Files.readAllBytes(new File(UiDriver.base(), "Default/Goods.csv").toPath())));
        assertFalse(old.exists()); // put aside, so the next start does not copy it over newer data
        // the first-start help closes from its title bar
        Dialog first = ui.dialogs(HelpDialogFragment.class).get(0).getDialog();
        first.findViewById(R.id.header_txt_go).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ui.dialogs(HelpDialogFragment.class).isEmpty());

        // header arrow to the service menu and back; DEL also returns to the sale page
        PagerHost pager = pager();
        pager.getChildAt(0).findViewById(R.id.header_btn_go).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(1).findViewById(R.id.header_btn_go).performClick();
        assertEquals(0, pager.getCurrentItem());
        pager.getChildAt(0).findViewById(R.id.header_btn_go).performClick();
        key(KeyEvent.KEYCODE_DEL);
        assertEquals(0, pager.getCurrentItem());

        // long press on the logo switches blue <-> gray metal and rebuilds the screens
        assertEquals(0xFFFFFFFF, textColour());
        pager.getChildAt(0).findViewById(R.id.header_logo).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, AppState.toggleState);
        assertEquals(0xFF000000, textColour());
        assertNotSame(pager, pager());
        pager().getChildAt(0).findViewById(R.id.header_logo).performLongClick();
        assertEquals(0xFFFFFFFF, textColour());

        // the help button shows the page for the screen's state; links go forward, Back goes back
        pager().getChildAt(0).findViewById(R.id.header_btn).performClick();
        Dialog help = ui.dialogs(HelpDialogFragment.class).get(0).getDialog();
        assertTrue(helpText(help).startsWith("No open check"));
        TextView tv = help.findViewById(R.id.helpText);
        ((Spanned) tv.getText()).getSpans(0, tv.length(), UrlClickSpan.class)[0].onClick(tv);
        assertTrue(helpText(help).startsWith("Sale screen"));
        help.onBackPressed();
        assertTrue(helpText(help).startsWith("No open check"));
        help.onBackPressed();
        assertTrue(ui.dialogs(HelpDialogFragment.class).isEmpty());
        // the logo tap shows the main help
        pager().getChildAt(0).findViewById(R.id.header_logo).performClick();
        assertTrue(helpText(ui.dialogs(HelpDialogFragment.class).get(0).getDialog()).startsWith("Sale screen"));
        ui.dialogs(HelpDialogFragment.class).get(0).dismiss();

        // Back twice leaves the app only within 2 s
        key(KeyEvent.KEYCODE_BACK);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shadowOf(ui.act).isTaskMovedToBack());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(ui.act).isTaskMovedToBack());

        // stop/start: a second after the app is stopped the journal is closed (51); a return
        // starts it again (50) on the sale screen
        File journal = new File(AppState.resolveFile("Default"), "c_prot.prt");
        ui.ctrl.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        List<int[]> recs = UiDriver.journal(journal);
        assertEquals(51, recs.get(recs.size() - 1)[0]);
        ui.ctrl.start().resume();
        ShadowLooper.idleMainLooper();
        recs = UiDriver.journal(journal);
        assertEquals(50, recs.get(recs.size() - 2)[0]);
        assertTrue(AppState.screen instanceof SaleInput);
    }
}

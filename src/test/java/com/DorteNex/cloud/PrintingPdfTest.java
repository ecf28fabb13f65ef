package com.DorteNex.cloud;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.PrintSpoolerStandIn;

/** PDF / Android print: the first printer is the PDF driver (10), as the Printer page stores it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintSpoolerStandIn.class)
public class PrintingPdfTest {

    @Test
    public void cashInSlipGoesToAndroidPrint() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int type = ((Enum<?>) Enum.valueOf((Class) Class.forName("com.DorteNex.cloud.Flags$SettingKey"), "iprinterType")).ordinal();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("0_" + type, 10).commit();
        Robolectric.buildActivity(Application.class).setup();
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.key_5, R.id.key_0, R.id.key_plus, R.id.key_enter}) {
            AppState.screen.onKeyCode(id);
            ShadowLooper.idleMainLooper();
        }
        for (int i = 0; i < 500 && !PrintSpoolerStandIn.done; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertEquals("POS Document", PrintSpoolerStandIn.jobName);
        // the slip is laid out as one page of the document the spooler prints
        assertEquals("smprint.pdf", PrintSpoolerStandIn.info.getName());
        assertEquals(1, PrintSpoolerStandIn.info.getPageCount());
    }
}

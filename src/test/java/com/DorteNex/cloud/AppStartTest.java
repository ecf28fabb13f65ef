package com.DorteNex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric creates, starts and resumes the launcher activity as a phone would, and the
 * window is drawn to target/screenshot.png (or -Dscreenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsToSaleScreen() throws Exception {
        // a phone's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(AppState.screen instanceof SaleInput);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input).getVisibility());
        // a clean start shows no error dialog (the card table has no file)
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            assertFalse("dialog at start", f instanceof MessageDialog);

        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream os = new FileOutputStream(new File(System.getProperty("screenshot", "target/screenshot.png")))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}

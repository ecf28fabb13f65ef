package com.DorteNex.cloud;

import static com.DorteNex.cloud.ChecksReportsApp.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The logo on an ESC/POS receipt, as wide as the printer's single-density raster allows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingLogoTest {

    @Test
    public void logoSixDotsPerColumnWidePrints() throws Exception {
        start(true);
        // a black logo 192 dots wide, 6 per column of the 32-column printer, read on the first print
        Bitmap logo = Bitmap.createBitmap(192, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        try (FileOutputStream os = new FileOutputStream(new File(AppState.resolveFile(""), "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        sellTwo();
        // 23 bytes (184 dots) across, 1 byte down: one blank column aligns the bytes, then 183 black ones
        String black = new String(new char[183]).replace('\0', '\u00ff');
        assertTrue(printed("\u001d/").contains("\u001d*\u0017\u0001\u0000" + black));
    }
}

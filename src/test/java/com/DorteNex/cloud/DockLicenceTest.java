package com.DorteNex.cloud;

import static org.junit.Assert.*;

import java.util.Arrays;
import links.DockBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Licence check: the connector box is reached over the network, gets the key typed on the
 * fiscal-server page and refuses it; the app reports the bad licence and binds no dock port.
 */
@RunWith(RobolectricTestRunner.class)
public class DockLicenceTest {

    @Test
    public void dockRefusesTheTypedKeyAndNoPortOpens() throws Exception {
        UiDriver.prefs("settings").edit()
                .putString(CloudSyncTest.key(0, "seetLicense"), "DS 2026-1234-5678-901").commit();
        UiDriver ui = new UiDriver().start();
        try (DockBox box = new DockBox("DockStation")) {
            // network connection as the Dock page holds it (session), pointed at the stand-in
            AppState.mainController.stopConnecting();
            AppState.session.connectType = 1;
            AppState.session.netName = "127.0.0.1";
            AppState.session.port = box.port();
            AppState.session.netTimeout = 1000;
            AppState.mainController.startConnecting();

            assertEquals(3, box.awaitRequests(3)); // ping, device info, licence
            for (int i = 0; i < 200 && ui.message("Bad licence") == null; i++) Thread.sleep(25);
            assertNotNull(ui.message("Bad licence"));
            byte[] licence = box.requests.get(2);
            assertEquals(2, licence[2]);
            assertEquals("2612345678901", new String(licence, 3, 13)); // last 13 digits of the typed key
            assertEquals(15, licence[16]);
            assertEquals(3, box.requests.size()); // nothing after the refusal: no port bound or opened
            assertEquals(ui.act.getString(R.string.ids_ce_disconnected), AppState.mainController.statusText(1));
            AppState.mainController.stopConnecting();
        }
    }
}

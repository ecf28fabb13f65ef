package com.DorteNex.cloud;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The register starts in a chosen data profile, offers a retry after a startup error, asks
 * who works and shows the first-start help. One app start per class (the app keeps its state in
 * statics).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameJobsTest {

    @Test
    public void startChoosesProfileRetriesAfterErrorAndLogsUserIn() throws Exception {
        // a second company's data folder with a damaged journal, and two users in its settings
        File data = new File(UiDriver.base(), "ProfilesEx/Shop2/Default");
        data.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(data, "c_prot.prt"))) {
            os.write("junk".getBytes());
        }
        android.content.SharedPreferences.Editor e = UiDriver.prefs("Profile_Shop2").edit();
        UiDriver.putUser(e, 0, "Boss", "1", true, -1L);
        UiDriver.putUser(e, 1, "Anna", "2", false, 0L);
        e.commit();
        UiDriver ui = new UiDriver().start();

        // the profile list (default + folder) comes first; the sale screen is not up yet
        Dialog list = ui.message("Select a profile");
        assertNotNull(list);
        assertFalse(AppState.screen instanceof SaleInput);
        ui.pickListItem(list, 1);
        assertEquals("Shop2", AppState.currentProfile);
        assertEquals(2, AppState.profileList.size());

        // the damaged journal is put aside and the error offered for a retry
        Dialog err = ui.message("Cannot create the protocol Cannot read the protocol");
        assertNotNull(err);
        assertEquals(1, new File(data, "BadFiles").list().length);
        assertNull(ui.passwordDialog());
        ui.click(err, R.id.btn_msgbox_0);

        // two users: who works is asked; a wrong password is refused
        Dialog login = ui.passwordDialog();
        assertNotNull(login);
        assertEquals("Wrong password", ui.authorise(login, 1, "1"));
        assertEquals(-1, AppState.selectedIndex);
        ui.authorise(login, 1, "2");
        assertEquals(1, AppState.selectedIndex);
        assertTrue(AppState.screen instanceof SaleInput);

        // the fresh journal records the start (50) and the user (48, index 1)
        List<int[]> recs = UiDriver.journal(new File(data, "c_prot.prt"));
        assertTrue(recs.stream().anyMatch(r -> r[0] == 50));
        assertTrue(recs.stream().anyMatch(r -> r[0] == 48 && r[1] == 1));

        // first start of this profile: help "work start", once (flag kept in the profile's prefs)
        List<android.app.DialogFragment> help = ui.dialogs(HelpDialogFragment.class);
        assertEquals(1, help.size());
        assertTrue(((TextView) help.get(0).getDialog().findViewById(R.id.helpText)).getText().toString().startsWith("Getting started"));
        assertFalse(UiDriver.prefs("Profile_Shop2").getBoolean("firstStart", true));
        assertTrue(UiDriver.prefs("settings").getBoolean("firstStart", true));
    }
}

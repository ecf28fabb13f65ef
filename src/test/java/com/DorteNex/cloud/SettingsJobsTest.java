package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Edit settings, users and rights, backup / restore / CSV import / add profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    org.robolectric.android.controller.ActivityController<Application> controller;

    static String key(int page, String name) throws Exception {
        return CloudSyncTest.key(page, name);
    }

    static Activity current() {
        ShadowLooper.idleMainLooper();
        return Application.Screen.getCurrentActivity();
    }

    /** Settings button on the service page, then a page from the settings list (visible index). */
    static Activity openPage(int index) {
        AppState.screen.onKeyCode(R.id.settingsbut);
        ListView pages = current().findViewById(R.id.setlist);
        pages.performItemClick(pages, index, index);
        return current();
    }

    /** Back on the settings screen, answered Yes (save). */
    static void saveSettings() {
        ((Flags) Application.Screen.findByTag(Flags.class.getName())).onBack();
        CloudSyncTest.dialogButton(2);
    }

    static void input(String text) {
        ((EditText) CloudSyncTest.dialog().getDialog().findViewById(R.id.msgbox_input1)).setText(text);
        CloudSyncTest.dialogButton(1);
    }

    /**
     * Robolectric gives every test method a fresh environment while the app keeps its state in
     * statics, so the jobs run from one start, one phase per job step or rule.
     */
    @Test
    public void settingsUsersBackup() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Application.class).setup();
        ShadowLooper.idleMainLooper();
        registrationNeedsTaxpayerIds();
        editSettings();
        addUserWithRights();
        backupAndRestore();
        importCsv();
        addProfile();
        rightsGate();
    }

    /** Registration gate: without taxpayer name / IDs the Server page's register button asks for them first. */
    void registrationNeedsTaxpayerIds() throws Exception {
        Activity a = openPage(0); // server
        a.findViewById(R.id.server_register).performClick();
        assertEquals(a.getString(R.string.ids_cloud_not_all_params_entered), CloudSyncTest.message(CloudSyncTest.dialog()));
        CloudSyncTest.dialogButton(0);
        saveSettings();
    }

    void editSettings() throws Exception {
        Activity a = openPage(5); // goods groups
        ((EditText) a.findViewById(R.id.ggroup_0)).setText("Drinks");
        saveSettings();
        assertNull("error dialog after a settings save", CloudSyncTest.dialog());
        assertEquals("Drinks", AppState.prefs.getString(key(-1, "sgoodsGroup1"), null));
        assertEquals("Drinks", AppState.pendingArgs[0]);
        assertTrue(Flags.saved);
    }

    void addUserWithRights() throws Exception {
        Activity a = openPage(1); // users
        a.findViewById(R.id.newuser).performClick();
        input("Cashier");
        a = current();
        assertEquals(1, ((Spinner) a.findViewById(R.id.userspinner1)).getSelectedItemPosition());
        ((EditText) a.findViewById(R.id.users_password)).setText("12");
        LinearLayout rights = a.findViewById(R.id.layrights);
        ((CheckBox) rights.getChildAt(18)).setChecked(false); // no day close
        saveSettings();
        assertEquals("Cashier", AppState.prefs.getString(key(1, "sUserName"), null));
        long bits = AppState.prefs.getLong(key(1, "lUserParams"), 0);
        assertEquals(0L, bits & (1L << 18));
        assertEquals(1L << 17, bits & (1L << 17));
        Flags.UserRecord user = AppState.profileList.get(1);
        assertEquals("12", user.password);
        assertFalse(user.admin);
    }

    void backupAndRestore() throws Exception {
        Activity a = openPage(8); // backup
        a.findViewById(R.id.backup_backup).performClick();
        CloudSyncTest.dialogButton(1); // keep settings as saved
        CloudSyncTest.dialogButton(1); // Yes: back up
        assertEquals(String.format(a.getString(R.string.backup_backupOk), "POSDATA/EET_POS_Backup.zip"),
                CloudSyncTest.message(CloudSyncTest.dialog()));
        CloudSyncTest.dialogButton(0);
        File zip = new File(AppState.resolveFile(""), "EET_POS_Backup.zip");
        try (ZipFile z = new ZipFile(zip)) {
            byte[] b = z.getInputStream(z.getEntry("settings")).readAllBytes();
            for (int i = 0; i < b.length; i++) b[i] ^= (byte) 0x99;
            java.util.Map<?, ?> m = (java.util.Map<?, ?>) new java.io.ObjectInputStream(new ByteArrayInputStream(b)).readObject();
            assertEquals("Cashier", m.get(key(1, "sUserName")));
        }
        saveSettings();
        // a later change is undone by the restore
        a = openPage(5);
        ((EditText) a.findViewById(R.id.ggroup_0)).setText("Food");
        saveSettings();
        assertEquals("Food", AppState.pendingArgs[0]);
        a = openPage(8);
        a.findViewById(R.id.backup_restore).performClick();
        CloudSyncTest.dialogButton(1); // Yes
        assertEquals(a.getString(R.string.backup_restoreOk), CloudSyncTest.message(CloudSyncTest.dialog()));
        CloudSyncTest.dialogButton(0);
        assertEquals("Drinks", AppState.prefs.getString(key(-1, "sgoodsGroup1"), null));
        assertEquals("Drinks", AppState.pendingArgs[0]);
    }

    void importCsv() throws Exception {
        Activity a = openPage(8);
        a.findViewById(R.id.backup_importcsv).performClick();
        Uri uri = Uri.parse("content://docs/goods.csv");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                "Tea;8590001;25.50;10;1;2\r\nCoffee;8590002;40;5\r\n;1;1\r\nx;y\r\n".getBytes(StandardCharsets.UTF_8)));
        Intent picked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picked.getAction());
        shadowOf(a).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(uri));
        controller.pause().resume();
        assertEquals(String.format(a.getString(R.string.backup_csvimported), 2), CloudSyncTest.message(CloudSyncTest.dialog()));
        CloudSyncTest.dialogButton(0);
        assertTrue(new File(AppState.resolveFile(AppState.tablesPath), "LocalGoods.Pgl").exists());
        assertEquals(2, AppState.profileStore.size());
        GoodsList.GoodsItem tea = AppState.profileStore.buildItem(0);
        // name;barcode;price;count;tax;group with tax and group counted from 1; rows without a name or
        // with fewer than three cells are skipped
        assertEquals("Tea", tea.name);
        assertEquals(8590001L, tea.code);
        assertEquals(2550L, tea.wideCode);
        assertEquals(10000L, tea.altCode);
        assertEquals(0, tea.kind);
        assertEquals(1, tea.group);
        saveSettings();
    }

    void addProfile() throws Exception {
        Activity a = openPage(8);
        a.findViewById(R.id.backup_add_profile).performClick();
        input("Shop2");
        assertEquals(a.getString(R.string.backup_add_profile_created), CloudSyncTest.message(CloudSyncTest.dialog()));
        CloudSyncTest.dialogButton(0);
        assertTrue(new File(AppState.getProfilesDir(), "Shop2").isDirectory());
        a.findViewById(R.id.backup_add_profile).performClick();
        input("Shop2");
        assertEquals(a.getString(R.string.backup_add_profile_exists), CloudSyncTest.message(CloudSyncTest.dialog()));
        CloudSyncTest.dialogButton(0);
        saveSettings();
    }

    void rightsGate() throws Exception {
        AppState.resetSelection(); // as after a day close: log in again
        PasswordDialogFragment login = passwordDialog();
        ((Spinner) login.getDialog().findViewById(R.id.spinner1)).setSelection(1);
        ((EditText) login.getDialog().findViewById(R.id.pass_dialog_et)).setText("12");
        login.getDialog().findViewById(R.id.btn_msgbox_0).performClick();
        assertEquals(1, AppState.selectedIndex);
        AppState.screen.onKeyCode(R.id.settingsbut);
        assertNull(Application.Screen.findByTag(Flags.class.getName()));
        PasswordDialogFragment admin = passwordDialog(); // only administrators are listed
        assertEquals(1, ((Spinner) admin.getDialog().findViewById(R.id.spinner1)).getCount());
        admin.getDialog().findViewById(R.id.btn_msgbox_0).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(Application.Screen.findByTag(Flags.class.getName()));
    }

    static PasswordDialogFragment passwordDialog() {
        Activity a = current();
        a.getFragmentManager().executePendingTransactions();
        return (PasswordDialogFragment) a.getFragmentManager().findFragmentByTag(PasswordDialogFragment.class.getName());
    }
}

package com.DorteNex.cloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import java.io.File;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.CloudServerStandIn;

/** Cloud synchronisation and registration against the cloud stand-in (stubs/CloudServerStandIn). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    CloudServerStandIn server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", CloudServerStandIn.keyStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServerStandIn.PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server = new CloudServerStandIn().start(5001);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Key under which a settings page stores a setting (page -1: ordinal, else page_ordinal). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String key(int page, String name) throws Exception {
        Class c = Class.forName("com.DorteNex.cloud.Flags$SettingKey");
        return (page < 0 ? "" : page + "_") + Enum.valueOf(c, name).ordinal();
    }

    /** Settings as the Server and Fiscal-server pages store them: cloud on, sync at work begin. */
    void startApp() throws Exception {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit();
        e.putBoolean(key(-1, "bSaved"), true);
        e.putBoolean(key(-1, "bServer"), true).putBoolean(key(-1, "bAPIv2"), false).putBoolean(key(-1, "bcBeginWork"), true);
        e.putString(key(-1, "sServerId"), "77").putString(key(-1, "sServerPin"), "1234");
        e.putString(key(0, "seetTaxpayerName"), "Shop").putString(key(0, "seetTaxpayerId"), "CZ123")
                .putString(key(0, "seetLocationId"), "11").putString(key(0, "seetCashId"), "K1");
        e.commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Application.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (bounded) until the sale screen's status line shows the end of a sync pass. */
    String awaitStatus() throws Exception {
        java.lang.reflect.Field f = AppState2.class.getDeclaredField("defaultText");
        f.setAccessible(true);
        String done = activity.getString(R.string.ids_connectcomplete), err = activity.getString(R.string.ids_server_error);
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            String s = (String) f.get(null);
            if (s != null && (s.startsWith(done) || s.startsWith(err))) {
                f.set(null, null);
                return s;
            }
            Thread.sleep(50);
        }
        fail("no sync result");
        return null;
    }

    CloudServerStandIn.Cash registered(String ln, String pin) {
        CloudServerStandIn.Cash cash = new CloudServerStandIn.Cash();
        cash.ln = ln;
        cash.pin = pin;
        server.cashes.put(server.key("CZ123", "11", "K1"), cash);
        return cash;
    }

    /**
     * Robolectric gives every test method a fresh environment while the app keeps its state in
     * statics, so the whole flow runs from one start: each phase is one job step or one rule.
     */
    @Test
    public void cloudSyncAndRegistration() throws Exception {
        startupSyncFetchesGoodsAndCounts();
        savedSettingsSendProtocolAndUsers();
        manualSyncResumesHeldProtocolAndFilesIt();
        countsAreFetchedOnlyWhenChangedOnServer();
        wrongPinIsRefused();
        registerFromServerPage();
    }

    void startupSyncFetchesGoodsAndCounts() throws Exception {
        registered("77", "1234");
        server.goods.put(new JSONObject().put("lc", 5).put("nm", "Cloud cola").put("tx", 0).put("dp", 1).put("dv", true).put("prc", 2500)
                .put("img", "https://api.cloud.example:5001/files/cola.png").put("imglastchange", 1700000000L));
        byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.files.put("cola.png", icon);
        server.goodsUpdated = 1700000000L;
        server.counts.put(5, 42000);
        server.countsUpdated = 1700000100L;
        startApp();
        assertEquals(activity.getString(R.string.ids_connectcomplete), awaitStatus());
        assertTrue(new File(AppState.resolveFile(AppState.tablesPath), "Goods.Pgl").exists());
        GoodsList.GoodsItem item = AppState.profileStore.findById(5);
        assertEquals("Cloud cola", item.name);
        assertEquals(2500L, item.wideCode);
        assertEquals(42000L, item.altCode);
        File iconFile = new File(AppState.resolveFile(AppState.tablesPath + "/GoodsIcons"), "5.png");
        assertArrayEquals(icon, java.nio.file.Files.readAllBytes(iconFile.toPath()));
    }

    void savedSettingsSendProtocolAndUsers() throws Exception {
        CloudServerStandIn.Cash cash = server.cashes.values().iterator().next();
        // settings save: the settings screen's state record makes the restarted worker upload the users too
        AppState.screen.onKeyCode(R.id.settingsbut);
        ShadowLooper.idleMainLooper();
        ((Flags) Application.Screen.findByTag(Flags.class.getName())).onBack();
        dialogButton(2); // Yes: save
        awaitStatus();
        List<JSONObject> records = cash.transactions.values().iterator().next();
        boolean saveRecord = false;
        for (JSONObject r : records) saveRecord |= r.getInt("op") == 127 && r.getInt("info") == 1;
        assertTrue(records.toString(), saveRecord);
        assertEquals("Administrator", cash.users.getJSONObject(0).getString("user_name"));
        assertEquals(16, cash.departments.length());
    }

    void manualSyncResumesHeldProtocolAndFilesIt() throws Exception {
        File section = AppState.resolveFile(AppState.tablesPath);
        java.nio.file.Files.copy(new File(section, "c_prot.prt").toPath(), new File(section, "4A210000.prt").toPath());
        server.operations.clear();
        sync();
        // the copy is the protocol the server already holds: only records it lacks are sent, none twice
        assertTrue(server.operations.contains("getLastProtRecord"));
        CloudServerStandIn.Cash cash = server.cashes.values().iterator().next();
        assertEquals(1, cash.transactions.size());
        for (Long id : cash.transactions.keySet())
            assertEquals((int) cash.lastRecord.get(id), cash.transactions.get(id).size());
        assertFalse(new File(section, "4A210000.prt").exists());
        assertTrue(new File(AppState.resolveFile(AppState.tablesPath + "/Processed/2017 01"), "4A210000.prts").exists());
    }

    void countsAreFetchedOnlyWhenChangedOnServer() throws Exception {
        server.operations.clear();
        sync();
        assertTrue(server.operations.contains("getCountsLastUpdateTime"));
        assertFalse(server.operations.contains("getCounts"));
        server.counts.put(5, 41000);
        server.countsUpdated++;
        sync();
        assertTrue(server.operations.contains("getCounts"));
        assertEquals(41000L, AppState.profileStore.findById(5).altCode);
    }

    void wrongPinIsRefused() throws Exception {
        CloudServerStandIn.Cash cash = server.cashes.values().iterator().next();
        cash.pin = "9999";
        server.operations.clear();
        AppState.screen.onKeyCode(R.id.key_5);
        AppState.screen.onKeyCode(R.id.key_perc);
        String status = awaitStatus();
        dialogButton(0);
        assertTrue(status, status.startsWith(activity.getString(R.string.ids_server_error)) && status.contains("(401)"));
        assertEquals(1, server.operations.size());
    }

    void registerFromServerPage() throws Exception {
        server.cashes.clear();
        AppState.screen.onKeyCode(R.id.settingsbut);
        ShadowLooper.idleMainLooper();
        Activity a = Application.Screen.getCurrentActivity();
        android.widget.ListView pages = a.findViewById(R.id.setlist);
        pages.performItemClick(pages, 0, 0); // Server page
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.sServerId)).setText(""); // no server ID yet: register offered
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.server_register_ll).getVisibility());
        a.findViewById(R.id.server_register).performClick();
        ((EditText) dialog().getDialog().findViewById(R.id.msgbox_input1)).setText("owner@shop.example");
        dialogButton(1); // OK
        for (int i = 0; i < 200 && server.cashes.isEmpty(); i++) Thread.sleep(50);
        CloudServerStandIn.Cash cash = server.cashes.get(server.key("CZ123", "11", "K1"));
        assertEquals("Shop", cash.nameOfSeller);
        assertEquals("owner@shop.example", cash.email);
        for (int i = 0; i < 200 && !activity.getString(R.string.ids_cloud_registered).equals(message(dialog())); i++) Thread.sleep(50);
        assertEquals(activity.getString(R.string.ids_cloud_registered), message(dialog()));
        // a second registration of the same register: the server's refusal is shown with Repeat
        dialogButton(0);
        a.findViewById(R.id.server_register).performClick();
        ((EditText) dialog().getDialog().findViewById(R.id.msgbox_input1)).setText("owner@shop.example");
        dialogButton(1);
        for (int i = 0; i < 200 && !String.valueOf(message(dialog())).contains("(409)"); i++) Thread.sleep(50);
        assertTrue(message(dialog()).contains("already registered (409)"));
    }

    /** Service function 5 (keys 5 %): sync now; its progress window is closed afterwards. */
    void sync() throws Exception {
        AppState.screen.onKeyCode(R.id.key_5);
        AppState.screen.onKeyCode(R.id.key_perc);
        assertEquals(activity.getString(R.string.ids_connectcomplete), awaitStatus());
        dialogButton(0); // close the progress window
    }

    static String message(MessageDialog d) throws Exception {
        java.lang.reflect.Field f = MessageDialog.class.getDeclaredField("message");
        f.setAccessible(true);
        return d == null ? null : (String) f.get(d);
    }

    static MessageDialog dialog() {
        ShadowLooper.idleMainLooper();
        Activity a = Application.Screen.getCurrentActivity();
        a.getFragmentManager().executePendingTransactions();
        return (MessageDialog) a.getFragmentManager().findFragmentByTag(MessageDialog.class.getName());
    }

    static void dialogButton(int index) {
        int[] ids = {R.id.btn_msgbox_0, R.id.btn_msgbox_1, R.id.btn_msgbox_2};
        dialog().getDialog().findViewById(ids[index]).performClick();
        ShadowLooper.idleMainLooper();
    }
}

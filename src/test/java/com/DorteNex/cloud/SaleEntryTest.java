package com.DorteNex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sale entry on the main screen: goods to the check by code, from the catalogue and
 * goods buttons, goods created on the fly, count changes, storno/void and subtotal. One app start
 * serves the class; every test begins with a closed check and reads back what it wrote to the
 * protocol file c_prot.prt through TransactionLog.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleEntryTest {
    private static Activity activity;
    private static File protFile;
    private int mark;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // reset for each test
        if (activity == null) {
            activity = Robolectric.buildActivity(Application.class).setup().get();
            ShadowLooper.idleMainLooper();
            writeCatalogue();
            protFile = new File(AppState.profileStore.getDirectory(), "c_prot.prt");
        }
        closeDialogs();
        for (int i = 0; i < 4; i++) key(R.id.key_esc);
        key(R.id.key_keys);
        if (AppState.dataHolder.inTransaction) AppState.dataHolder.abortSession();
        settings(null, null);
        if (AppState.selectedIndex != 0) AppState.selectIndex(0);
        ShadowLooper.idleMainLooper();
        mark = prot(0).size();
    }

    /**
     * The catalogue as the Backup page's CSV import writes it (Flags.importCsv: putItem, the stock
     * through adjustRecord, saveGoods into LocalGoods.Pgl), with fields a CSV row cannot carry;
     * then loaded from the file.
     */
    private static void writeCatalogue() {
        GoodsList gl = new GoodsList();
        gl.clearIndex();
        // id, name, barcode, price, stock (thousandths), divisible, group flag, parent group, department
        Object[][] rows = {
            {1, "Coffee", 4000007L, 300L, 10000L, false, 0, 0, 0},
            {10, "Bread", 4000001L, 1250L, 10000L, false, 0, 0, 0},
            {11, "Milk", 4000002L, 2000L, 2000L, false, 0, 0, 0},
            {12, "Loose", 4000003L, 0L, 10000L, false, 0, 0, 0},
            {13, "Cheese", 4000004L, 30000L, 100000L, true, 0, 0, 0},
            {20, "Cola small", 5000001L, 100L, 10000L, false, 0, 0, 0},
            {21, "Cola big", 5000001L, 200L, 10000L, false, 0, 0, 0},
            {30, "Drinks", 0L, 0L, 0L, false, 1, 0, 0},
            {31, "Water", 4000005L, 500L, 10000L, false, 0, 30, 0},
            {40, "Draft", 4000006L, 250L, 10000L, false, 0, 0, 15},
            {50, "Tea", 0L, 450L, 10000L, false, 0, 0, 0, "TEA-1"}, // text code
        };
        for (Object[] r : rows) {
            GoodsList.GoodsItem gi = new GoodsList.GoodsItem();
            gi.id = (Integer) r[0];
            gi.name = (String) r[1];
            gi.code = (Long) r[2];
            gi.wideCode = (Long) r[3];
            gi.altCode = (Long) r[4];
            gi.enabled = (Boolean) r[5];
            gi.status = (byte) (int) (Integer) r[6];
            gi.qtyExtra = (Integer) r[7];
            gi.group = (byte) (int) (Integer) r[8];
            if (r.length > 9) gi.codeText = (String) r[9];
            gl.adjustRecord(gl.putItem(gi), (int) gi.altCode, 0L);
        }
        gl.saveGoods();
        GoodsList g = new GoodsList(); // read back from the file, as on the next start
        assertNull(g.loadGoods());
        assertNull(g.refreshSynchronized());
    }

    /** Settings as the settings pages keep them (key = setting ordinal), then reloaded. */
    private static void settings(String name, Object value) throws Exception {
        if (name == null) AppState.prefs.edit().clear().commit();
        else pref(-1, name, value);
        AppState.loadProfilePrefs();
    }

    /** One stored setting: key "ordinal", or "page_ordinal" on paged settings (users). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void pref(int page, String name, Object value) throws Exception {
        int ordinal = Enum.valueOf((Class) Class.forName("com.DorteNex.cloud.Flags$SettingKey"), name).ordinal();
        String key = page < 0 ? String.valueOf(ordinal) : page + "_" + ordinal;
        SharedPreferences.Editor e = AppState.prefs.edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    private static void type(String s) {
        for (char c : s.toCharArray()) AppState.screen.typeChar(c);
        ShadowLooper.idleMainLooper();
    }

    private static void key(int id) {
        AppState.screen.onKeyCode(id);
        ShadowLooper.idleMainLooper();
    }

    private static void enter(String code) {
        type(code);
        key(R.id.key_enter);
    }

    /** Records in the protocol file from index from on. */
    private static ArrayList<TransactionLog.Record> prot(int from) {
        TransactionLog log = new TransactionLog();
        assertNull(log.readExisting(protFile));
        ArrayList<TransactionLog.Record> l = new ArrayList<>();
        for (int i = from; i < log.recordCount; i++) l.add(log.getRecord(i));
        return l;
    }

    /** Kinds of the records written since the test began, item lines as kind:id:quantity:price. */
    private String written() {
        StringBuilder b = new StringBuilder();
        for (TransactionLog.Record r : prot(mark)) {
            if (r.kind == 39) continue; // slot record ahead of the first check
            if (b.length() > 0) b.append(' ');
            b.append(r.kind);
            if (r.kind == 1 || r.kind == 2) b.append(':').append(r.itemId).append(':').append(r.quantity).append(':').append(r.unitPrice);
        }
        return b.toString();
    }

    private static String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static MessageDialog dialog() {
        MessageDialog last = null;
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                last = (MessageDialog) f;
        return last;
    }

    private static void press(MessageDialog d, int buttonId) {
        d.getDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void closeDialogs() {
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
        ShadowLooper.idleMainLooper();
    }

    private static String input() {
        return ((TextView) activity.findViewById(R.id.input)).getText().toString();
    }

    private static View view(int id) {
        return activity.findViewById(id);
    }

    /** The goods buttons shown in the goods panel (four per row). */
    private static ArrayList<View> goodsButtons() {
        ListView lv = (ListView) view(R.id.goods_lv);
        ArrayList<View> l = new ArrayList<>();
        for (int row = 0; row < lv.getAdapter().getCount(); row++) {
            ViewGroup g = (ViewGroup) lv.getAdapter().getView(row, null, lv);
            for (int i = 0; i < g.getChildCount(); i++)
                if (g.getChildAt(i).getVisibility() == View.VISIBLE) l.add(g.getChildAt(i));
        }
        return l;
    }

    private static View goodsButton(String name) {
        for (View b : goodsButtons())
            if (((TextView) b).getText().toString().contains(name)) return b;
        return null;
    }

    // code, barcode and a multiplier; each line is booked in the protocol and the totals follow
    @Test
    public void goodsByCodeAndMultiplier() {
        enter("4000001");
        type("3");
        key(R.id.key_mul);
        enter("10");
        assertEquals("32 1:10:1000:1250 1:10:3000:1250", written());
        assertEquals(5000, AppState.dataHolder.mainTotals.total);
        assertEquals(2, AppState.dataHolder.mainTotals.records.size()); // one line for the good
        assertEquals(2, ((ListView) view(R.id.scrollView2)).getAdapter().getCount()); // check list redrawn
        assertEquals("50.00", ((TextView) view(R.id.curchecksum_tv)).getText().toString());
    }

    // a text code (as a scanner types it) finds its good
    @Test
    public void textCodeFindsGoods() {
        enter("TEA-1");
        assertEquals("32 1:50:1000:450", written());
    }

    // a minus line gives goods back from the open check, but no more than the check holds
    @Test
    public void minusLineReturnsGoodsFromCheck() {
        type("2");
        key(R.id.key_mul);
        enter("4000001");
        key(R.id.key_minus);
        enter("4000001");
        assertEquals("32 1:10:2000:1250 2:10:1000:1250", written());
        assertEquals(1250, AppState.dataHolder.mainTotals.total);
        key(R.id.key_minus);
        type("3");
        key(R.id.key_mul);
        enter("4000001");
        assertEquals("32 1:10:2000:1250 2:10:1000:1250", written());
        assertEquals(1250, AppState.dataHolder.mainTotals.total);
    }

    // goods without a price ask for one; the typed price is booked
    @Test
    public void goodsWithoutPriceAskForPrice() {
        enter("4000003");
        assertEquals("", written());
        assertTrue(input().contains(AppState.getString2(R.string.idq_enter_price)));
        enter("7.5");
        assertEquals("32 1:12:1000:750", written());
    }

    // indivisible goods take whole counts only; divisible goods take parts
    @Test
    public void indivisibleGoodsRefuseParts() {
        type("1.5");
        key(R.id.key_mul);
        enter("4000001");
        assertEquals("", written());
        assertTrue(!AppState.dataHolder.inTransaction);
        assertTrue(input().endsWith(" * 4000001")); // refused input stays until cleared
        for (int i = 0; i < 3; i++) key(R.id.key_esc);
        type("0.25");
        key(R.id.key_mul);
        enter("4000004");
        assertEquals("32 1:13:250:30000", written());
        assertEquals(7500, AppState.dataHolder.mainTotals.total);
    }

    // stock check iCheckRests 2 blocks, 1 warns with an override, 0 is off
    @Test
    public void stockCheckSetting() throws Exception {
        settings("iCheckRests", 2);
        enter("4000002"); // 1 of 2 in stock
        type("2");
        key(R.id.key_mul);
        enter("4000002"); // with the 1 on the check more than the stock
        MessageDialog d = dialog();
        assertEquals(View.GONE, d.getDialog().findViewById(R.id.btn_msgbox_1).getVisibility());
        press(d, R.id.btn_msgbox_0);
        assertEquals("32 1:11:1000:2000", written());
        assertEquals("2 *", input().trim()); // the multiplier stays for the next code

        settings("iCheckRests", 1);
        enter("4000002");
        press(dialog(), R.id.btn_msgbox_1); // go on anyway
        assertEquals("32 1:11:1000:2000 1:11:2000:2000", written());

        settings("iCheckRests", 0);
        type("5");
        key(R.id.key_mul);
        enter("4000002");
        assertNull(dialog());
        assertEquals("32 1:11:1000:2000 1:11:2000:2000 1:11:5000:2000", written());
    }

    // goods sharing a barcode are offered in a list; the chosen one is booked
    @Test
    public void sharedBarcodeOffersChoice() {
        enter("5000001");
        MessageDialog d = dialog();
        ListView lv = (ListView) d.getDialog().findViewById(R.id.setlist);
        assertEquals(2, lv.getAdapter().getCount());
        int pos = String.valueOf(lv.getAdapter().getItem(0)).startsWith("21 ") ? 0 : 1;
        assertTrue(String.valueOf(lv.getAdapter().getItem(pos)).startsWith("21 - 2"));
        lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
        ShadowLooper.idleMainLooper();
        assertEquals("32 1:21:1000:200", written());
    }

    // a weight-label barcode (mask sScalesBar: C goods id, W weight) books the weighed amount,
    // typed by a scanner as key events
    @Test
    public void weightLabelBarcode() throws Exception {
        settings("sScalesBar", "28CCCCCWWWWWP");
        for (char c : "2800013015003".toCharArray())
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        assertEquals("32 1:13:1500:30000", written());
        assertEquals(45000, AppState.dataHolder.mainTotals.total);
    }

    // a group good opens its children in the goods panel; a goods button adds its good;
    // key_root goes up, key_keys back to the keypad
    @Test
    public void groupGoodsAndGoodsButtons() {
        enter("30");
        assertEquals("", written());
        assertEquals(View.VISIBLE, view(R.id.goods_ll).getVisibility());
        assertEquals(1, goodsButtons().size());
        goodsButton("Water").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("32 1:31:1000:500", written());
        key(R.id.key_root); // up: the root shows all goods but those of department 16
        assertNotNull(goodsButton("Bread"));
        assertNull(goodsButton("Draft"));
        goodsButton("Drinks").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, goodsButtons().size());
        key(R.id.key_keys);
        assertEquals(View.VISIBLE, view(R.id.buttongrid).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.goods_ll).getVisibility());
    }

    // code 0 opens the catalogue; picking a good adds it
    @Test
    public void catalogueAddsPickedGood() {
        enter("0");
        ListView lv = (ListView) view(R.id.list);
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if ("Milk".equals(((GoodsList.GoodsItem) lv.getAdapter().getItem(i)).name)) pos = i;
        lv.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
        assertEquals("32 1:11:1000:2000", written());
    }

    private static void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    // an unknown short code opens the goods card; saving writes it to the protocol
    // (64 header, 70 card, 66 stock, 65 end), puts it in the catalogue and sells it
    @Test
    public void unknownCodeCreatesGoodsOnTheFly() {
        enter("777");
        ((EditText) view(R.id.fr1text1)).setText("Tea");
        ((EditText) view(R.id.fr1text5)).setText("3.20");
        back();
        press(dialog(), R.id.btn_msgbox_2); // save
        GoodsList.GoodsItem tea = AppState.profileStore.findByCodeText("777");
        assertEquals("Tea", tea.name);
        assertEquals(320, tea.wideCode);
        assertEquals("64 70 66 65 32 1:" + tea.id + ":1000:320", written());
    }

    // a long press on a goods button edits that good; only the card is written
    @Test
    public void longPressEditsGoods() {
        key(R.id.key_root);
        goodsButton("Loose").performLongClick();
        ShadowLooper.idleMainLooper();
        ((EditText) view(R.id.fr1text1)).setText("Loose tea");
        back();
        press(dialog(), R.id.btn_msgbox_2);
        assertEquals("Loose tea", AppState.profileStore.findById(12).name);
        assertEquals("64 70 65", written());
        key(R.id.key_keys);
    }

    // codes 1000-999999, or any code with "add articles on the fly" off, are only not found
    @Test
    public void onTheFlyLimits() throws Exception {
        enter("5000");
        assertNull(view(R.id.fr1text1));
        assertEquals(AppState.getString2(R.string.good_not_found), input());
        key(R.id.key_esc);
        settings("baddArtOnthefly", false);
        enter("778");
        assertNull(view(R.id.fr1text1));
        assertEquals(AppState.getString2(R.string.good_not_found), input());
        assertEquals("", written());
    }

    // x with empty input changes the count of the last line: Enter sets it, minus takes off
    @Test
    public void changeCountOfLastLine() {
        enter("4000001");
        key(R.id.key_mul);
        enter("5");
        key(R.id.key_mul);
        type("2");
        key(R.id.key_minus);
        assertEquals("32 1:10:1000:1250 1:10:4000:1250 2:10:2000:1250", written());
        assertEquals(3750, AppState.dataHolder.mainTotals.total);
        key(R.id.key_mul);
        type("4"); // more than the line holds
        key(R.id.key_minus);
        assertEquals(3750, AppState.dataHolder.mainTotals.total);
    }

    // a tap on a check line asks for the new count and books the difference
    @Test
    public void tapOnCheckLineChangesCount() {
        enter("4000001");
        enter("4000002");
        ListView lv = (ListView) view(R.id.scrollView2);
        lv.performItemClick(null, 1, 1); // newest first: row 1 is Bread
        ShadowLooper.idleMainLooper();
        DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag(CountDialogFragment.class.getName());
        ((EditText) d.getDialog().findViewById(R.id.count_dialog_et)).setText("4");
        d.getDialog().findViewById(R.id.btn_countbox).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("32 1:10:1000:1250 1:11:1000:2000 1:10:3000:1250", written());
        assertEquals(7000, AppState.dataHolder.mainTotals.total);
    }

    // storno takes back the last line (key or minus+Enter); the last line gone voids the check;
    // after a subtotal storno voids the whole check
    @Test
    public void stornoAndVoid() {
        enter("4000001");
        enter("4000002");
        key(R.id.key_reject);
        assertEquals(1250, AppState.dataHolder.mainTotals.total);
        key(R.id.key_minus);
        key(R.id.key_enter);
        assertTrue(!AppState.dataHolder.inTransaction);
        enter("4000001");
        key(R.id.key_subtotal);
        key(R.id.key_reject);
        assertTrue(!AppState.dataHolder.inTransaction);
        assertEquals("32 1:10:1000:1250 1:11:1000:2000 8 8 9 32 1:10:1000:1250 7 9", written());
    }

    // Rights: a cashier without rights 3 (storno), 4 (minus line) and 5 (void) is asked for a
    // password and nothing is booked or cancelled; sale (0) and subtotal (1) are allowed
    @Test
    public void stornoAndVoidNeedRights() throws Exception {
        pref(0, "sUserName", "Boss");
        pref(0, "lUserParams", -1L);
        pref(0, "lUserEcrPassword", 0L);
        pref(1, "sUserName", "Cashier");
        pref(1, "bActive", true);
        pref(1, "lUserParams", ~((1L << 3) | (1L << 4) | (1L << 5)));
        pref(1, "lUserEcrPassword", 0L);
        AppState.loadProfilePrefs();
        AppState.selectIndex(1);
        ShadowLooper.idleMainLooper();
        closeDialogs();
        enter("4000001");
        key(R.id.key_reject);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(PasswordDialogFragment.class.getName()));
        closeDialogs();
        key(R.id.key_minus);
        enter("4000001");
        assertNotNull(activity.getFragmentManager().findFragmentByTag(PasswordDialogFragment.class.getName()));
        closeDialogs();
        for (int i = 0; i < 3; i++) key(R.id.key_esc);
        key(R.id.key_subtotal);
        key(R.id.key_reject);
        closeDialogs();
        assertTrue(AppState.dataHolder.inTransaction);
        assertEquals("32 1:10:1000:1250 7", written());
    }

    // subtotal adds a type 7 line and shows the sum; a second one in a row takes it back
    @Test
    public void subtotal() {
        type("2");
        key(R.id.key_mul);
        enter("4000001");
        key(R.id.key_subtotal);
        assertEquals(AppState.getString2(R.string.summ) + " 25.00", input());
        assertEquals(7, AppState.dataHolder.lastEntry().kind);
        key(R.id.key_plus); // + with empty input is a subtotal too
        assertEquals(1, AppState.dataHolder.lastEntry().kind);
        assertEquals("32 1:10:2000:1250 7 7", written());
    }

    // a discount-card barcode (mask fixDiscountBar: W card kind, shifted down by one) puts the
    // card on the check
    @Test
    public void discountCardBarcode() throws Exception {
        settings("fixDiscountBar", "99WCCCCCCCCCP");
        enter("4000001");
        enter("9930000000017");
        assertEquals("32 1:10:1000:1250 16", written());
        TransactionLog.Record card = prot(mark).get(prot(mark).size() - 1);
        assertEquals(2, card.tier);
        assertEquals(9930000000017L, card.cents);
    }

    // a hot button sells the good with its item code
    @Test
    public void hotButtonAddsGood() {
        View hot = ((ViewGroup) view(R.id.apphotbuttons)).getChildAt(0);
        assertEquals("Coffee", ((TextView) hot).getText().toString());
        hot.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("32 1:1:1000:300", written());
    }

    // goods of department 16 (group 15) are edited before they are sold
    @Test
    public void departmentSixteenGoodsAreEditedFirst() {
        enter("4000006");
        ((EditText) view(R.id.fr1text5)).setText("4");
        back();
        press(dialog(), R.id.btn_msgbox_2);
        assertEquals("64 70 65 32 1:40:1000:400", written());
    }
}

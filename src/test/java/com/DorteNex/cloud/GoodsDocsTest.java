package com.DorteNex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Goods catalogue and stock documents, driven through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDocsTest {
    static Application activity;

    @Before
    public void start() {
        if (activity != null) { freshFolder(); return; }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Application.class).setup().get();
        idle();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** The top-most open message dialog. */
    static MessageDialog dialog() {
        idle();
        MessageDialog top = null;
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof MessageDialog && f.isAdded() && f.getView() != null) top = (MessageDialog) f;
        assertNotNull("no dialog open", top);
        return top;
    }

    static String text(MessageDialog d) {
        return ((android.widget.TextView) d.getView().findViewById(R.id.windowText)).getText().toString();
    }

    static void button(int n) {
        int[] ids = {R.id.btn_msgbox_0, R.id.btn_msgbox_1, R.id.btn_msgbox_2};
        dialog().getView().findViewById(ids[n]).performClick();
        idle();
    }

    static void input(String s) {
        ((EditText) dialog().getView().findViewById(R.id.msgbox_input1)).setText(s);
    }

    static void pick(int row, boolean longPress) {
        ListView lv = dialog().getView().findViewById(R.id.setlist);
        if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        else lv.performItemClick(null, row, row);
        idle();
    }

    static void key(int id) { AppState.screen.onKeyCode(id); idle(); }

    static void type(String s) { for (char c : s.toCharArray()) AppState.screen.typeChar(c); }

    static Application.Screen top(Class<?> c) {
        idle();
        Application.Screen s = Application.Screen.findByTag(c.getName());
        assertNotNull(c.getSimpleName() + " not shown", s);
        return s;
    }

    static void back(Application.Screen s) {
        s.dispatchKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void set(View v, int id, String s) { ((EditText) v.findViewById(id)).setText(s); }

    /** Opens the goods list's header menu and picks an entry, as a finger would. */
    static void menu(GoodsInfoFragment g, int id) {
        g.getView2().findViewById(R.id.header_logo).performClick();
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
        idle();
    }

    /** Records of the protocol (c_prot.prt), read back with the app's own reader. */
    static List<TransactionLog.Record> protocol() {
        TransactionLog t = new TransactionLog();
        assertNull(t.readExisting(new File(AppState.profileStore.getDirectory(), "c_prot.prt")));
        List<TransactionLog.Record> l = new ArrayList<>();
        for (int i = 0; i < t.recordCount; i++) l.add(t.getRecord(i));
        t.closeAll();
        return l;
    }

    /** Adds a goods card through the goods list's "add article" menu and the item editor. */
    static void addCard(String name, String code, String count, String price) {
        addCard(name, code, count, price, -1, 0);
    }

    static void addCard(String name, String code, String count, String price, int department, int tare) {
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        menu(g, R.id.button1);
        Application.Screen ed = top(DocItemEditFragment.class);
        View v = ed.getView2();
        set(v, R.id.fr1text1, name);
        set(v, R.id.di_barcode, code);
        set(v, R.id.fr1text4, count);
        set(v, R.id.fr1text5, price);
        if (department >= 0) ((Spinner) v.findViewById(R.id.di_department)).setSelection(department);
        if (name.equals("Apple")) { // price page: from 10 pieces 11.00, at least 10.50
            View r = ((TableLayout) v.findViewById(R.id.table111)).getChildAt(0);
            set(r, R.id.fragment_t1, "10");
            set(r, R.id.fragment_t2, "11.00");
            set(r, R.id.fragment_t3, "10.50");
        }
        ((Spinner) v.findViewById(R.id.di_tare)).setSelection(tare);
        back(ed);
        button(2); // save
        assertNull(Application.Screen.findByTag(DocItemEditFragment.class.getName()));
        g.removeFromStack();
        idle();
    }

    /** Tests after the first get a new, empty folder from Robolectric: load catalogue and protocol as the start does. */
    static void freshFolder() {
        reload();
        SaleInput.startNew();
        idle();
    }

    /** Catalogue and protocol read again from the folder, as the app's start does. */
    static void reload() {
        AppState.dataHolder.closeAll();
        AppState.profileStore = new GoodsList();
        assertNull(AppState.profileStore.loadGoods());
        AppState.dataHolder = new TransactionLog();
        assertNull(AppState.dataHolder.openMain());
        AppState.profileStore.refresh();
        AppState.dataHolder.rebuild(true);
    }

    static String kinds(List<TransactionLog.Record> p, int from) {
        StringBuilder b = new StringBuilder();
        while (p.get(from).kind != 64) from++;
        for (TransactionLog.Record r : p.subList(from, p.size())) b.append(r.kind).append(' ');
        return b.toString().trim();
    }

    @Test
    public void addGoodsCard() {
        addCard("Apple", "8590001", "5", "12.50");
        GoodsList.GoodsItem it = AppState.profileStore.findByCode(8590001L);
        assertEquals("Apple", it.name);
        assertEquals(1250, it.wideCode);
        assertEquals(5000, it.altCode);
        List<TransactionLog.Record> p = protocol();
        assertEquals("64 70 66 65", kinds(p, 0));
        assertEquals(0, p.get(p.size() - 4).flags); // stock came in
        // the catalogue file is written by the list's own save; a restart reads it and replays the protocol
        int size = AppState.profileStore.size();
        AppState.profileStore.saveGoods();
        assertTrue(new File(AppState.profileStore.getDirectory(), "LocalGoods.Pgl").exists());
        reload();
        assertEquals(size, AppState.profileStore.size());
        it = AppState.profileStore.findByCode(8590001L);
        assertEquals("Apple", it.name);
        assertEquals(5000, it.altCode);
        assertEquals(10000, it.slotIds[0]);
        assertEquals(1100, it.slotWeights[0]);
        assertEquals(1050, it.slotValues[0]);
    }

    @Test
    public void editGoodsCardLowersCount() {
        addCard("Pear", "8590002", "5", "3");
        int before = protocol().size();
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        ListView lv = g.getView2().findViewById(R.id.list);
        int row = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if ("Pear".equals(((GoodsList.GoodsItem) lv.getAdapter().getItem(i)).name)) row = i;
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        Application.Screen ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text4, "2");
        back(ed);
        button(2);
        List<TransactionLog.Record> p = protocol();
        // count down only: no item data; the line carries the 3 taken out, the header says "out"
        assertEquals("64 66 65", kinds(p, before));
        assertEquals(1, p.get(p.size() - 3).flags);
        assertEquals(3000, p.get(p.size() - 2).quantity);
        assertEquals(2000, AppState.profileStore.findByCode(8590002L).altCode);
        g.removeFromStack();
    }

    @Test
    public void editorKeepsSpareCodeAndExactSlotValues() {
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        menu(g, R.id.button1);
        Application.Screen ed = top(DocItemEditFragment.class);
        View v = ed.getView2();
        set(v, R.id.fr1text1, "Plum");
        set(v, R.id.di_barcode, "8590003");
        set(v, R.id.di_sertcode, "S-17");
        View r = ((TableLayout) v.findViewById(R.id.table111)).getChildAt(0);
        set(r, R.id.fragment_t1, "1.001");
        set(r, R.id.fragment_t3, "0.29");
        back(ed);
        button(2);
        g.removeFromStack();
        GoodsList.GoodsItem it = AppState.profileStore.findByCode(8590003L);
        assertEquals("S-17", it.nameText);
        assertEquals(1001, it.slotIds[0]);
        assertEquals(29, it.slotValues[0]);
    }

    @Test
    public void editorRefusesEmptyName() {
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        menu(g, R.id.button1);
        Application.Screen ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text1, "");
        back(ed);
        button(2);
        assertTrue(text(dialog()).startsWith(AppState.getString2(R.string.e_inputerror)));
        button(0);
        assertNotNull(Application.Screen.findByTag(DocItemEditFragment.class.getName()));
        assertFalse(new File(AppState.profileStore.getDirectory(), "c_prot.prt").exists());
        ed.removeFromStack();
        g.removeFromStack();
    }

    @Test
    public void newDocumentFromChecksScreen() {
        key(R.id.key_checks);
        assertTrue(AppState.screen instanceof CheckEntryScreen);
        key(R.id.key_doc);
        assertEquals(AppState.getString2(R.string.doc_select), text(dialog()));
        pick(0, false);
        assertTrue(AppState.screen instanceof SaleScreen);
        assertEquals(0, AppState.sessionState.items.size());
    }

    static ListView list(Application.Screen s) { return s.getView2().findViewById(R.id.list); }

    static int row(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(((GoodsList.GoodsItem) lv.getAdapter().getItem(i)).name)) return i;
        return -1;
    }

    @Test
    public void browseFoldersFilterAndSort() {
        addCard("Cherry", "111", "1", "9");
        addCard("Banana", "222", "2", "4");
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        // a folder, then a card made inside it
        menu(g, R.id.button1);
        Application.Screen ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text1, "Fruit");
        ((CheckBox) ed.getView2().findViewById(R.id.di_isfolder)).setChecked(true);
        back(ed);
        button(2);
        ListView lv = list(g);
        int f = row(lv, "Fruit");
        assertTrue(f >= 0);
        lv.performItemClick(null, f, f);
        idle();
        assertEquals(0, lv.getAdapter().getCount());
        menu(g, R.id.button1);
        ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text1, "Plum");
        back(ed);
        button(2);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Plum", ((GoodsList.GoodsItem) lv.getAdapter().getItem(0)).name);
        back(g); // up to the top level, then a card placed through the editor's folder picker
        menu(g, R.id.button1);
        ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text1, "Grape");
        ed.getView2().findViewById(R.id.di_infolder).performClick();
        idle();
        android.view.ViewGroup screens = activity.findViewById(1);
        ListView pl = screens.getChildAt(screens.getChildCount() - 1).findViewById(R.id.list); // the picker on top
        pl.getOnItemLongClickListener().onItemLongClick(pl, null, row(pl, "Fruit"), row(pl, "Fruit"));
        idle();
        assertEquals("Fruit", ((TextView) ed.getView2().findViewById(R.id.di_infolder)).getText().toString());
        back(ed);
        button(2);
        GoodsList.GoodsItem fruit = (GoodsList.GoodsItem) lv.getAdapter().getItem(row(lv, "Fruit"));
        assertEquals(fruit.id, ((GoodsList.GoodsItem) lv.getAdapter().getItem(row(lv, "Grape"))).qtyExtra);
        // the top level lists every card (folder id 0 filters nothing)
        assertTrue(row(lv, "Fruit") >= 0);
        assertTrue(row(lv, "Cherry") >= 0);
        // F3 opens field 1, which filters by name
        g.dispatchKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
        assertEquals(View.VISIBLE, g.getView2().findViewById(R.id.filter1).getVisibility());
        g.dispatchKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)); // Tab: 1 -> 5
        assertEquals(View.VISIBLE, g.getView2().findViewById(R.id.filter5).getVisibility());
        g.dispatchKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON)); // back to 1
        assertEquals(View.VISIBLE, g.getView2().findViewById(R.id.filter1).getVisibility());
        ((EditText) g.getView2().findViewById(R.id.filter1)).setText("ban");
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Banana", ((GoodsList.GoodsItem) lv.getAdapter().getItem(0)).name);
        // sorted by price, descending and ascending
        g.onFilterButtonClick(g.getView2().findViewById(R.id.button2));
        ((EditText) g.getView2().findViewById(R.id.filter2)).setText("");
        menu(g, R.id.sortu_Price); // "sortu" entries sort downwards (odd comparator modes)
        assertTrue(row(lv, "Cherry") < row(lv, "Banana"));
        menu(g, R.id.sortd_Price);
        assertTrue(row(lv, "Cherry") > row(lv, "Banana"));
        g.removeFromStack();
    }

    @Test
    public void readOnlyCardWhenEditingIsOff() {
        addCard("Kiwi", "333", "7", "2.40");
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        ListView lv = list(g);
        int r = row(lv, "Kiwi");
        AppState.stopped = true; // server mode: the catalogue is not edited here
        try {
            lv.getOnItemLongClickListener().onItemLongClick(lv, null, r, r);
            Application.Screen info = top(GoodsInfoFragment2.class);
            assertEquals("Kiwi", ((TextView) info.getView2().findViewById(R.id.fr1text1)).getText().toString());
            String rows = "";
            TableLayout t = info.getView2().findViewById(R.id.info_table);
            for (int i = 0; i < t.getChildCount(); i++)
                rows += ((TextView) t.getChildAt(i).findViewById(R.id.tv2)).getText() + ";";
            assertTrue(rows, rows.contains(";333;2.40;7") || rows.contains("333;2.40;7"));
            assertNull(Application.Screen.findByTag(DocItemEditFragment.class.getName()));
            assertEquals(16, ((TableLayout) info.getView2().findViewById(R.id.table111)).getChildCount()); // price levels page
            info.removeFromStack();
        } finally {
            AppState.stopped = false;
        }
        g.removeFromStack();
    }

    static void openNewDoc() {
        key(R.id.key_checks);
        key(R.id.key_doc);
        pick(0, false);
        assertTrue(AppState.screen instanceof SaleScreen);
    }

    static void enter(String s) { type(s); key(R.id.key_enter); }

    @Test
    public void documentLines() {
        addCard("Apple", "8590001", "5", "12.50");
        openNewDoc();
        DocEditor d = AppState.sessionState;
        enter("8590001");
        type("3"); key(R.id.key_mul); enter("8590001");
        assertEquals(1, d.items.size());
        assertEquals(4000, d.items.get(0).quantity);
        assertEquals(5000, d.total());
        key(R.id.key_subtotal);
        assertEquals(AppState.getString2(R.string.summ) + " 50.00", ((SaleScreen) AppState.screen).fallbackText);
        key(R.id.key_esc);
        key(R.id.key_minus); enter("8590001");
        assertEquals(3000, d.items.get(0).quantity);
        key(R.id.key_reject); // undo the minus
        assertEquals(4000, d.items.get(0).quantity);
        // more out than the line holds is refused
        type("9"); key(R.id.key_mul); key(R.id.key_minus);
        assertEquals(4000, d.items.get(0).quantity);
        key(R.id.key_esc); key(R.id.key_esc); key(R.id.key_esc);
        // an unknown code opens the item editor for a temporary item
        enter("4711");
        Application.Screen ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text1, "Nuts");
        set(ed.getView2(), R.id.fr1text5, "2");
        back(ed);
        button(2);
        assertEquals(2, d.items.size());
        TransactionLog.Record nuts = d.lastEntry();
        assertEquals("Nuts", nuts.item.name);
        assertTrue(nuts.itemId >= 1000000);
        assertEquals(5000 + 200, d.total());
        // the picker adds the chosen card
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        ListView lv = list(g);
        int r = row(lv, "Apple");
        lv.performItemClick(null, r, r);
        idle();
        assertEquals(5000, d.items.get(d.items.size() - 1).quantity);
        // tapping a line edits it
        ListView lines = activity.findViewById(R.id.scrollView2);
        lines.performItemClick(null, 0, 0);
        ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text4, "2");
        back(ed);
        button(2);
        assertEquals(2000, d.lastEntry().quantity);
    }

    static void header(String payee, String ref, String memo, int type) {
        key(R.id.key_doctype);
        Application.Screen h = top(DocsFragment.class);
        View v = h.getView2();
        if (type == 3) { // a date from the picker
            v.findViewById(R.id.docs_datebutton).performClick();
            ((android.widget.DatePicker) dialog().getView().findViewById(R.id.msgbox_inDate1)).updateDate(2026, 2, 15);
            button(1);
        }
        set(v, R.id.docs_edit1, payee);
        set(v, R.id.docs_edit2, ref);
        set(v, R.id.docs_edit3, memo);
        ((Spinner) v.findViewById(R.id.docs_doctypes)).setSelection(type);
        back(h);
        button(2); // keep the changes
        assertNull(Application.Screen.findByTag(DocsFragment.class.getName()));
    }

    @Test
    public void documentHeader() {
        openNewDoc();
        header("ACME|Ltd", "INV-7", "spring", 3);
        DocEditor d = AppState.sessionState;
        assertEquals("ACMELtd", d.payee); // '|' separates the parts in the protocol
        assertEquals("INV-7", d.reference);
        assertEquals("spring", d.memo);
        assertEquals(4, d.header.flags); // 4th type "Return" is flag 4
        assertEquals("15.03.2026", FileUtils.formatDate(d.header.timestamp));
    }

    @Test
    public void returnDocumentHeaderReopens() {
        addCard("Apple", "8590001", "5", "12.50");
        openNewDoc();
        enter("8590001");
        header("Shop", "R9", "back", 3);
        saveAndPost("return1");
        key(R.id.key_checks);
        key(R.id.key_doc);
        pick(1, false);
        assertEquals(4, AppState.sessionState.header.flags);
        key(R.id.key_doctype);
        Application.Screen h = top(DocsFragment.class);
        assertEquals("Return", ((Spinner) h.getView2().findViewById(R.id.docs_doctypes)).getSelectedItem());
        h.removeFromStack();
    }

    /** key_back on the DOC screen: save under a name, then post to the protocol. */
    static void saveAndPost(String name) {
        key(R.id.key_back);
        assertEquals(AppState.getString2(R.string.doc_save), text(dialog()));
        button(2);
        input(name);
        button(1);
        assertEquals(AppState.getString2(R.string.doc_prot), text(dialog()));
        button(2);
    }

    @Test
    public void saveAndPostDocument() {
        addCard("Apple", "8590001", "5", "12.50");
        openNewDoc();
        type("3"); key(R.id.key_mul); enter("8590001");
        header("Farm", "R1", "first", 0);
        int before = protocol().size();
        saveAndPost("delivery1");
        assertTrue(AppState.screen instanceof SaleInput);
        File doc = new File(AppState.profileStore.getDirectory(), "DOC/delivery1");
        assertTrue(doc.exists());
        List<TransactionLog.Record> p = protocol();
        assertEquals("64 66 65", kinds(p, before));
        assertEquals("Farm|R1|first", p.get(p.size() - 3).text);
        assertEquals(3000, p.get(p.size() - 2).quantity);
        assertEquals(8000, AppState.profileStore.findByCode(8590001L).altCode); // 5 + 3 received

        // reopen it from the list, change it, and save it again under the same name
        key(R.id.key_checks);
        key(R.id.key_doc);
        pick(1, false);
        DocEditor d = AppState.sessionState;
        assertEquals("delivery1", d.fileName);
        assertEquals("Farm", d.payee);
        assertEquals(3000, d.items.get(0).quantity);
        enter("8590001");
        key(R.id.key_opendoc);
        button(2);
        button(1); // the name is offered: delivery1
        assertEquals(AppState.getString2(R.string.doc_exists), text(dialog()));
        button(1); // replace it
        button(1); // not posted this time; the document list opens
        assertEquals(AppState.getString2(R.string.doc_select), text(dialog()));
        assertEquals("64 66 65", kinds(protocol(), before));
        pick(1, false);
        assertEquals(4000, AppState.sessionState.items.get(0).quantity);

        // long press deletes after a yes
        key(R.id.key_opendoc);
        button(1);
        pick(1, true);
        button(1);
        assertFalse(doc.exists());
    }

    @Test
    public void receiptOfItemWithTareIsSplit() {
        addCard("Crate", "900", "0", "0.20", 13, 0); // department 14 holds the tare items
        addCard("Beer", "901", "10", "1.20", -1, 1);
        GoodsList.GoodsItem crate = AppState.profileStore.findByCode(900L);
        assertEquals(crate.id, AppState.profileStore.findByCode(901L).qty);
        List<TransactionLog.Record> p = protocol();
        int n = p.size();
        assertEquals("64 70 66 66 65", kinds(p, n - 6));
        assertEquals(100, p.get(n - 3).unitPrice); // beer without its crate
        assertEquals(crate.id, p.get(n - 2).itemId);
        assertEquals(20, p.get(n - 2).unitPrice);
        assertEquals(10000, p.get(n - 2).quantity);
    }

    @Test
    public void groupFilterAndShowAll() {
        addCard("Tea", "501", "1", "1", 1, 0);
        addCard("Old", "502", "1", "1", 15, 0); // department 16: not active
        key(R.id.key_goods);
        GoodsInfoFragment g = (GoodsInfoFragment) top(GoodsInfoFragment.class);
        ListView lv = list(g);
        assertEquals(-1, row(lv, "Old"));
        menu(g, R.id.button3);
        ListView groups = dialog().getView().findViewById(R.id.setlist);
        assertEquals(2, groups.getAdapter().getCount()); // departments 1 and 2; 16 only after show-all
        pick(1, false);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Tea", ((GoodsList.GoodsItem) lv.getAdapter().getItem(0)).name);
        menu(g, R.id.button2);
        assertTrue(row(lv, "Old") >= 0);
        assertTrue(row(lv, "Tea") >= 0);
        g.removeFromStack();
    }

    @Test
    public void postedTemporaryItemBecomesCard() {
        openNewDoc();
        enter("4711");
        Application.Screen ed = top(DocItemEditFragment.class);
        set(ed.getView2(), R.id.fr1text1, "Nuts");
        back(ed);
        button(2);
        assertNull(AppState.profileStore.findByCode(4711L));
        saveAndPost("nuts");
        GoodsList.GoodsItem card = AppState.profileStore.findByCode(4711L);
        assertEquals("Nuts", card.name);
        assertEquals(1000, card.altCode);
        // the saved document now refers to the card instead of its temporary item
        key(R.id.key_checks);
        key(R.id.key_doc);
        pick(1, false);
        TransactionLog.Record line = AppState.sessionState.items.get(0);
        assertEquals(card.id, line.itemId);
        assertNull(line.item);
    }
}

/*
 * Edits the goods item of one transaction record on a two-page pager: a details page (name,
 * barcode, folder, quantity, price, tax kind, department, tare and extra text) and a prices page
 * of eight slot rows. Each page view is built once, kept in page1View or page2View and re-attached
 * whenever the pager asks for it again, so typed values survive paging. Text watchers, checkbox
 * listeners and spinner listeners set the shared dirty flag. onBack uses that flag to choose
 * between closing at once and asking whether to save. saveItem reads both cached views back into
 * item field by field, then runs saveListener and closes.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The screen holds no copy of the edited values; item is written directly by saveItem. A save that
 * fails part way leaves the fields parsed before the failure already changed.
 */
class DocItemEditFragment extends Application.Screen
{
    // SETUP
    TransactionLog.Record item;
    /**
     * Runs after a successful save and before the screen closes, so it sees the updated item.
     */
    Runnable saveListener = null;
    /**
     * Set by any user edit on either page. DetailsPage.createView restores it after filling its
     * fields, so loading values never counts as an edit.
     */
    boolean dirty = false;
    /**
     * Taken from AppState.profileStore when the object is built. It is used for folder lookups,
     * tare names and the folder picker; onBack's duplicate check reads AppState.profileStore
     * directly.
     */
    GoodsList goodsStore = AppState.profileStore;
    /**
     * Goods ids offered as tares, filled by DetailsPage. Tare spinner position p (p ≥ 1) maps to
     * tareIds[p - 1]. When this is null, only the "no tare" entry exists.
     */
    private int[] tareIds = null;
    /**
     * A pager page to open on; -1 leaves the pager at its default page.
     */
    private int initialPage = -1;
    /**
     * Id of the folder the item goes into; 0 means the root folder. It is copied into
     * item.item.qtyExtra only on save.
     */
    int folderId = 0;

    /**
     * Without edits it closes at once. Otherwise it builds a prompt that can grow extra warning
     * lines on top, then offers a choice to close without saving or to save.
     */
    @Override
    void onBack()
    {
        // dirty is the only test here; the item's values are not compared with the fields.
        if (dirty)
        {
            // The base question. The checks below may put warning lines above it, so the final
            // text reads warning, newline, question.
            String message = AppState.getString2(R.string.idq_savesettings);

            // duplicate kod?
            if (!AppState.stopped && item.item.id < 1000000)
            {
                // Reads the cached details view, so this assumes page 1 was created. A changed
                // name adds the idq_savesettings2 line.
                String name = ((EditText)page1View.findViewById(R.id.fr1text1)).getText().toString();
                if (!name.equals(item.item.name))
                    message = AppState.getString2(R.string.idq_savesettings2) + "\n" + message;

                // A barcode that doesn't parse as a long, including an empty field, throws inside
                // the try. The catch swallows it, so no duplicate warning is added in that case.
                String code = ((EditText)page1View.findViewById(R.id.di_barcode)).getText().toString();
                try
                {
                    long itemCode = Long.valueOf(code);
                    // The item's own id is passed, presumably so the item is not reported as its
                    // own duplicate; a match adds the idq_savesettings3 line.
                    if (AppState.profileStore.hasDuplicate(itemCode, item.item.id))
                        message = AppState.getString2(R.string.idq_savesettings3) + "\n" + message;
                }
                catch (Exception e) { }
            }

            // ask
            MessageDialog.showDateInput(message, new MessageDialog.DialogCallback()
            {
                // The alternate answer drops the edits. The retry answer runs the full save with
                // validation, which can still fail and keep the screen open.
                @Override void onAlternate() { closeWithoutSaving(); }
                @Override void onRetry() { saveItem(); }
            });
        }
        else
            closeWithoutSaving();
    }

    /**
     * Creates the pager with a fresh adapter and jumps to initialPage when one was set. If
     * construction throws, the error is logged and the result may be null.
     */
    @Override
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        PagerHost ph = null;
        try
        {
            ph = new PagerHost(getCurrentActivity());
            ph.setAdapter(new PagerAdapter(getCurrentActivity()));
            if (initialPage >= 0)
                ph.setCurrentItem(initialPage);
        }
        catch (Exception e)
        {
            AppState.logError(e);
        }
        return ph;
    }

    /**
     * Only delegates. The cached page views are fields of this object, so they stay alive and are
     * reused if the view is created again.
     */
    @Override
    void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Calls the base onBack directly, skipping this class's dirty check and prompt.
     */
    void closeWithoutSaving()
    {
        super.onBack();
    }

    // MAIN PAGE
    private View page1View = null;
    private View page2View = null;
    /**
     * Builds the details page once. Later calls detach the cached view from its old parent before
     * returning it, because an Android view can have only one parent.
     */
    class DetailsPage extends Application.Page
    {
        @Override
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // re-use
            final DocItemEditFragment fragment = DocItemEditFragment.this;
            // Filling the fields below can fire listeners that set dirty. For example, setChecked
            // on the folder box fires its listener when the state changes. The value saved here is
            // put back at the end.
            boolean wasDirty = fragment.dirty;
            if (page1View != null)
            {
                ViewGroup p = (ViewGroup)page1View.getParent();
                if (p != null) p.removeView(page1View);
                return page1View;
            }

            // create
            final View pageView = inflater.inflate(R.layout.docs_edit_page1, container, false);
            try
            {
                // fill-in
                ((EditText)pageView.findViewById(R.id.fr1text1)).setText("" + fragment.item.item.name);

                // A code of 0 leaves the field empty; saveItem turns an empty field back into 0.
                if (fragment.item.item.code > 0)
                    ((EditText)pageView.findViewById(R.id.di_barcode)).setText("" + fragment.item.item.code);
                pageView.findViewById(R.id.di_barcode).setOnLongClickListener(new BarcodeLongClickListener(this, pageView));

                // Ids below 1000000 are shown. For other ids the whole goods-code row is hidden.
                // The same limit gates the duplicate checks in onBack.
                if (fragment.item.item.id < 1000000)
                    ((TextView)pageView.findViewById(R.id.fr1text3)).setText("" + fragment.item.item.id);
                else
                    pageView.findViewById(R.id.goodscoderow).setVisibility(View.GONE);

                // is folder mode
                ((CheckBox)pageView.findViewById(R.id.di_isfolder)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    // Fires both for user taps and for the setChecked call below; the dirty it
                    // sets on load is undone at the end of createView.
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // set dirty
                        fragment.dirty = true;

                        // hide/show non-folder rows
                        ViewGroup ig = (ViewGroup)pageView.findViewById(R.id.info_table);
                        // Every child of info_table that carries any tag is treated as a
                        // non-folder row: hidden in folder mode and shown otherwise. Untagged rows
                        // are never touched.
                        for (int i = 0; i < ig.getChildCount(); i++)
                        {
                            View view = ig.getChildAt(i);
                            String tag = (String)view.getTag();
                            if (tag != null) view.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        }
                    }
                });
                ((CheckBox)pageView.findViewById(R.id.di_isfolder)).setChecked((fragment.item.item.status & 1) != 0);

                // where to place
                TextView infolder = (TextView)pageView.findViewById(R.id.di_infolder);
                // A stored folder id that no longer resolves to a goods item falls back to 0, the
                // root. Because of that reset, folder.name is only read when folder is non-null.
                fragment.folderId = fragment.item.item.qtyExtra;
                GoodsList.GoodsItem folder = fragment.goodsStore.findById(fragment.folderId);
                if (folder == null) fragment.folderId = 0;
                infolder.setText(fragment.folderId == 0 ? AppState.getString2(R.string.di_rootfolder) : folder.name);
                infolder.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override public boolean onLongClick(View view)
                    {
                        // Returns true so the long press is consumed and the click listener does
                        // not also open the picker. Resetting an item already at the root changes
                        // nothing and leaves dirty alone.
                        if (fragment.folderId == 0) return true;
                        fragment.dirty = true;
                        fragment.folderId = 0;
                        ((TextView)view).setText(AppState.getString2(R.string.di_rootfolder));
                        return true;
                    }
                });
                infolder.setOnClickListener(new FolderClickListener(this, pageView));

                ((EditText)pageView.findViewById(R.id.fr1text4)).setText(FileUtils.formatQuantity(fragment.item.quantity));
                ((EditText)pageView.findViewById(R.id.fr1text5)).setText(FileUtils.formatAmount(fragment.item.unitPrice));

                ((CheckBox)pageView.findViewById(R.id.di_dividable)).setChecked(fragment.item.item.enabled);

                // tax kind
                ArrayList<String> k = new ArrayList<String>();
                // Always eight entries, so a spinner position is always one of 0–7. Labels are
                // added only when Flags.firstRun is set; otherwise the entries are the plain
                // numbers "1"–"8". In the labelled case, positions 1–5 get their own labels and 0,
                // 6 and 7 fall to the default. For example, i = 1 gives "[2] 15%" and i = 7 gives
                // "[8] 21%".
                for (int i = 0; i < 8; i++)
                {
                    String value = "" + (i + 1);
                    if (Flags.firstRun)
                    {
                        if (AppState.settings.noDph)
                            value = "[" + value + "] " + AppState.getString2(R.string.fserver_eetNoDph);
                        else
                        {
                            switch (i)
                            {
                                case 1: value = "[" + value + "] 15%"; break;
                                case 2: value = "[" + value + "] 10%"; break;
                                case 3: value = "[" + value + "] 0%"; break;
                                case 4: value = "[" + value + "] " + AppState.getString2(R.string.eet_print_NoVAT); break;
                                case 5: value = "[" + value + "] travel"; break;
                                default: value = "[" + value + "] 21%"; break;
                            }
                        }
                    }
                    k.add(value);
                }
                // The stored kind is used directly as the selected position, and saveItem writes
                // the position back.
                fragment.setupListSpinner(pageView, R.id.di_tax, k, fragment.item.item.kind);
                ArrayList<String> g = new ArrayList<String>();
                // Sixteen departments, numbered 1–16 and followed by AppState.pendingArgs[i]. This
                // needs pendingArgs to hold at least 16 entries.
                for (int i = 0; i < 16; i++)
                    g.add(String.format("%d ", i + 1) + AppState.pendingArgs[i]);
                fragment.setupListSpinner(pageView, R.id.di_department, g, fragment.item.item.group);
                // Refreshed on every fresh build of the page. saveItem uses the same array to turn
                // the spinner position back into an id.
                fragment.tareIds = fragment.goodsStore.findFlaggedCodes();
                // position 0 is "no tare", so a found tare is shifted by one
                int tp = 0;
                // Linear search for the stored tare id. For example, with tareIds {5, 9} and qty 9
                // the loop stops at i = 1, so tp = 2. With qty 7 the loop ends at i = 2 and tp
                // stays 0, the "no tare" entry. A qty of 0 skips the search.
                if (fragment.item.item.qty != 0 && fragment.tareIds != null)
                {
                    int i;
                    for (i = 0; i < fragment.tareIds.length && fragment.tareIds[i] != fragment.item.item.qty; i++);
                    if (i < fragment.tareIds.length) tp = i + 1;
                }
                // TareAdapter reads tareIds when the spinner draws, so tareIds must be set before
                // this call.
                fragment.setupSpinner(pageView, R.id.di_tare, new TareAdapter(), tp);

                // more text data
                if (fragment.item.item.nameText != null)
                    ((EditText)pageView.findViewById(R.id.di_sertcode)).setText("" + fragment.item.item.nameText);

                if (fragment.item.item.codeText != null)
                    ((EditText)pageView.findViewById(R.id.di_barcodeex)).setText("" + fragment.item.item.codeText);

                ((CheckBox)pageView.findViewById(R.id.di_dividable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        fragment.dirty = true;
                    }
                });

                // dirty setup
                ((EditText)pageView.findViewById(R.id.fr1text1)).addTextChangedListener(dirtyWatcher);
                ((EditText)pageView.findViewById(R.id.di_barcode)).addTextChangedListener(dirtyWatcher);
                ((TextView)pageView.findViewById(R.id.fr1text3)).addTextChangedListener(dirtyWatcher);
                ((EditText)pageView.findViewById(R.id.fr1text4)).addTextChangedListener(dirtyWatcher);
                ((EditText)pageView.findViewById(R.id.fr1text5)).addTextChangedListener(dirtyWatcher);
                ((EditText)pageView.findViewById(R.id.di_sertcode)).addTextChangedListener(dirtyWatcher);

                // buttons
                pageView.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener()
                {
                    // Pages are added straight into the pager container, so the page view's parent
                    // is the PagerHost; this switches to the prices page.
                    @Override public void onClick(View view)
                    {
                        // getView() belongs to the Page. It is reached through its view field,
                        // which the adapter sets after createView returns.
                        ViewGroup p = (ViewGroup)getView().getParent();
                        if (p != null) ((PagerHost)p).setCurrentItem(1);
                    }
                });
                pageView.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View view)
                    {
                        // Constructing the HelpDialogFragment with the header text is all that
                        // happens here. Any exception is shown to the user as an error instead of
                        // crashing the click.
                        try { HelpDialogFragment help = new HelpDialogFragment(((TextView)getView().findViewById(R.id.header_txt)).getText()); }
                        catch (Exception e) { MessageDialog.showError(e); }
                    }
                });
                pageView.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View view)
                    {
                        // Same as the logo handler, but opens the GOODS_INFO help page.
                        try { HelpDialogFragment help = new HelpDialogFragment(HelpDialogFragment.HelpPage.GOODS_INFO, ((TextView)getView().findViewById(R.id.header_txt)).getText()); }
                        catch (Exception e) { MessageDialog.showError(e); }
                    }
                });
            }
            catch (Exception e)
            {
                AppState.logError(e);
            }

            // state
            page1View = pageView;
            // The cached view is stored even if filling threw part way, so a half-filled page is
            // reused later rather than rebuilt.
            fragment.dirty = wasDirty;

            return page1View;
        }
    }
    /**
     * Inflates goodsinfo_info with no data bound. The adapter only builds it for positions other
     * than 0 and 1.
     */
    static class InfoPage extends Application.Page
    {
        @Override
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View pageView = inflater.inflate(R.layout.goodsinfo_info, container, false);
            return pageView;
        }
    }

    /**
     * Position 0 is "no tare" and position p ≥ 1 is tareIds[p - 1], so the count is tareIds.length
     * + 1, or 1 when tareIds is null.
     */
    private final class TareAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return tareIds == null ? 1 : tareIds.length + 1;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the item id; getItem carries no data, and the views are
            // built from tareIds directly.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return buildView(position, convertView, parent, android.R.layout.simple_spinner_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return buildView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * Reuses convertView when one is given. Otherwise it inflates the platform layout passed
         * in, whose root is a TextView, hence the cast below. For position p ≥ 1 it assumes
         * goodsStore still finds the tare's goods item.
         */
        private final View buildView(int position, View convertView, ViewGroup parent, int viewId)
        {
            if (convertView == null)
                convertView = getCurrentActivity().getLayoutInflater().inflate(viewId, parent, false);
            String name = "";
            if (position == 0)
                name = AppState.getString2(R.string.no_tare);
            else
                name = goodsStore.findById(tareIds[position - 1]).name;
            ((TextView)convertView).setText(name);
            return convertView;
        }
    }

    // PRICES PAGE
    class PricesPage extends Application.Page
    {
        /**
         * Rows are inflated with a null parent and then added to the table by hand, which is why
         * the lint warning is suppressed.
         */
        @SuppressLint("InflateParams")
        @Override
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // reuse
            if (page2View != null)
            {
                ViewGroup p = (ViewGroup)page2View.getParent();
                if (p != null) p.removeView(page2View);
                return page2View;
            }

            // create
            final View pageView = inflater.inflate(R.layout.docs_edit_page2, container, false);
            try
            {
                TableLayout table = (TableLayout)pageView.findViewById(R.id.table111);
                // Each of the eight rows shows its 1-based slot number, slotIds[i] formatted as a
                // quantity, and slotWeights[i] and slotValues[i] formatted as amounts. The
                // watchers are added after setText, so loading the values does not set dirty.
                for (int i = 0; i < 8; i++)
                {
                    LinearLayout row = null;
                    row = (LinearLayout)inflater.inflate(R.layout.docs_edit_page2_item, null);
                    ((TextView)row.findViewById(R.id.fragment_t0)).setText(String.valueOf(i + 1));
                    EditText t1 = (EditText)row.findViewById(R.id.fragment_t1);
                    t1.setText(FileUtils.formatQuantity(item.item.slotIds[i]));
                    t1.addTextChangedListener(dirtyWatcher);
                    EditText t2 = (EditText)row.findViewById(R.id.fragment_t2);
                    t2.setText(FileUtils.formatAmount(item.item.slotWeights[i]));
                    t2.addTextChangedListener(dirtyWatcher);
                    EditText t3 = (EditText)row.findViewById(R.id.fragment_t3);
                    t3.setText(FileUtils.formatAmount(item.item.slotValues[i]));
                    t3.addTextChangedListener(dirtyWatcher);
                    // The last field of the last row gets the keyboard's Done action instead of
                    // moving on to another field.
                    if (i == 7) t3.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // Rows are appended in slot order. saveItem reads them back with
                    // getChildAt(0–7), so child i of table111 must be slot i.
                    table.addView(row);
                }

                // buttons
                pageView.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Same pager lookup as on the details page, switching back to page 0.
                        ViewGroup p = (ViewGroup)getView().getParent();
                        if (p != null) ((PagerHost)p).setCurrentItem(0);
                    }
                });
                pageView.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try { HelpDialogFragment help = new HelpDialogFragment(((TextView)getView().findViewById(R.id.header_txt)).getText()); }
                        catch (Exception e) { MessageDialog.showError(e); }
                    }
                });
                pageView.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Opens the GOODS_INFO_PBC help page with the header text.
                        try { HelpDialogFragment help = new HelpDialogFragment(HelpDialogFragment.HelpPage.GOODS_INFO_PBC, ((TextView)getView().findViewById(R.id.header_txt)).getText()); }
                        catch (Exception e) { MessageDialog.showError(e); }
                    }
                });
            }
            catch (Exception e)
            {
                AppState.logError(e);
            }

            // state
            page2View = pageView;

            return page2View;
        }

    }

    /**
     * Pages 0 and 1 are created once per adapter and reused. Any other position gets a fresh
     * InfoPage, although getCount reports only 2.
     */
    class PagerAdapter extends PagerHost.PagerAdapter
    {
        /**
         * Given to every page before its view is created.
         */
        Activity activity;
        private ArrayList<Application.Page> pages;

        /**
         * Both known pages are created here, so each adapter has its own DetailsPage and
         * PricesPage. Their views, however, are cached on the fragment and shared.
         */
        PagerAdapter(Activity activity)
        {
            this.activity = activity;
            if (pages == null)
            {
                pages = new ArrayList<Application.Page>();
                pages.add(new DetailsPage());
                pages.add(new PricesPage());
            }
        }

        /**
         * Fixed at 2; matches the two pages built in the constructor.
         */
        @Override
        final int getCount() { return 2; }

        // removes the page view from the container
        @Override
        void destroyItem(ViewGroup container, int position, Object object)
        {
            // Detaches the view and clears page.view. The fragment keeps the view in page1View or
            // page2View, so the next instantiateItem reattaches the same view with its edits
            // intact.
            Application.Page page = (Application.Page)object;
            container.removeView(page.view);
            page.view = null;
        }

        // creates the page view for the position
        @Override
        Object instantiateItem(ViewGroup container, int position)
        {
            try
            {
                Application.Page page = null;
                // known page
                if (position >= 0 && position < pages.size())
                    page = pages.get(position);
                else // any other position
                    page = new InfoPage();

                // Activity and view are set on the page before onViewCreated and before the view
                // joins the container. Page click handlers rely on page.view through getView().
                page.activity = activity;
                page.view = page.createView(activity.getLayoutInflater(), container, null);
                page.onViewCreated(page.view, null);
                container.addView(page.view);

                // The Page itself is the key object; isViewFromObject matches it to its view.
                return page;
            }
            catch (Exception e)
            {
                AppState.logError(e);
                // A failing page build is logged and yields a null key instead of throwing into
                // the pager.
                return null;
            }
        }

        @Override
        boolean isViewFromObject(View view, Object object)
        {
            // Only a Page can match, and only through its current view; any other key object never
            // matches.
            return object instanceof Application.Page ? view == ((Application.Page)object).view : false;
        }
    }

    // HELPERS
    void saveItem()
    {
        // save
        String pil = ""; // detail appended to the error message
        // Fields are read from the cached details view. If that page was never built, the first
        // lookup throws, and the catch below reports it as a name error.
        View view = page1View;
        try
        {
            Calendar ts = Calendar.getInstance();
            ts.set(1980, 1, 1);

            // cents to price
            int coefficient = 1;
            // coefficient is 10^AppState.minLevel and turns a typed price into whole minor units.
            // For example, minLevel 2 gives 100.
            for (int i = 0; i < AppState.minLevel; i++)
                coefficient *= 10;

            // name
            try
            {
                // Each field has its own try, so the final message names the failing field; pil
                // adds a detail, such as the empty-name reason here.
                item.item.name = ((EditText)view.findViewById(R.id.fr1text1)).getText().toString();
                if (item.item.name.length() == 0)
                {
                    pil = getString3(R.string.doc_nameNotNull);
                    throw new Exception();
                }
            }
            catch (Exception e) { throw new Exception(getString3(R.string.name) + pil); }

            // folder mode
            try
            {
                // Only bit 0 of status is rewritten; all other bits keep their values.
                item.item.status &= ~1;
                if (((CheckBox)view.findViewById(R.id.di_isfolder)).isChecked())
                    item.item.status |= 1;
            }
            catch (Exception e) { throw new Exception(getString3(R.string.di_isfolder)); }

            // code
            try
            {
                // An empty field stores 0. Anything Long.valueOf rejects, such as letters or a
                // value out of range, raises the bar_code error.
                CharSequence codeString = ((EditText)view.findViewById(R.id.di_barcode)).getText();
                String tmp = codeString == null ? "" : codeString.toString();
                if (tmp.isEmpty())
                    item.item.code = 0;
                else
                    item.item.code = Long.valueOf(tmp);
            }
            catch (Exception e) { throw new Exception(getString3(R.string.bar_code)); }

            // quantity unit
            try
            {
                // Stored in thousandths, rounded half away from zero. For example, "1.5" becomes
                // 1500, "-0.0014" becomes -1.4 - 0.5 = -1.9, cast to -1. The same number goes into
                // both quantity and altCode.
                double value = Double.valueOf(((EditText)view.findViewById(R.id.fr1text4)).getText().toString()) * 1000;
                item.quantity = item.item.altCode = (long)(value >= 0 ? value + 0.5 : value - 0.5);
            }
            catch (Exception e) { throw new Exception(getString3(R.string.count)); }

            // price
            try
            {
                double value = Double.valueOf(((EditText)view.findViewById(R.id.fr1text5)).getText().toString());
                // Adds 0.5 and casts, truncating toward zero. For example, "12.345" with
                // coefficient 100 gives 1234.5 + 0.5 = 1235. Only a result still below 0 is
                // rejected, so "-0.001" gives 0.4, cast to 0, and passes.
                item.unitPrice = item.item.wideCode = (long)(value * coefficient + 0.5);
                if (item.item.wideCode < 0)
                {
                    pil = getString3(R.string.doc_priceNotNull);
                    throw new Exception();
                }
            }
            catch (Exception e) { throw new Exception(getString3(R.string.price) + pil); }

            // dividable unit
            try
            {
                item.item.enabled = ((CheckBox)view.findViewById(R.id.di_dividable)).isChecked();
            }
            catch (Exception e) { throw new Exception(getString3(R.string.dividable)); }

            // tax kind
            try
            {
                // Spinner position 0–7, matching how createView selected it from kind.
                item.item.kind = (byte)((Spinner)view.findViewById(R.id.di_tax)).getSelectedItemPosition();
            }
            catch (Exception e) { throw new Exception(getString3(R.string.tax)); }

            // group
            try
            {
                // Spinner position 0–15 from the department list.
                item.item.group = (byte)((Spinner)view.findViewById(R.id.di_department)).getSelectedItemPosition();
            }
            catch (Exception e) { throw new Exception(getString3(R.string.department)); }

            // tare
            try
            {
                if (tareIds == null)
                    item.item.qty = 0;
                else
                {
                    // The position maps back to an id. For example, with tareIds {5, 9}, position
                    // 2 stores 9. Position 0 or any out-of-range position stores 0, meaning no
                    // tare.
                    item.item.qty = ((Spinner)view.findViewById(R.id.di_tare)).getSelectedItemPosition();
                    if (item.item.qty <= 0 || item.item.qty > tareIds.length)
                        item.item.qty = 0;
                    else
                        item.item.qty = tareIds[item.item.qty - 1];
                }
            }
            catch (Exception e) { throw new Exception(getString3(R.string.tare)); }

            // more text data
            item.item.nameText = ((EditText)view.findViewById(R.id.di_sertcode)).getText().toString();

            // folder
            item.item.qtyExtra = folderId;
            if (item.item.name.length() > 100)
                item.item.name = item.item.name.substring(0, 99);

            // pbc part
            view = page2View;
            // Reads the prices view. If that page was never built, view is null and the step fails
            // with the to_pbc error.
            try
            {
                TableLayout table = (TableLayout)view.findViewById(R.id.table111);
                for (int i = 0; i < 8; i++)
                {
                    LinearLayout row = (LinearLayout)table.getChildAt(i);
                    // The text must parse as a BigDecimal. Quantities move three places and
                    // amounts two, and intValue drops the rest. For example, "1.2345" becomes
                    // 1234.5, kept as 1234, and "12.34" becomes 1234.
                    item.item.slotIds[i] = new BigDecimal(((TextView)row.findViewById(R.id.fragment_t1)).getText().toString().trim()).movePointRight(3).intValue();
                    item.item.slotWeights[i] = new BigDecimal(((TextView)row.findViewById(R.id.fragment_t2)).getText().toString().trim()).movePointRight(2).intValue();
                    item.item.slotValues[i] = new BigDecimal(((TextView)row.findViewById(R.id.fragment_t3)).getText().toString().trim()).movePointRight(2).intValue();
                }
            }
            catch (Exception e) { throw new Exception(getString3(R.string.to_pbc)); }

            // done
            if (saveListener != null)
                saveListener.run();
            // Closing comes after saveListener, so the screen is still open while the listener
            // runs.
            super.onBack();
        }
        catch (Exception e)
        {
            // Any step failure lands here with the field-specific text. The screen stays open for
            // correction, but item keeps the fields written before the failure.
            MessageDialog.showMessage(getString3(R.string.e_inputerror) + " " + e.getMessage());
        }
    }

    /**
     * The first onItemSelected call, which follows setting the adapter and selection, is ignored.
     * Only later selections, meaning user changes, mark the screen dirty.
     */
    final void setupSpinner(View view, int resourceId, SpinnerAdapter adapter, int selectedIx)
    {
        final Spinner s = (Spinner)view.findViewById(resourceId);
        s.setAdapter(adapter);
        s.setSelection(selectedIx);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            boolean first = true;
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (first)
                    first = false;
                else
                    dirty = true;
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });

    }

    /**
     * Wraps the string list in a platform array adapter with the standard spinner and drop-down
     * layouts, then applies the same selection and dirty handling.
     */
    final void setupListSpinner(View view, int resourceId, ArrayList<String> list, int selectedIx)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getCurrentActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupSpinner(view, resourceId, adapter, selectedIx);
    }

    // INTERNALS
    private TextWatcher dirtyWatcher = new TextWatcher()
    {
        // Any change to a watched field marks the screen dirty. Both pages attach this watcher
        // only after filling their fields.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            dirty = true;
        }

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    };

    /**
     * Always reports the back key as not handled here.
     */
    @Override boolean onBackPressed()
    {
        return false;
    }

    /**
     * Keeps the details view so a scan result can be written into its barcode field. The page
     * argument is not stored.
     */
    private class BarcodeLongClickListener implements View.OnLongClickListener
    {
        final View view;
        BarcodeLongClickListener(DetailsPage page, View view)
        {
            this.view = view;
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Hands a scan callback to AppState2.tryHandle. Its answer decides whether the long
            // press counts as consumed.
            if (AppState2.tryHandle(new BarcodeScanCallback(this))) return true;
            return false;
        }
    }

    private class BarcodeScanCallback implements AppState2.Callback
    {
        final BarcodeLongClickListener listener;
        BarcodeScanCallback(BarcodeLongClickListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onResult(Object result)
        {
            // Only String results are used. Writing the barcode field fires dirtyWatcher, so a
            // scan marks the screen dirty.
            if (result instanceof String)
                ((EditText)listener.view.findViewById(R.id.di_barcode)).setText((String)result);
        }
    }

    private class FolderClickListener implements View.OnClickListener
    {
        final DetailsPage page;
        final View view;
        FolderClickListener(DetailsPage page, View view)
        {
            this.page = page;
            this.view = view;
        }

        @Override
        public void onClick(View view)
        {
            // The picker gets a copy of goodsStore and the page's header text, and reports the
            // chosen folder through FolderPickCallback.
            GoodsList goodsCopy = goodsStore.copy();
            new GoodsInfoFragment(goodsCopy, ((TextView)page.getView().findViewById(R.id.header_txt)).getText().toString(), new FolderPickCallback(this)).show();
        }
    }

    private class FolderPickCallback extends MessageDialog.DialogCallback
    {
        final FolderClickListener listener;
        FolderPickCallback(FolderClickListener listener)
        {
            this.listener = listener;
        }

        @Override
        void onConfirm()
        {
            try
            {
                DocItemEditFragment fragment = DocItemEditFragment.this;
                // The dialog's value must be an Integer id. An id that does not resolve falls back
                // to the root, 0. If anything throws, the exception is swallowed and the earlier
                // folderId stays; dirty is set only on success.
                fragment.folderId = (Integer)value;
                GoodsList.GoodsItem folder = fragment.goodsStore.findById(fragment.folderId);
                if (folder == null) fragment.folderId = 0;
                ((TextView)listener.view.findViewById(R.id.di_infolder)).setText(fragment.folderId == 0 ? AppState.getString2(R.string.di_rootfolder) : folder.name);
                fragment.dirty = true;
            }
            catch (Exception e) { }
        }
    }

    /**
     * Passes every key event to the base class unchanged.
     */
    @Override
    boolean dispatchKey(KeyEvent event)
    {
        return super.dispatchKey(event);
    }
}

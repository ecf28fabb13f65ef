/*
 * Shows one goods item in a two-page swipeable pager: an info page with a key/value table built
 * from the item's fields and store lookups, and a page with 16 per-slot rows. The screen creates a
 * PagerHost and a GoodsPagerAdapter, gives the item to both pages, and only then sets the adapter.
 * When the pager asks for a position, the adapter builds that page's view. When the pager drops a
 * position, the adapter removes the view. Each page header has a button that switches the pager to
 * the other page, plus two buttons that open help dialogs.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

class GoodsInfoFragment2 extends Application.Screen {

    /**
     * Per instance, so each fragment keeps its own item and hands it to its own pages.
     */
    private GoodsList.GoodsItem goods;
    /**
     * A value of -1 keeps the pager on its default page; createView calls setCurrentItem only for
     * zero or above.
     */
    private int initialPage = -1;

    /**
     * The item is stored before any view exists; createView later passes it to the pages.
     */
    GoodsInfoFragment2(GoodsList.GoodsItem goods) {
        this.goods = goods;
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If building the pager throws, the error is logged and null is returned, or a pager
        // without an adapter if the failure comes after construction.
        PagerHost result = null;
        try
        {
            result = new PagerHost(Application.Screen.getCurrentActivity());
            GoodsPagerAdapter adapter = new GoodsPagerAdapter(Application.Screen.getCurrentActivity());
            ((GoodsInfoPage)adapter.pages.get(0)).goods = goods;
            ((GoodsPbcPage)adapter.pages.get(1)).goods = goods;
            // The item must be on both pages before the adapter is attached, because the pages
            // read it while building their views. The two casts rely on the adapter's fixed order:
            // info page at index 0, PBC page at index 1.
            result.setAdapter(adapter);
            if (initialPage >= 0) result.setCurrentItem(initialPage);
        } catch (Exception e){ AppState.logError(e);}
        return result;
    }

    static class GoodsPagerAdapter extends PagerHost.PagerAdapter {

        // Page list of this adapter: info page first, PBC page second
        private ArrayList<Application.Page> pages;
        /**
         * Copied onto each page in instantiateItem before that page builds its view.
         */
        Activity activity;

        GoodsPagerAdapter(Activity activity) {
            this.activity = activity;
            // Each adapter builds its own page list, so page objects are not shared across
            // fragments.
            pages = new ArrayList<>();
            pages.add(new GoodsInfoPage());
            pages.add(new GoodsPbcPage());
        }

        @Override
        final int getCount() {
            // Fixed at two to match the page list, so positions 0 and 1 are the only ones the
            // pager requests.
            return 2;
        }

        @Override
        Object instantiateItem(ViewGroup container, int position) {
            try
            {
                Application.Page page;
                // A position outside the list gets a new EmptyPage instead of failing; for
                // example, position 2 gives an info layout with no data.
                if (position<0 || position>=pages.size()) page = new EmptyPage();
                else page = pages.get(position);
                // The activity is set first so the page has it while createView runs;
                // onViewCreated follows with the new view and no saved state.
                page.activity = this.activity;
                page.view = page.createView(page.activity.getLayoutInflater(), container, null);
                page.onViewCreated(page.view, null);

                // The view is attached here, and the page object returned is the key that
                // isViewFromObject matches against this view.
                container.addView(page.view);
                return page;
            } catch (Exception e){ AppState.logError(e);}
            // Reached only after a logged exception; a null key never matches any view in
            // isViewFromObject.
            return null;
        }
        @Override
        void destroyItem(ViewGroup container, int position, Object object){
            Application.Page page = (Application.Page)object;
            container.removeView(page.view);
            // The page object stays in the list, so a later instantiateItem for the same position
            // builds a fresh view on the same object.
            page.view = null;
        }
        @Override
        boolean isViewFromObject(View view, Object object) {
            // The instanceof test also rejects null, so a failed instantiateItem never claims a
            // view.
            return (object instanceof Application.Page) && view==((Application.Page)object).view;
        }
    }


    /**
     * Placeholder page for out-of-range positions; it only inflates the info layout.
     */
    static class EmptyPage extends Application.Page
    {
        @Override
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.goodsinfo_info, container, false);
        }
    }

    static class GoodsPbcPage extends Application.Page {
        /**
         * Must be set before createView, or reading its arrays throws and the layout comes back
         * with no rows.
         */
        GoodsList.GoodsItem goods;
        @Override
        @SuppressLint("InflateParams")
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result;
            result = inflater.inflate(R.layout.goodsinfo_pbc, container, false);
            try
            {
                View view = result;
                LinearLayout v;
                TableLayout table = view.findViewById(R.id.table111);
                // Builds 16 rows labelled 1 to 16. slotIds and slotWeights need at least 16
                // entries and slotValues at least 15, since index 15 skips the third column.
                for(int i=0; i<16; i++) {
                    // Each row is inflated without a parent and then added to the table
                    // explicitly.
                    v = (LinearLayout)inflater.inflate(R.layout.goodsinfo_pbc_item, null);
                    TextView name = v.findViewById(R.id.fragment_t0);
                    name.setText(String.valueOf(i + 1));

                    ((TextView)v.findViewById(R.id.fragment_t1)).setText(FileUtils.formatQuantity(goods.slotIds[i]));
                    ((TextView)v.findViewById(R.id.fragment_t2)).setText(FileUtils.formatAmount(goods.slotWeights[i]));
                    // the last row has no third column
                    if (i!=15) ((TextView)v.findViewById(R.id.fragment_t3)).setText(FileUtils.formatAmount(goods.slotValues[i]));
                    table.addView(v);
                }

                view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Relies on the page view being a direct child of the PagerHost that the
                        // adapter added it to; a null parent leaves the page unchanged.
                        PagerHost pager = (PagerHost) getView().getParent();
                        if (pager != null) pager.setCurrentItem(0);
                    }
                });
                view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // Help is opened with only the header text, while the other header
                            // button also passes the PBC help page.
                            new HelpDialogFragment(((TextView)getView().findViewById(R.id.header_txt)).getText());
                        } catch (Exception e) {MessageDialog.showError(e);}
                    }
                });
                view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            new HelpDialogFragment(HelpDialogFragment.HelpPage.GOODS_INFO_PBC, ((TextView)getView().findViewById(R.id.header_txt)).getText());
                        } catch (Exception e) {MessageDialog.showError(e);}
                    }
                });
            } catch (Exception e){ AppState.logError(e);}
            return result;
        }
    }


    static class GoodsInfoPage extends Application.Page
    {
        GoodsList.GoodsItem goods;

        /**
         * Resolves the label from a string resource, then delegates to addRow.
         */
        private void addResourceRow(TableLayout table, int resId, String text)
        {
            addRow(table, super.getActivity().getString(resId), text);
        }
        private void addRow(TableLayout table, String key, String value)
        {
            // Inflating against the table with attach set to false gives the row the table's
            // layout params, so the row still has to be added by hand.
            TableRow v = (TableRow)super.getActivity().getLayoutInflater().inflate(R.layout.goodsinfo_info_item, table, false);
            ((TextView)v.findViewById(R.id.tv1)).setText(key);
            ((TextView)v.findViewById(R.id.tv2)).setText(value);
            table.addView(v);
        }

        @Override
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result;
            result = inflater.inflate(R.layout.goodsinfo_info, container, false);
            // Any exception here stops the remaining rows and is dropped without logging; the
            // partly filled layout is still returned.
            try
            {
                View view = result;

                ((TextView)view.findViewById(R.id.fr1text1)).setText(""+goods.name);

                TableLayout table = view.findViewById(R.id.info_table);
                addResourceRow(table, R.string.local_code, String.format("%d", goods.id));
                // A code of zero or below shows no value text.
                addResourceRow(table, R.string.bar_code, goods.code>0 ? String.format("%d", goods.code) : null);
                addResourceRow(table, R.string.price, FileUtils.formatAmount(goods.wideCode));
                addResourceRow(table, R.string.count, FileUtils.formatQuantity(goods.altCode));
                addResourceRow(table, R.string.dividable, goods.enabled ? AppState.getString2(R.string.key_yes) : AppState.getString2(R.string.key_no));
                // group is a zero-based index into AppState.pendingArgs but is shown one-based;
                // for example, group 2 gives "3 " followed by pendingArgs[2].
                addResourceRow(table, R.string.department, String.format("%d ", goods.group + 1) + AppState.pendingArgs[goods.group]);
                // kind is also shown one-based; kind 2 gives "3".
                String sert = ""+(goods.kind + 1);
                // With the flag set, the number is bracketed and a rate label follows. For
                // example, kind 2 gives "[3] 10%". noDph replaces every rate with one fixed label,
                // and unknown kinds fall back to the same text as kind 0.
                if (Flags.firstRun) {
                    sert = "[" + sert;
                    if (AppState.settings.noDph) sert += ("] " + AppState.getString2(R.string.fserver_eetNoDph));
                    else switch (goods.kind) {
                        case 0:
                            sert += "] 21%";
                            break;
                        case 1:
                            sert += "] 15%";
                            break;
                        case 2:
                            sert += "] 10%";
                            break;
                        case 3:
                            sert += "] 0%";
                            break;
                        case 4:
                            sert += ("] " + AppState.getString2(R.string.eet_print_NoVAT));
                            break;
                        case 5:
                            sert += "] travel";
                            break;
                        default:
                            sert += "] 21%";
                            break;
                    }
                }
                addResourceRow(table, R.string.tax, sert);
                // Both optional rows appear only for non-null, non-empty text.
                if (goods.nameText != null && !goods.nameText.isEmpty())
                    addResourceRow(table, R.string.sert_code, goods.nameText);
                if (goods.codeText != null && !goods.codeText.isEmpty())
                    addResourceRow(table, R.string.bar_code_ex, goods.codeText);
                // A non-zero qty is treated as the id of another item. Its name is shown if the
                // store finds it, otherwise the raw number.
                if (goods.qty != 0) {
                    GoodsList.GoodsItem tare = AppState.profileStore.findById(goods.qty);
                    addResourceRow(table, R.string.tare, (tare == null) ? String.format("%d", goods.qty) : tare.name);
                }
                // Only bit 0 of status is tested, giving a yes or no row.
                addResourceRow(table, R.string.di_isfolder, (goods.status & 0x01) != 0 ? AppState.getString2(R.string.key_yes) : AppState.getString2(R.string.key_no));
                String info;
                // Zero means no parent, shown as the root-folder text; otherwise the lookup works
                // like the tare row above.
                if (goods.qtyExtra == 0)
                    info = AppState.getString2(R.string.di_rootfolder);
                else {
                    GoodsList.GoodsItem ginfo = AppState.profileStore.findById(goods.qtyExtra);
                    if (ginfo == null) info = String.format("%d", goods.qtyExtra);
                    else info = ginfo.name;
                }
                addResourceRow(table, R.string.di_infolder, info);

                view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PagerHost pager = (PagerHost) getView().getParent();
                        // Mirrors the PBC page's button, switching to page 1 instead of page 0.
                        if (pager != null) pager.setCurrentItem(1);
                    }
                });
                view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            new HelpDialogFragment(((TextView) getView().findViewById(R.id.header_txt)).getText());
                        } catch (Exception e) {
                            MessageDialog.showError(e);
                        }
                    }
                });
                view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            new HelpDialogFragment(HelpDialogFragment.HelpPage.GOODS_INFO, ((TextView) getView().findViewById(R.id.header_txt)).getText());
                        } catch (Exception e) {
                            MessageDialog.showError(e);
                        }
                    }
                });
            } catch (Exception e){}
            return result;
        }
    }
}

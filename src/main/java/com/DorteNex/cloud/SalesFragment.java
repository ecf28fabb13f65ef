/*
 * Shows a list of per-goods sales totals taken from a GoodsList and lets the user narrow, sort and
 * drill into it. Three mode buttons each swap themselves for one filter field. Text typed there
 * goes through FilterWatcher into salesStore.applyFilter. Each accepted change, mode switch or
 * sort installs a fresh SalesAdapter, because an adapter reads the store only when it is built. A
 * tap asks the TransactionLog for the check groups of the tapped item and opens them, and a long
 * press opens the item's goods card. F3 and Tab drive the same mode logic from a hardware
 * keyboard.
 */
package com.DorteNex.cloud;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

final class SalesFragment extends Application.Screen {
    /**
     * Source of the check groups used when a list row is tapped.
     */
    private TransactionLog repository;
    /**
     * -1 before any choice, 0 after an empty filter is closed, 1 to 3 for the filter field on
     * show; -1 and 0 both show all three buttons.
     */
    private int selectedMode = -1;
    /**
     * Set by hardware-key handling so updateFilterFields moves focus without raising the soft
     * keyboard; updateFilterFields clears it again at its end.
     */
    private boolean suppressKeyboard = false;
    /**
     * Text length of the active filter as last seen by FilterWatcher; zeroed on every mode change
     * and read by the editor actions to decide whether to close the field.
     */
    private int filterLength = 0;
    /**
     * Filtered and sorted in place; each SalesAdapter takes its rows from it when built.
     */
    private GoodsList salesStore;
    /**
     * Built on the first row tap and reused by later taps.
     */
    private TransactionLog.Group[] cachedItems = null;

    SalesFragment(TransactionLog log, GoodsList saleState) {
        salesStore = saleState;
        repository = log;
    }

    @Override
    boolean onBackPressed() {
        return false;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.prot_sales, container, false);
    }

    /**
     * F3 acts as a press of the mode 2 button, Tab moves to the next filter field and Shift+Tab to
     * the previous one. Both keys are consumed and raise suppressKeyboard first, so keyboard users
     * get focus without the on-screen keyboard; all other keys go to the base class.
     */
    @Override
    boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_F3 || code == KeyEvent.KEYCODE_TAB) {
            suppressKeyboard = true;
            if (code == KeyEvent.KEYCODE_F3)
                onModeButtonClick(getCurrentActivity().findViewById(R.id.button2));
            if (code == KeyEvent.KEYCODE_TAB)
                selectFilterField(event.isShiftPressed());
            return true;
        }
        return super.onKeyDown(code, event);
    }

    /**
     * Failures while wiring listeners are logged, and the base onViewCreated still runs
     * afterwards.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The popup is anchored on the logo and every chosen item is routed to
                        // onSortMenuItem.
                        PopupMenu menu = new PopupMenu(getCurrentActivity(), getView2().findViewById(R.id.header_logo));
                        menu.inflate(R.menu.prot_sales);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return onSortMenuItem(item);
                            }
                        });
                        menu.show();
                    } catch (Exception e) {
                        MessageDialog.showError(e);
                    }
                }
            });
            view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        new HelpDialogFragment(HelpDialogFragment.HelpPage.PROTOCOL_SALES, ((TextView) getView2().findViewById(R.id.header_txt)).getText());
                    } catch (Exception e) {
                        MessageDialog.showError(e);
                    }
                }
            });
            // The list and mode buttons are found through the activity, not through the view
            // passed in.
            ListView listView = ((ListView) getCurrentActivity().findViewById(R.id.list));
            listView.setAdapter(new SalesAdapter());
            listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The row id equals its position (see SalesAdapter.getItemId), so casting
                        // it back to int picks the pressed row.
                        GoodsList.GoodsItem src = (GoodsList.GoodsItem) parent.getItemAtPosition((int) id);
                        if (src == null)
                            return true;
                        GoodsList.GoodsItem item = AppState.profileStore.findByCode(src.id);
                        if (item == null) {
                            item = new GoodsList.GoodsItem();
                            item.id = src.id;
                            item.code = src.code;
                            item.name = AppState.getString2(R.string.s_artnotinlist);
                        }
                        new GoodsInfoFragment2(item).show();
                    } catch (Exception ex) {
                        AppState.logError(ex);
                    }
                    return true;
                }
            });
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The groups are built only once; later taps filter the same cached array.
                        if (cachedItems == null)
                            cachedItems = repository.buildGroups();

                        if (cachedItems != null && cachedItems.length > 0) {
                            GoodsList.GoodsItem item = (GoodsList.GoodsItem) parent.getItemAtPosition((int) id);
                            if (item != null) {
                                // Narrows the cached groups to those holding item.id; a null
                                // result falls through to the no-checks message.
                                TransactionLog.Group[] filteredGroup = repository.filterGroups(cachedItems, item.id);
                                if (filteredGroup != null) {
                                    new ProtChecksFragment(repository, filteredGroup, R.string.btn_sales, item).show();
                                    return;
                                }
                            }

                        }
                        // Reached when there are no groups, the row is empty or no group matches
                        // the item.
                        MessageDialog.showMessage(AppState.getString2(R.string.e_nochecks));
                    } catch (Exception ex) {
                        AppState.logError(ex);
                    }
                }
            });
            getCurrentActivity().findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onModeButtonClick(v);
                }
            });
            getCurrentActivity().findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onModeButtonClick(v);
                }
            });
            getCurrentActivity().findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onModeButtonClick(v);
                }
            });
        } catch (Exception ex) {
            AppState.logError(ex);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets selectedMode from the button id (button1 → 1, button2 → 2, button3 → 3), clears
     * filterLength and rebuilds the filter fields. Any other id leaves the mode as it is. The list
     * gets a new adapter in every case, so it shows the store's current state.
     */
    public final void onModeButtonClick(View v) {
        ListView listView = (ListView) getCurrentActivity().findViewById(R.id.list);
        switch (v.getId()) {
            case R.id.button1:
                selectedMode = 1;
                filterLength = 0;
                updateFilterFields();
                break;
            case R.id.button2:
                filterLength = 0;
                selectedMode = 2;
                updateFilterFields();
                break;
            case R.id.button3:
                filterLength = 0;
                selectedMode = 3;
                updateFilterFields();
                break;
        }

        listView.setAdapter(new SalesAdapter());
    }

    /**
     * Tab order runs 1 → 3 → 2 → 1 and Shift+Tab runs 1 → 2 → 3 → 1. Modes -1 and 0 fall to the
     * default case, so Tab from the start opens field 2 and Shift+Tab opens field 3. The step is
     * applied as if the button were pressed.
     */
    void selectFilterField(boolean requestPrev) {
        View v;
        if (!requestPrev)
            switch (selectedMode) {
                case 1:
                    v = getCurrentActivity().findViewById(R.id.button3);
                    break;
                case 2:
                    v = getCurrentActivity().findViewById(R.id.button1);
                    break;
                default:
                    v = getCurrentActivity().findViewById(R.id.button2);
                    break;
            }
        else
            switch (selectedMode) {
                case 1:
                    v = getCurrentActivity().findViewById(R.id.button2);
                    break;
                case 3:
                    v = getCurrentActivity().findViewById(R.id.button1);
                    break;
                default:
                    v = getCurrentActivity().findViewById(R.id.button3);
                    break;
            }
        onModeButtonClick(v);
    }

    /**
     * Applies one field's text as a filter; filterIndex is what applyFilter receives, and the
     * fields map to it as filter1 → 1, filter2 → 0, filter3 → 2.
     */
    private final class FilterWatcher implements TextWatcher {
        int filterIndex;

        FilterWatcher(int index) {
            filterIndex = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stored before filtering so the editor action sees the current length even when the
            // text is then trimmed.
            filterLength = s.length();
            if (!salesStore.applyFilter(s.toString(), filterIndex, false, 0, 0, false) && filterLength > 0) {
                // the filter rejected the input: drop the last typed character
                AppState2.clearView();
                // Deleting the last character re-enters afterTextChanged with the shorter text,
                // which is filtered again. For example, a rejected "ab" becomes "a" and is tried
                // once more. Empty text is never trimmed.
                s.delete(filterLength - 1, filterLength);
            } else {
                // On success the list is rebuilt so the new filter result shows.
                ListView listView = (ListView) getView2().findViewById(R.id.list);
                listView.setAdapter(new SalesAdapter());
            }
        }
    }

    /**
     * Resets the header to three visible buttons and three hidden, empty fields. Then, for modes 1
     * to 3, it hides the chosen button and shows its field in the same place. The setText("")
     * calls notify watchers already on those fields, which refilter with empty text.
     */
    private final void updateFilterFields() {
        getCurrentActivity().findViewById(R.id.button1).setVisibility(View.VISIBLE);
        getCurrentActivity().findViewById(R.id.button2).setVisibility(View.VISIBLE);
        getCurrentActivity().findViewById(R.id.button3).setVisibility(View.VISIBLE);
        getCurrentActivity().findViewById(R.id.filter1).setVisibility(View.GONE);
        getCurrentActivity().findViewById(R.id.filter2).setVisibility(View.GONE);
        getCurrentActivity().findViewById(R.id.filter3).setVisibility(View.GONE);

        ((EditText) getCurrentActivity().findViewById(R.id.filter1)).setText("");
        ((EditText) getCurrentActivity().findViewById(R.id.filter2)).setText("");
        ((EditText) getCurrentActivity().findViewById(R.id.filter3)).setText("");

        // Modes -1 and 0 keep the reset state with no field shown.
        switch (selectedMode) {
            case -1:
            case 0:
                break;
            case 1: {
                getCurrentActivity().findViewById(R.id.button1).setVisibility(View.GONE);
                final EditText filter1 = (EditText) getCurrentActivity().findViewById(R.id.filter1);
                filter1.setVisibility(View.VISIBLE);
                filter1.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                // The soft keyboard opens only when the mode change did not come from F3 or Tab.
                if (!suppressKeyboard)
                    imm.showSoftInput(filter1, InputMethodManager.SHOW_IMPLICIT);
                filter1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // A null event means an IME action button. The keyboard is hidden either
                        // way, and an empty field also closes, returning to mode 0, while a
                        // non-empty one stays open with its filter kept.
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            imm.hideSoftInputFromWindow(filter1.getWindowToken(), 0);
                            if (filterLength == 0) {
                                selectedMode = 0;
                                updateFilterFields();
                            }
                        }
                        return true;
                    }
                });
                filter1.addTextChangedListener(new FilterWatcher(1));
                break;
            }
            case 2: {
                getCurrentActivity().findViewById(R.id.button2).setVisibility(View.GONE);
                final EditText filter2 = (EditText) getCurrentActivity().findViewById(R.id.filter2);
                filter2.setVisibility(View.VISIBLE);
                filter2.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!suppressKeyboard)
                    imm.showSoftInput(filter2, InputMethodManager.SHOW_IMPLICIT);
                filter2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            imm.hideSoftInputFromWindow(filter2.getWindowToken(), 0);

                            if (filterLength == 0) {
                                selectedMode = 0;
                                updateFilterFields();
                            }
                        }
                        return true;
                    }
                });
                filter2.addTextChangedListener(new FilterWatcher(0));
                break;
            }
            case 3: {
                getCurrentActivity().findViewById(R.id.button3).setVisibility(View.GONE);
                final EditText filter3 = (EditText) getCurrentActivity().findViewById(R.id.filter3);
                filter3.setVisibility(View.VISIBLE);
                filter3.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (!suppressKeyboard)
                    imm.showSoftInput(filter3, InputMethodManager.SHOW_IMPLICIT);
                filter3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                            imm.hideSoftInputFromWindow(filter3.getWindowToken(), 0);

                            if (filterLength == 0) {
                                selectedMode = 0;
                                updateFilterFields();
                            }
                        }
                        return true;
                    }
                });
                filter3.addTextChangedListener(new FilterWatcher(2));
            }
            break;
        }
        // Cleared so the next touch-driven mode change raises the keyboard again.
        suppressKeyboard = false;
    }

    /**
     * Each sort entry passes its own code to sortRecords and then installs a fresh adapter so the
     * new order shows. The help entry only builds a help dialog from the header text. Unknown ids
     * leave the list unchanged, failures are dropped, and false is returned in all cases.
     */
    private final boolean onSortMenuItem(MenuItem item) {
        try {
            ListView listView = (ListView) getCurrentActivity().findViewById(R.id.list);
            SalesAdapter adapter;
            switch (item.getItemId()) {
                case R.id.menu_help:
                    new HelpDialogFragment(((TextView) getView2().findViewById(R.id.header_txt)).getText());
                    return false;
                case R.id.sortu_Name: {
                    salesStore.sortRecords(3);
                    adapter = new SalesAdapter();
                    break;
                }
                case R.id.sortd_Name: {
                    salesStore.sortRecords(2);
                    adapter = new SalesAdapter();
                    break;
                }
                case R.id.sortu_LC: {
                    salesStore.sortRecords(1);
                    adapter = new SalesAdapter();
                    break;
                }
                case R.id.sortd_LC: {
                    salesStore.sortRecords(0);
                    adapter = new SalesAdapter();
                    break;
                }
                case R.id.sortu_BC: {
                    salesStore.sortRecords(5);
                    adapter = new SalesAdapter();
                    break;
                }
                case R.id.sortd_BC: {
                    salesStore.sortRecords(4);
                    adapter = new SalesAdapter();
                    break;
                }
                default: {
                    return false;
                }
            }

            listView.setAdapter(adapter);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Wraps a snapshot adapter that salesStore.createAdapter builds at construction time, which is
     * why each change to the store is followed by a new SalesAdapter.
     */
    private class SalesAdapter extends BaseAdapter {
    GoodsList.ItemAdapter items;

        SalesAdapter() {
            items = salesStore.createAdapter();
        }

        @Override
        public int getCount() {
            return items.getCount();
        }

        @Override
        public Object getItem(int position) {
            return items.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which the click listeners cast back to int.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getCurrentActivity().getLayoutInflater().inflate(R.layout.prot_sales_item, parent, false);
            GoodsList.GoodsItem item = (GoodsList.GoodsItem) getItem(position);
            // A barcode is shown only when the code is positive; otherwise the field is cleared
            // with null text.
            long product_code = item.code;
            ((TextView) convertView.findViewById(R.id.pdvBarCode)).setText(product_code > 0 ? String.valueOf(item.code) : null);
            ((TextView) convertView.findViewById(R.id.pdvName)).setText(String.valueOf(item.name));
            ((TextView) convertView.findViewById(R.id.pdvLocalCode)).setText(String.valueOf(item.id));
            ((TextView) convertView.findViewById(R.id.pdvPrice)).setText(FileUtils.formatAmount(-item.wideCode));
            ((TextView) convertView.findViewById(R.id.pdvCountPlus)).setText(FileUtils.formatQuantity(item.qty));
            ((TextView) convertView.findViewById(R.id.pdvCountMinus)).setText(FileUtils.formatQuantity(item.altCode));
            ((TextView) convertView.findViewById(R.id.pdvCount)).setText(FileUtils.formatQuantity(item.qty - item.altCode));
            return convertView;
        }
    }
    
}

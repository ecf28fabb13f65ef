/*
 * A goods list screen that shows the records of a GoodsList in a ListView and lets the user narrow
 * them by typed text in one of five columns, by a numbered group, or by opening folder records.
 * Every filter or sort change goes through dataModel and is followed by a fresh GoodsAdapter,
 * because each adapter takes its rows from dataModel.createAdapter() when it is built. Opening a
 * folder pushes the current parentId onto history, and onBack pops it. A chosen item id is kept in
 * selectedId and handed out in onStop2, either to the pick callback or to AppState.screen.
 */
package com.DorteNex.cloud;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.util.ArrayList;

final class GoodsInfoFragment extends Application.Screen {
  /**
   * Holds the records and the current filter and sort; a GoodsAdapter built before applyFilter or
   * sortRecords still shows the old rows, so each change here is followed by setAdapter(new
   * GoodsAdapter()).
   */
  private GoodsList dataModel;

  /**
   * Text shown in header_txt_go; the pick-mode constructor puts its title here.
   */
  private String searchText;

  /**
   * Together with AppState.stopped, decides whether a long press opens the editor or the read-only
   * dialog, and whether the popup menu gets its extra items.
   */
  private boolean allowEdit;

  private int filterMode = -1; // -1 or 0: no filter field shown; 1...5: the shown filter field

  /**
   * Set by onKeyDown so that the field opened by F3 or Tab does not pop up the soft keyboard;
   * refreshFilterViews clears it at its end, so it affects one refresh only.
   */
  private boolean suppressSoftInput = false;

  /**
   * Zero means nothing has been chosen; onStop2 reports only a non-zero id.
   */
  private int selectedId = 0;

  /**
   * Passed negated to every applyFilter call; it also lets group 16 into the group dialog and
   * hides the show-all menu item, and no code in this class sets it back to false.
   */
  private boolean showAll = false;

  private int groupFilter = 0; // 0, if 'all', or 1...16

  private boolean pickMode = false;

  /**
   * Id of the folder whose content is listed; applyFilter receives it on every call.
   */
  private int parentId = 0;

  /**
   * Set only by the pick-mode constructor; when null, onStop2 sends the selection to
   * AppState.screen instead.
   */
  private MessageDialog.DialogCallback pickCallback = null;

  /**
   * Stack of parent ids: opening a folder pushes the old parentId, onBack pops the last one.
   */
  private ArrayList<Integer> history = new ArrayList<Integer>();

  /**
   * Pick-mode constructor: pickMode is set before applyFilter so the first filter already runs
   * with it true; parentId stays 0 and editing is off.
   */
  GoodsInfoFragment(GoodsList dataModel, String title, MessageDialog.DialogCallback callback) {
    this.dataModel = dataModel;
    this.pickMode = true;
    this.dataModel.applyFilter(null, 0, !showAll, groupFilter, parentId, true);
    pickCallback = callback;
    searchText = title;
    allowEdit = false;
  }

  /**
   * Browsing constructor: pickMode keeps its default false, and showAll and groupFilter are still
   * at their defaults when the first filter is applied.
   */
  GoodsInfoFragment(GoodsList dataModel, String searchText, boolean allowEdit, int parentId) {
    this.dataModel = dataModel;
    this.parentId = parentId;
    dataModel.applyFilter(null, 0, !showAll, groupFilter, parentId, pickMode);
    this.searchText = searchText;
    this.allowEdit = allowEdit;
  }

  /**
   * Builds two parallel lists, ids and names, where ids maps a list position back to a group
   * number. Example: groupFilter 3 with flags true at indexes 0 and 2 gives ids [0, 1, 3] and
   * three names; picking position 2 sets groupFilter to 3.
   */
  private final void showGroupFilterDialog() {
    final ArrayList<Integer> ids = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    // The "all" entry, id 0, is offered only while a group filter is active.
    if (groupFilter != 0) {
      ids.add(0);
      names.add(AppState.getString2(R.string.menu_group_all));
    }
    boolean[] flags = AppState.profileStore.flagsByType();
    for (int i = 0; i < 16; i++)
      if(flags[i] && (i != 15 || showAll)) {
        ids.add(i + 1);
        names.add(String.format("%d ", i + 1) + AppState.pendingArgs[i]);
      }
    // With no entries to offer, no dialog is shown.
    if (names.size() == 0)
      return;
    final String[] args = new String[names.size()];
      for (int i = 0; i < names.size(); i++)
        args[i] = names.get(i);
    MessageDialog.showListDialog(AppState.getString2(R.string.menu_group_filter), args,
        new MessageDialog.DialogCallback() {
          @Override
          void onAlternate() {
            try {
              // The dialog delivers the chosen position as a boxed Long; it is unboxed, narrowed
              // to int and used as an index into ids.
              groupFilter = ids.get((int) (long) (Long) value);
              dataModel.applyFilter(null, 0, !showAll, groupFilter, parentId, pickMode);
              // Setting filterMode to -1 closes any open text filter and clears its field, since
              // the group change reapplied the filter without text.
              filterMode = -1;
              refreshFilterViews();
              GoodsAdapter adapter = new GoodsAdapter();
              ListView listView = (ListView)getView2().findViewById(R.id.list);
              listView.setAdapter(adapter);
            } catch (Exception e) {
              AppState.logError(e);
            }
          }
        });
  }

  /**
   * The new item's qtyExtra is set to parentId so it is created inside the open folder; once
   * createItem runs the callback, the list is reloaded and scrolled to the new id.
   */
  private final void addArticle() {
    final GoodsList.GoodsItem item = new GoodsList.GoodsItem();
    item.qtyExtra = parentId;
    DocEditor.createItem(item, new Runnable() {
      @Override
      public void run() {
        reloadAndSelect(item.id);
      }
    });
  }

  private final void handleItemLongPress(final GoodsList.GoodsItem item) {
    // In pick mode a long press chooses the item at once, as a plain click does.
    if (pickMode) {
      selectedId = item.id;
      removeFromStack();
      return;
    }
    // The read-only dialog is used when editing is not allowed or AppState.stopped is set;
    // otherwise the editor opens and its callback reloads and selects the item.
    if (!allowEdit || AppState.stopped)
      new GoodsInfoFragment2(item).show();
    else {
      DocEditor.queueSaveEntry(item, new Runnable() {
        @Override
        public void run() {
          reloadAndSelect(item.id);
        }
      });
    }
  }

  /**
   * The button1, button2 and button3 ids are reused here as menu ids for add, show all and group
   * filter, not for the filter fields. Each sort pair uses neighbouring codes, odd for the sortu
   * items and even for the sortd items. The method returns false on every path, handled or not.
   */
  private final boolean onMenuAction(MenuItem item) {
    try {
      final ListView listView = (ListView)getView2().findViewById(R.id.list);

      // Every menu click is logged as a warning with its item id.
      AppState.onWarning("" + item.getItemId());
      switch (item.getItemId()) {
        case R.id.button1:
          addArticle();
          break;
        case R.id.button2:
          showAllItems();
          break;
        case R.id.button3:
          showGroupFilterDialog();
          break;
        case R.id.menu_help:
          new HelpDialogFragment(((TextView)getView2().findViewById(R.id.header_txt)).getText());
          break;
        case R.id.sortu_LC:
          dataModel.sortRecords(1);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortd_LC:
          dataModel.sortRecords(0);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortu_Name:
          dataModel.sortRecords(3);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortd_Name:
          dataModel.sortRecords(2);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortu_BC:
          dataModel.sortRecords(5);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortd_BC:
          dataModel.sortRecords(4);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortu_Count:
          dataModel.sortRecords(7);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortd_Count:
          dataModel.sortRecords(6);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortu_Price:
          dataModel.sortRecords(9);
          listView.setAdapter(new GoodsAdapter());
          break;
        case R.id.sortd_Price:
          dataModel.sortRecords(8);
          listView.setAdapter(new GoodsAdapter());
          break;
        default:
          return false;
      }
    } catch (Exception e) {
      AppState.logError(e);
    }
    return false;
  }

  /**
   * Shows all records: group filtering is cleared as well, and any text filter is closed.
   */
  private final void showAllItems() {
    showAll = true;
    groupFilter = 0;
    dataModel.applyFilter(null, 0, !showAll, groupFilter, parentId, pickMode);
    filterMode = -1;
    refreshFilterViews();
    GoodsAdapter adapter = new GoodsAdapter();
    ListView listView = (ListView)getView2().findViewById(R.id.list);
    listView.setAdapter(adapter);
  }

  /**
   * Reapplies the filter with no text, rebuilds the list and scrolls to the record with this id.
   * If the filtered rows do not contain it, indexOfRecord gives a negative index and no selection
   * is made.
   */
  private final void reloadAndSelect(int id) {
    dataModel.applyFilter(null, 0, !showAll, groupFilter, parentId, pickMode);
    filterMode = -1;
    refreshFilterViews();
    final ListView listView = (ListView)getView2().findViewById(R.id.list);
    GoodsAdapter adapter = new GoodsAdapter();
    listView.setAdapter(adapter);
    int index = adapter.items.indexOfRecord(id);
    if (index < 0)
      return;
    listView.setSelection(index);
  }

  /**
   * First resets all five filter rows to the same state: button visible, field hidden and empty.
   * Then, for filterMode 1 to 5, it swaps that one button for its field, focuses the field, shows
   * the keyboard unless suppressed, and attaches the listeners. Modes -1 and 0 leave every button
   * showing.
   */
  private final void refreshFilterViews() {
    View view = getView2();
    view.findViewById(R.id.button1).setVisibility(View.VISIBLE);
    view.findViewById(R.id.button2).setVisibility(View.VISIBLE);
    view.findViewById(R.id.button3).setVisibility(View.VISIBLE);
    view.findViewById(R.id.button4).setVisibility(View.VISIBLE);
    view.findViewById(R.id.button5).setVisibility(View.VISIBLE);
    view.findViewById(R.id.filter1).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.filter2).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.filter3).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.filter4).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.filter5).setVisibility(View.INVISIBLE);
    ((EditText)view.findViewById(R.id.filter1)).setText("");
    ((EditText)view.findViewById(R.id.filter2)).setText("");
    ((EditText)view.findViewById(R.id.filter3)).setText("");
    ((EditText)view.findViewById(R.id.filter4)).setText("");
    ((EditText)view.findViewById(R.id.filter5)).setText("");
    switch (filterMode) {
      case 1: {
        view.findViewById(R.id.button1).setVisibility(View.INVISIBLE);
        final EditText editText = (view.findViewById(R.id.filter1));
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) Application.Screen.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (!suppressSoftInput)
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // IME actions come with a null event, and hardware keys are handled only on key down.
            // The keyboard is hidden in both cases, and an empty field is closed by switching to
            // mode 0, while a field that holds text stays open.
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
              imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
              if (filterLength == 0) {
                filterMode = 0;
                refreshFilterViews();
              }
            }
            return true;
          }
        });
        // Filter fields map to columns as follows: field 1 to column 1, field 2 to column 0, field
        // 3 to column 2, field 4 to column 3, field 5 to column 4.
        editText.addTextChangedListener(new FilterTextWatcher(1));
        break;
      }
      case 2: {
        view.findViewById(R.id.button2).setVisibility(View.INVISIBLE);
        final EditText editText = (view.findViewById(R.id.filter2));
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) Application.Screen.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (!suppressSoftInput)
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
              imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
              if (filterLength == 0) {
                filterMode = 0;
                refreshFilterViews();
              }
            }
            return true;
          }
        });
        editText.addTextChangedListener(new FilterTextWatcher(0));
        break;
      }
      case 3: {
        view.findViewById(R.id.button3).setVisibility(View.INVISIBLE);
        final EditText editText = (view.findViewById(R.id.filter3));
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) Application.Screen.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (!suppressSoftInput)
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
              imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
              if (filterLength == 0) {
                filterMode = 0;
                refreshFilterViews();
              }
            }
            return true;
          }
        });
        editText.addTextChangedListener(new FilterTextWatcher(2));
        break;
      }
      case 4: {
        view.findViewById(R.id.button4).setVisibility(View.INVISIBLE);
        final EditText editText = (view.findViewById(R.id.filter4));
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) Application.Screen.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (!suppressSoftInput)
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
              imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
              if (filterLength == 0) {
                filterMode = 0;
                refreshFilterViews();
              }
            }
            return true;
          }
        });
        editText.addTextChangedListener(new FilterTextWatcher(3));
        break;
      }
      case 5: {
        view.findViewById(R.id.button5).setVisibility(View.INVISIBLE);
        final EditText editText = (view.findViewById(R.id.filter5));
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) Application.Screen.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (!suppressSoftInput)
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
              imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
              if (filterLength == 0) {
                filterMode = 0;
                refreshFilterViews();
              }
            }
            return true;
          }
        });
        editText.addTextChangedListener(new FilterTextWatcher(4));
        break;
      }
      case -1:
        break;
    }
    // Cleared here so that a later button tap shows the keyboard again.
    suppressSoftInput = false;
  }

  /**
   * Reapplies the filter on every edit of one field, using the data column it was created with.
   */
  private final class FilterTextWatcher implements TextWatcher {
    int column;

    FilterTextWatcher(int column) {
      this.column = column;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Stored in the outer field so that the editor action listeners can tell whether the field
      // is empty.
      filterLength = editable.length();
      // a text that matches nothing loses its last character
      if (!dataModel.applyFilter(editable.toString(), column, !showAll, groupFilter, parentId, pickMode) &&
          filterLength > 0) {
        AppState2.clearView();
        // Removing the last character fires afterTextChanged again with the shorter text, so a
        // typed "abx" that matches nothing is retried as "ab", and so on until something matches
        // or the field is empty; the adapter is set in that nested call.
        editable.delete(filterLength - 1, filterLength);
        return;
      }
      final ListView listView = (ListView)getView2().findViewById(R.id.list);
      listView.setAdapter(new GoodsAdapter());
    }
  }

  ;

  /**
   * Reset to 0 by every filter button press before the field is shown.
   */
  private int filterLength = 0;

  /**
   * Back first climbs out of opened folders, one level per press, closing any text filter; only
   * with an empty history does it leave the screen.
   */
  @Override
  void onBack() {
    if (history.size() > 0) {
      filterMode = -1;
      refreshFilterViews();
      parentId = history.remove(history.size() - 1);
      dataModel.applyFilter(null, 0, !showAll, groupFilter, parentId, pickMode);
      final ListView listView = (ListView)getView2().findViewById(R.id.list);
      listView.setAdapter(new GoodsAdapter());
    } else
      super.onBack();
  }

  @Override
  boolean onBackPressed() {
    return false;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle state) {
    return inflater.inflate(R.layout.goodsinfo, container, false);
  }

  @Override
  boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_F3 || keyCode == KeyEvent.KEYCODE_TAB) {
      suppressSoftInput = true;
      if (keyCode == KeyEvent.KEYCODE_F3)
        onFilterButtonClick(getView2().findViewById(R.id.button1));
      if (keyCode == KeyEvent.KEYCODE_TAB)
        moveFocus(event.isShiftPressed());
      return true;
    } else
      return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void onStop2() {
    if (selectedId != 0) {
      if (pickCallback != null) {
        pickCallback.value = selectedId;
        pickCallback.onConfirm();
      } else
        AppState.screen.onKeyUp(selectedId);
    }
    super.onStop2();
  }

  @Override
  public final void onViewCreated(final View view, Bundle state) {
    try {
      final ListView listView = (ListView)view.findViewById(R.id.list);
      listView.setAdapter(new GoodsAdapter());
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
          try {
            // The id argument l is used as the row position, which works because
            // GoodsAdapter.getItemId returns the position itself.
            handleItemLongPress((GoodsList.GoodsItem)adapterView.getItemAtPosition((int) l));
          } catch (Exception e) {
            AppState.logError(e);
          }
          return true;
        }
      });

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
          try {
            final GoodsList.GoodsItem thisItem = (GoodsList.GoodsItem)adapterView.getItemAtPosition((int) l);
            // bit 1: a folder, open its content
            if ((thisItem.status & 1) != 0) {
              filterMode = -1;
              refreshFilterViews();
              dataModel.applyFilter(null, 0, !showAll, groupFilter, thisItem.id, pickMode);
              history.add(parentId);
              parentId = thisItem.id;
              final ListView listView = (ListView) getView2().findViewById(R.id.list);
              listView.setAdapter(new GoodsAdapter());
              return;
            }
            // A plain record is chosen by a normal click in both modes, and the screen is removed.
            selectedId = thisItem.id;
            removeFromStack();
          } catch (Exception e) {
            AppState.logError(e);
          }
          return;
        }
      });

      final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onFilterButtonClick(view);
        }
      };

      view.findViewById(R.id.button1).setOnClickListener(onClickListener);
      view.findViewById(R.id.button2).setOnClickListener(onClickListener);
      view.findViewById(R.id.button3).setOnClickListener(onClickListener);
      view.findViewById(R.id.button4).setOnClickListener(onClickListener);
      view.findViewById(R.id.button5).setOnClickListener(onClickListener);
      view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            final PopupMenu menu = new PopupMenu(Application.Screen.getCurrentActivity(), getView2().findViewById(R.id.header_logo));
            menu.inflate(R.menu.goods_menu);
            // Help is removed and then added again so that it ends up after the extra items. Group
            // filter and show all are offered only when profileStore has entries, and show all
            // only while it is still off.
            if(allowEdit && !AppState.stopped) {
              Menu menu2 = menu.getMenu();
              menu2.removeItem(R.id.menu_help);
              if (AppState.profileStore.size() > 0)
                menu2.add(0, R.id.button3, 0, R.string.menu_group_filter);
              menu2.add(0, R.id.button1, 0, R.string.menu_addArt);
              if (AppState.profileStore.size() > 0 && !showAll)
                menu2.add(0, R.id.button2, 0, R.string.menu_showAll);
              menu2.add(0, R.id.menu_help, 0, R.string.menu_help);
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(final MenuItem item) {
                return onMenuAction(item);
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
            new HelpDialogFragment(HelpDialogFragment.HelpPage.GOODS_SELECT,
                ((TextView)getView2().findViewById(R.id.header_txt)).getText());
          } catch (Exception e) {
            MessageDialog.showError(e);
          }
        }
      });
      ((TextView) view.findViewById(R.id.header_txt_go)).setText(searchText);
      view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Leaves the screen without setting a selection; onStop2 still reports any id chosen
          // earlier.
          removeFromStack();
        }
      });

      view.requestFocus();
    } catch (Exception e) {
      AppState.logError(e);
    }
    super.onViewCreated(view, state);
  }

  /**
   * Opens the field that matches the tapped button and resets filterLength. The list is rebuilt
   * for any id, including ids that match no case.
   */
  public final void onFilterButtonClick(final View view) {
    final ListView listView = (ListView)getView2().findViewById(R.id.list);
    switch (view.getId()) {
      case R.id.button1:
        filterMode = 1;
        filterLength = 0;
        refreshFilterViews();
        break;
      case R.id.button2:
        filterMode = 2;
        filterLength = 0;
        refreshFilterViews();
        break;
      case R.id.button3:
        filterMode = 3;
        filterLength = 0;
        refreshFilterViews();
        break;
      case R.id.button4:
        filterMode = 4;
        filterLength = 0;
        refreshFilterViews();
        break;
      case R.id.button5:
        filterMode = 5;
        filterLength = 0;
        refreshFilterViews();
        break;
    }
    listView.setAdapter(new GoodsAdapter());
  }

  /**
   * Tab order forward is field 1 to 5 to 3 to 2 to 4, and stops at 4. Shift+Tab goes 4 to 2 to 3
   * to 5 to 1, and stops at 1. With no field open, nothing moves.
   */
  void moveFocus(boolean reverse) {
    View view;
    if (!reverse)
      switch (filterMode) {
        case 1:
          view = getView2().findViewById(R.id.button5);
          break;
        case 2:
          view = getView2().findViewById(R.id.button4);
          break;
        case 3:
          view = getView2().findViewById(R.id.button2);
          break;
        case 5:
          view = getView2().findViewById(R.id.button3);
          break;
        default:
          return;
      }
    else
      switch (filterMode) {
        case 2:
          view = getView2().findViewById(R.id.button3);
          break;
        case 3:
          view = getView2().findViewById(R.id.button5);
          break;
        case 4:
          view = getView2().findViewById(R.id.button2);
          break;
        case 5:
          view = getView2().findViewById(R.id.button1);
          break;
        default:
          return;
      }
    onFilterButtonClick(view);
  }

  /**
   * Wraps one snapshot of the filtered records; the row id is the row position.
   */
  private class GoodsAdapter extends BaseAdapter {
    GoodsList.ItemAdapter items;

    GoodsAdapter() {
      items = dataModel.createAdapter();
    }

    @Override
    public int getCount() {
      return items.getCount();
    }

    @Override
    public Object getItem(int i) {
      return items.getItem(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      final View view;
      if (convertView == null)
        view = Application.Screen.getCurrentActivity().getLayoutInflater().inflate(R.layout.goodsinfo_item, parent, false);
      else
        view = convertView;
      final GoodsList.GoodsItem item = (GoodsList.GoodsItem) (getItem(i));

      int color;
      // Folder rows use the theme's color_back_checks_other, group 15 rows use
      // color_back_checks_reject unless AppState.stopped is set, and black is the fallback when
      // the theme lacks the attribute. The value -1 means no colour, and the background is then
      // cleared, since recycled rows may carry an earlier colour.
      if ((item.status & 1) != 0) {
        TypedArray a = Application.Screen.getCurrentActivity().obtainStyledAttributes(
            new int[]{R.attr.color_back_checks_other});
        color = a.getColor(0, Application.Screen.getAppResources().getColor(R.color.black));
        a.recycle();
      } else if (!AppState.stopped && item.group == 15) {
        TypedArray a = Application.Screen.getCurrentActivity().obtainStyledAttributes(
            new int[]{R.attr.color_back_checks_reject});
        color = a.getColor(0, Application.Screen.getAppResources().getColor(R.color.black));
        a.recycle();
      } else
        color = -1;
      if (color != -1)
        view.setBackgroundColor(color);
      else
        view.setBackground(null);
      final long barcode = item.code;
      TextView textView = (TextView) view.findViewById(R.id.tvBarCode);
      // Only a positive code is shown as a barcode; zero or a negative value leaves the field
      // blank.
      if (barcode > 0)
        textView.setText(String.valueOf(item.code));
      else
        textView.setText(null);
      ((TextView) view.findViewById(R.id.tvName)).setText(String.valueOf(item.name));
      ((TextView) view.findViewById(R.id.tvLocalCode)).setText(String.valueOf(item.id));
      // Folder rows show no price or count; other rows format wideCode as an amount and altCode as
      // a quantity.
      if ((item.status & 1) == 0) {
        ((TextView) view.findViewById(R.id.tvPrice)).setText(FileUtils.formatAmount(item.wideCode));
        ((TextView) view.findViewById(R.id.tvCount)).setText(FileUtils.formatQuantity(item.altCode));
      } else {
        ((TextView) view.findViewById(R.id.tvPrice)).setText(null);
        ((TextView) view.findViewById(R.id.tvCount)).setText(null);
      }
      return view;
    }
  }
}

/*
 * Runs the settings screen: a menu of pages, each a SettingsPage subclass bound to one layout and
 * a group of SettingKey values, moving them between AppState fields, widgets and
 * SharedPreferences. loadAllPages resets every page, snapshots the preferences into prefsSnapshot
 * and lets each page read them; showing a page inflates it, wires listeners in stopScreens and
 * fills widgets in detach. savePages shares one editor through prefsEditor, lets every inflated
 * page write its widgets, marks bSaved and applies the edit; readPref and writePref work only
 * while those statics are set. Zip backup, restore and CSV goods import also run here.
 */
package com.DorteNex.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Extends Application.Screen, so the settings UI sits on the app's screen stack; every save,
 * restore or profile path leaves through removeFromStack, and pageState tells onStop2 what to
 * report afterwards.
 */
class Flags extends Application.Screen {
	/**
	 * Holds, in order, only the entries whose visible flag is true. Menu positions and
	 * selectedIndex refer to this list, not to pages: with the two hidden entries from
	 * createPages, menu position 5 is GoodsGroupsPage, which is pages[6].
	 */
	private ArrayList<PageEntry> visiblePages = new ArrayList<PageEntry>();
	/**
	 * Built while the object is constructed, so the order in createPages fixes which
	 * R.array.set_menu label each page gets and which page is pages[0].
	 */
	private PageEntry[] pages = createPages();
	/**
	 * Set true on wide screens, or on narrow ones when unsaved is set; the narrow branch only ORs
	 * into it, so once true it stays true for later onViewCreated calls on this instance.
	 */
	private boolean needsSelection = false;
	/**
	 * 0 means the screen was left untouched, 1 that it was left through onSaveSuccess, 2 that
	 * settings were saved and reloaded, restored, or a profile was created; onStop2 maps 1 to
	 * onSyncResult(false) and 2 to onSyncResult(true).
	 */
	private int pageState = 0;
	/**
	 * Index into visiblePages of the page last shown; the header help button reads the page's help
	 * screen through it.
	 */
	private int selectedIndex = 0;

	/**
	 * unsaved is set by loadAllPages as the inverse of the stored bSaved flag, and onViewCreated
	 * then opens visible page 2 and clears it; saved is set once savePages or restoreBackup
	 * succeeds.
	 */
	static boolean unsaved, saved, changed;
	/**
	 * While true, ServerPage.loadFromPrefs keeps the default section name instead of reading the
	 * stored sSectionName.
	 */
	static boolean firstRun = true;
	static boolean useLicenseFile = true, licenseChecked;
	/**
	 * Map of all preferences taken at the start of a load pass and set back to null in a finally
	 * block; readPref dereferences it without a check, so it throws NullPointerException outside
	 * loadAllPages and DockPage.saveNetwork.
	 */
	private static Map<String, ?> prefsSnapshot;
	/**
	 * Non-null only inside savePages; every writePref call from the pages' saveToPrefs goes into
	 * this one editor, so the whole save is applied together by a single apply().
	 */
	private static SharedPreferences.Editor prefsEditor;

	/**
	 * One operator in AppState.profileList; bit i of rights matches the i-th checkbox in the
	 * layrights layout, and the record at index 0 is the built-in administrator that
	 * UsersPage.loadFromPrefs always creates.
	 */
	static final class UserRecord {
		String name, password;
		long rights, ecrPassword;
		int ecrId;
		boolean admin, active;
	}

	/**
	 * Pairs a page with its menu visibility; the constructor stores the layout id and help page
	 * straight into the page, because show and the header help buttons read them from there.
	 */
	private final class PageEntry {
		SettingsPage page;
		boolean visible;

		PageEntry(int layout, SettingsPage host, boolean visible, HelpDialogFragment.HelpPage help) {
			page = host;
			this.visible = visible;
			host.layoutId = layout;
			host.screen = help;
		}
	}

	/**
	 * Base of one settings page. Subclasses follow a fixed cycle: resetDefaults puts defaults into
	 * their state, loadFromPrefs overrides them from prefsSnapshot, stopScreens fills spinners and
	 * attaches listeners on the freshly inflated view, detach copies state into widgets, and
	 * saveToPrefs copies widgets into prefsEditor. view stays null until the page is first shown,
	 * which is why several saveToPrefs versions return early on a null view.
	 */
	private abstract static class SettingsPage {
		/**
		 * -1 keeps preference keys as the bare key ordinal; zero or more prefixes it, so two
		 * instances of one page class, such as PrinterPage 0 and 1, store separately. UsersPage
		 * rewrites it as a loop counter over users.
		 */
		int pageId = -1;
		int layoutId;
		ViewGroup view;
		/**
		 * Non-null while the page is displayed inside a PageDialog instead of inline; show does
		 * nothing while it is set.
		 */
		PageDialog dialog = null;
		String title;
		/**
		 * Help page opened by the header help button; null means that button does nothing for this
		 * page.
		 */
		HelpDialogFragment.HelpPage screen = null;

		SettingsPage() {}

		SettingsPage(int id) {
			pageId = id;
		}

		/**
		 * Needs an inflated view; before the first show view is null and every call throws
		 * NullPointerException.
		 */
		final View findView(int id) {
			return view.findViewById(id);
		}

		/**
		 * Reads the widget whose id is key.resourceId and converts its state to the key's value
		 * type. Spinners report their selected position: as Integer for string and integer keys,
		 * as position != 0 for bool keys and as Long for longlong keys. Text fields are parsed,
		 * failures giving 0 or 0L; checkboxes and switches give 1 or 0, true or false, or the text
		 * "true" or "false". Any other view, or no view, yields null.
		 */
		final Object readWidget(SettingKey key) {
			View target = findView(key.resourceId);
			if (target instanceof Spinner) {
				Spinner spinner = (Spinner)target;
				int index = spinner.getSelectedItemPosition();
				switch (key.valueType) {
				case string:
					return index;
				case integer:
					return index;
				case bool:
					return index != 0;
				case longlong:
					return Long.valueOf(index);
				default:
					return index;
				}
			}
			if (target instanceof EditText) {
				EditText input = (EditText)target;
				String text = input.getText().toString().toString();
				switch (key.valueType) {
				case string:
					return text;
				// For example, "12a" or an empty field gives 0 here instead of an exception
				// reaching the caller.
				case integer:
					try {
						return Integer.valueOf(text);
					} catch (Exception ignored) {
						return Integer.valueOf(0);
					}
				// Boolean.valueOf(String) does not throw: any text other than "true", in any
				// letter case, gives false.
				case bool:
					try {
						return Boolean.valueOf(text);
					} catch (Exception ignored) {
						return Boolean.FALSE;
					}
				case longlong:
					try {
						return Long.valueOf(text);
					} catch (Exception ignored) {
						return Long.valueOf(0L);
					}
				default:
					return text;
				}
			}
			// The check state becomes 1 or 0 first and then the key's type, so a checked box gives
			// Boolean.TRUE for a bool key and the text "true" for a string key.
			if (target instanceof CheckBox) {
				CheckBox checkBox = (CheckBox)target;
				int value = checkBox.isChecked() ? 1 : 0;
				switch (key.valueType) {
				case string:
					return String.valueOf(value != 0);
				case integer:
					return Integer.valueOf(value);
				case bool:
					return Boolean.valueOf(value != 0);
				case longlong:
					return value != 0 ? Long.valueOf(1L) : Long.valueOf(0L);
				default:
					return Boolean.valueOf(value != 0);
				}
			}
			// Handled separately because Switch and CheckBox are sibling CompoundButton classes
			// and neither matches the other's instanceof test; the mapping is the same as for
			// checkboxes.
			if (target instanceof Switch) {
				Switch toggle = (Switch)target;
				int value = toggle.isChecked() ? 1 : 0;
				switch (key.valueType) {
				case string:
					return String.valueOf(value != 0);
				case integer:
					return Integer.valueOf(value);
				case bool:
					return Boolean.valueOf(value != 0);
				case longlong:
					return value != 0 ? Long.valueOf(1L) : Long.valueOf(0L);
				default:
					return Boolean.valueOf(value != 0);
				}
			}
			// Reached for any view that is none of the four kinds, including a missing view;
			// callers that cast the result then fail with an exception.
			return null;
		}

		/**
		 * Example: bSaved has ordinal 0, so on a page with pageId -1 its key is "0"; iprinterType
		 * has ordinal 1, so PrinterPage(1) stores it as "1_1". Because keys come from ordinals,
		 * moving or inserting SettingKey constants changes the keys of all later constants and
		 * strands values already stored.
		 */
		final String prefKey(SettingKey key) {
			if (pageId < 0) {
				return String.valueOf(key.ordinal());
			}
			return String.format(Locale.getDefault(), "%d_%d", pageId, key.ordinal());
		}

		/**
		 * Takes the page off screen without dropping view, so the next show reuses the inflated
		 * view and its listeners. Hides the soft keyboard if it is active, removes view from its
		 * parent, then closes any hosting PageDialog; returns early when never inflated or already
		 * detached.
		 */
		final void detach2() {
			if (view == null) {
				return;
			}
			ViewGroup parent = (ViewGroup)view.getParent();
			if (parent == null) {
				return;
			}
			InputMethodManager manager = (InputMethodManager)Application.Screen.getCurrentActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (manager.isActive()) {
				manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			parent.removeView(view);
			// The field is cleared before removeFromStack so that PageDialog.onDestroyView, which
			// acts only while page.dialog is set, does not detach the page and pop the stack a
			// second time.
			if (dialog != null) {
				PageDialog pageDialog = dialog;
				dialog = null;
				pageDialog.removeFromStack();
			}
		}

		abstract void resetDefaults();

		/**
		 * A missing key returns fallback, so callers pass the current field value, which
		 * loadAllPages has just reset to its default. A stored null becomes the type's empty value
		 * (null, 0, false or 0L), and a stored value of the matching type is returned as is.
		 * Example: a String stored under an integer key passes none of the type checks and the
		 * fallback comes back.
		 */
		final Object readPref(SettingKey key, Object fallback) {
			String lookup = prefKey(key);
			if (!prefsSnapshot.containsKey(lookup)) {
				return fallback;
			}
			Object value = prefsSnapshot.get(lookup);
			// a stored value of an unexpected type falls through to the following type checks
			switch (key.valueType) {
			case string:
				if (value == null) {
					return null;
				}
				if (value instanceof String) {
					return value;
				}
			case integer:
				if (value == null) {
					return Integer.valueOf(0);
				}
				if (value instanceof Integer) {
					return value;
				}
			case bool:
				if (value == null) {
					return Boolean.FALSE;
				}
				if (value instanceof Boolean) {
					return value;
				}
			case longlong:
				if (value == null) {
					return Long.valueOf(0L);
				}
				if (value instanceof Long) {
					return value;
				}
				break;
			default:
				break;
			}
			return fallback;
		}

		abstract void loadFromPrefs();

		void onReattach() {}

		abstract void saveToPrefs();

		/**
		 * Spinners need an Integer position or a Boolean (false selects 0, true selects 1), null
		 * selecting 0; text fields show toString() of the value, or empty text for null;
		 * checkboxes and switches need a Boolean, null meaning unchecked. Other value types raise
		 * ClassCastException, which the subclasses catch and log; a missing view is ignored.
		 */
		final void writeWidget(SettingKey key, Object value) {
			View target = findView(key.resourceId);
			if (target instanceof Spinner) {
				Object selected = value;
				if (value == null) {
					selected = Integer.valueOf(0);
				}
				else if (value instanceof Boolean) {
					selected = Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
				}
				((Spinner)target).setSelection(((Integer)selected).intValue());
				return;
			}
			if (target instanceof EditText) {
				Object text = value == null ? "" : value;
				((EditText)target).setText(text.toString());
				return;
			}
			if (target instanceof CheckBox) {
				Object checked = value == null ? Boolean.FALSE : value;
				((CheckBox)target).setChecked(((Boolean)checked).booleanValue());
				return;
			}
			if (target instanceof Switch) {
				Object checked = value == null ? Boolean.FALSE : value;
				((Switch)target).setChecked(((Boolean)checked).booleanValue());
			}
		}

		abstract void detach();

		/**
		 * Fills a spinner from a string-array resource by way of setSpinnerArray and
		 * setSpinnerList.
		 */
		final void setSpinnerResource(int id, int arrayId, AdapterView.OnItemSelectedListener listener) {
			setSpinnerArray(id, Application.Screen.getAppResources().getStringArray(arrayId), listener);
		}

		/**
		 * Swaps only the listener and keeps whatever entries the spinner already has.
		 */
		final void setSpinnerListener(int id, AdapterView.OnItemSelectedListener listener) {
			Spinner spinner = (Spinner)findView(id);
			spinner.setOnItemSelectedListener(listener);
		}

		/**
		 * Replaces the spinner's adapter using the platform's plain item layouts; a null listener
		 * leaves any listener already attached in place.
		 */
		final void setSpinnerList(int id, ArrayList<String> items, AdapterView.OnItemSelectedListener listener) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Application.Screen.getCurrentActivity(),
				android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner = (Spinner)findView(id);
			spinner.setAdapter(adapter);
			if (listener != null) {
				spinner.setOnItemSelectedListener(listener);
			}
		}

		/**
		 * Copies the array into a new ArrayList before handing it to setSpinnerList.
		 */
		final void setSpinnerArray(int id, String[] values, AdapterView.OnItemSelectedListener listener) {
			setSpinnerList(id, new ArrayList<String>(Arrays.asList(values)), listener);
		}

		abstract void stopScreens();

		/**
		 * On the first call the layout is inflated with anchor only as the layout-params parent,
		 * then stopScreens wires widgets and detach loads values into them, so listeners see the
		 * loaded values. Later calls run onReattach instead. When anchor is not visible, as on a
		 * narrow screen where onViewCreated hides the workspace, the view goes into a new
		 * PageDialog shown on the main thread; otherwise it is added to anchor unless it already
		 * has a parent.
		 */
		final void show(ViewGroup anchor) {
			// While a PageDialog hosts the page the call does nothing, so picking the same menu
			// entry again does not open a second dialog.
			if (dialog != null) {
				return;
			}
			if (view == null) {
				view = (ViewGroup)Application.Screen.getCurrentActivity().getLayoutInflater()
					.inflate(layoutId, anchor, false);
				stopScreens();
				detach();
			}
			else {
				onReattach();
			}
			view.setVisibility(View.VISIBLE);
			if (anchor.getVisibility() != View.VISIBLE) {
				dialog = new PageDialog();
				AppState2.runOnMain(new Runnable() {
					@Override
					public void run() {
						dialog.show();
					}
				});
			}
			else if (view.getParent() == null) {
				anchor.addView(view);
			}
		}

		/**
		 * Converts value to the key's stored type and puts it under prefKey(key); valid only
		 * inside savePages, where prefsEditor is set. Strings: other objects become toString(),
		 * null stays null. Integers and longs: null, unparsable text or a different numeric type
		 * stores 0, so a Long under an integer key stores 0. Booleans: text is parsed and a
		 * non-zero Integer is true, e.g. Integer 2 stores true.
		 */
		final void writePref(SettingKey key, Object value) {
			String lookup = prefKey(key);
			switch (key.valueType) {
			case string:
				if (value != null && !(value instanceof String)) {
					prefsEditor.putString(lookup, value.toString());
				}
				else {
					prefsEditor.putString(lookup, (String)value);
				}
				return;
			case integer:
				Object normalized;
				if (value == null) {
					normalized = Integer.valueOf(0);
				}
				else if (value instanceof String) {
					try {
						normalized = Integer.valueOf((String)value);
					}
					catch (Exception ignored) {
						normalized = Integer.valueOf(0);
					}
				}
				else {
					normalized = value instanceof Integer ? value : Integer.valueOf(0);
				}
				prefsEditor.putInt(lookup, ((Integer)normalized).intValue());
				return;
			case bool:
				Object bool;
				if (value == null) {
					bool = Boolean.FALSE;
				}
				else if (value instanceof String) {
					try {
						bool = Boolean.valueOf((String)value);
					}
					catch (Exception ignored) {
						bool = Boolean.FALSE;
					}
				}
				else if (value instanceof Integer) {
					bool = Boolean.valueOf(((Integer)value).intValue() != 0);
				}
				else {
					bool = value instanceof Boolean ? value : Boolean.FALSE;
				}
				prefsEditor.putBoolean(lookup, ((Boolean)bool).booleanValue());
				return;
			case longlong:
				Object longValue;
				if (value == null) {
					longValue = Long.valueOf(0L);
				}
				else if (value instanceof String) {
					try {
						longValue = Long.valueOf((String)value);
					}
					catch (Exception ignored) {
						longValue = Long.valueOf(0L);
					}
				}
				else {
					longValue = value instanceof Long ? value : Long.valueOf(0L);
				}
				prefsEditor.putLong(lookup, ((Long)longValue).longValue());
				return;
			default:
			}
		}

		/**
		 * The usual save step: reads the widget and stores it, so both conversions apply; for
		 * example a spinner under an integer key stores its position.
		 */
		final void copyToPref(SettingKey key) {
			writePref(key, readWidget(key));
		}

		/**
		 * Screen that hosts a page's view below a header with its title, a close button and two
		 * help buttons, used when the settings workspace is hidden. The page's view is moved in by
		 * createView and released again in onDestroyView.
		 */
		class PageDialog extends Application.Screen {
			final SettingsPage owner() {
				return SettingsPage.this;
			}

			@Override
			final boolean onBackPressed() {
				return false;
			}

			@Override
			public final View createView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
				View root = inflater.inflate(R.layout.settings__data, parent, false);
				ViewGroup anchor = (ViewGroup)root.findViewById(R.id.anchorID);
				// addView needs the page's view to have no parent; detach2 removes it from any
				// earlier host before it is shown again. The header text is the page title set
				// from the menu label in onViewCreated.
				anchor.addView(SettingsPage.this.view);
				((TextView)root.findViewById(R.id.header_txt)).setText(SettingsPage.this.title);
				root.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// removeFromStack here leads to onDestroyView below, which detaches the
						// page view so it can be shown again.
						removeFromStack();
					}
				});
				root.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the main help page, passing the current header text.
						HelpDialogFragment.HelpPage page = HelpDialogFragment.HelpPage.MAIN;
						new HelpDialogFragment(page,
							((TextView)getView2().findViewById(R.id.header_txt)).getText());
					}
				});
				root.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Opens the page's own help only when PageEntry gave one; failures are
							// shown as an error dialog.
							if (owner().screen != null) {
								new HelpDialogFragment(owner().screen,
									((TextView)getView2().findViewById(R.id.header_txt)).getText());
							}
						}
						catch (Exception failure) {
							MessageDialog.showError(failure);
						}
					}
				});
				anchor.onWindowSystemUiVisibilityChanged(0);
				return root;
			}

			/**
			 * When the dialog goes away while the page still points to it, the link is cleared,
			 * the page view is detached and this screen is removed; page.dialog being null means
			 * detach2 has already done this.
			 */
			@Override
			void onDestroyView() {
				SettingsPage page = owner();
				if (page.dialog != null) {
					page.dialog = null;
					page.detach2();
					removeFromStack();
				}
				super.onDestroyView();
			}
		}
	}

	/**
	 * One constant per stored value: resourceId is the widget read and written for it (0 or -1
	 * where the value has no widget), valueType its stored type. The ordinal is part of the
	 * preference key, so adding, removing or reordering constants shifts the keys of every later
	 * constant; the reserved constants occupy ordinals too, so removing one would also move later
	 * keys.
	 */
	private enum SettingKey {
		/**
		 * Ordinal 0; savePages sets it to true through pages[0], whose key for it is "0", and
		 * loadAllPages reads it back to decide unsaved.
		 */
		bSaved(0, ValueType.bool),
		iprinterType(R.id.printerspinner, ValueType.integer),
		iprinterPort(R.id.portspinner, ValueType.integer),
		bcodePage1251(R.id.codespinner, ValueType.bool),
		icodePage(R.id.codepage, ValueType.integer),
		iprintWidth(R.id.printers_textwidth, ValueType.integer),
		sHead1(R.id.printers_1stupperstringtext, ValueType.string),
		sHead2(R.id.printers_2ndupperstringtext, ValueType.string),
		sHead3(R.id.printers_3rdupperstringtext, ValueType.string),
		sHead4(R.id.printers_4thupperstringtext, ValueType.string),
		sTail1(R.id.printers_1stbelowstring_text, ValueType.string),
		sTail2(R.id.printers_2ndbelowstring_text, ValueType.string),
		sTail3(R.id.printers_3rdbelowstring_text, ValueType.string),
		bHead1dh(R.id.printers_1string_dh, ValueType.bool),
		bHead1dw(R.id.printers_1string_dw, ValueType.bool),
		bHead2dh(R.id.printers_2string_dh, ValueType.bool),
		bHead2dw(R.id.printers_2string_dw, ValueType.bool),
		bHead3dh(R.id.printers_3string_dh, ValueType.bool),
		bHead3dw(R.id.printers_3string_dw, ValueType.bool),
		bHead4dh(R.id.printers_4string_dh, ValueType.bool),
		bHead4dw(R.id.printers_4string_dw, ValueType.bool),
		bTail1dh(R.id.printers_5string_dh, ValueType.bool),
		bTail1dw(R.id.printers_5string_dw, ValueType.bool),
		bTail2dh(R.id.printers_6string_dh, ValueType.bool),
		bTail2dw(R.id.printers_6string_dw, ValueType.bool),
		bTail3dh(R.id.printers_7string_dh, ValueType.bool),
		bTail3dw(R.id.printers_7string_dw, ValueType.bool),
		/**
		 * No widget; PrinterPage.saveToPrefs fills it with the port spinner label when a named
		 * device is chosen.
		 */
		sPrinterbtName(-1, ValueType.string),
		iprintBarCode(R.id.barprintspinner, ValueType.integer),
		icheckPaper(R.id.checkpaperspinner, ValueType.integer),
		icutPaper(R.id.cutpaperspinner, ValueType.integer),
		pReserved4(0, ValueType.bool),
		pReserved5(0, ValueType.bool),
		pReserved6(0, ValueType.bool),
		pReserved7(0, ValueType.bool),
		pReserved8(0, ValueType.bool),
		pReserved9(0, ValueType.bool),
		sServerAddr(R.id.server_ip, ValueType.string),
		iserverPort(R.id.server_port, ValueType.integer),
		sDevName(R.id.server_dev_name, ValueType.string),
		sSectionName(R.id.server_section, ValueType.string),
		sServerPassword(R.id.server_password, ValueType.string),
		bcOnLine(R.id.server_connect_type, ValueType.bool),
		iRestsReload(R.id.restsspinner, ValueType.integer),
		iProtocolsUpload(R.id.protspinner, ValueType.integer),
		bcByCheck(R.id.server_connect_bycheck, ValueType.bool),
		bcBeginWork(R.id.server_connect_workbegin, ValueType.bool),
		bcBySession(R.id.server_connect_bysession, ValueType.bool),
		bcByTime(R.id.server_connect_bytime, ValueType.bool),
		icTimeMinutes(R.id.server_connect_bytime_et, ValueType.integer),
		iServerTimeout(R.id.server_timeout, ValueType.integer),
		iConnectThru(R.id.server_connect_thru, ValueType.integer),
		bServer(R.id.server_mode, ValueType.bool),
		sServerId(R.id.sServerId, ValueType.string),
		sServerPin(R.id.sServerPinn, ValueType.string),
		bAPIv2(R.id.server_APIv2, ValueType.bool),
		cReserved6(0, ValueType.bool),
		cReserved7(0, ValueType.bool),
		cReserved8(0, ValueType.bool),
		cReserved9(0, ValueType.bool),
		/**
		 * sUserName and lUserParams have no widget; UsersPage writes them from UserRecord fields,
		 * and a stored sUserName under a user index is what makes loadFromPrefs read that user.
		 */
		sUserName(-1, ValueType.string),
		sUserPassword(R.id.users_password, ValueType.string),
		lUserParams(-1, ValueType.longlong),
		bAdmin(R.id.users_administrator, ValueType.bool),
		bActive(R.id.users_active, ValueType.bool),
		iUserEcrId(R.id.users_ecrid, ValueType.integer),
		lUserEcrPassword(R.id.users_ecrpassword, ValueType.longlong),
		uReserved0(0, ValueType.bool),
		uReserved1(0, ValueType.bool),
		uReserved2(0, ValueType.bool),
		uReserved3(0, ValueType.bool),
		uReserved4(0, ValueType.bool),
		uReserved5(0, ValueType.bool),
		uReserved6(0, ValueType.bool),
		uReserved7(0, ValueType.bool),
		uReserved8(0, ValueType.bool),
		uReserved9(0, ValueType.bool),
		iScalesType(R.id.scalesspinner, ValueType.integer),
		iScalesPort(R.id.scalesportspinner, ValueType.integer),
		sScalesBar(R.id.scales_bar, ValueType.string),
		iCheckRests(R.id.checkcountspinner, ValueType.integer),
		idiscountRounding(R.id.idiscountRounding, ValueType.integer),
		bdiscountPercentString(R.id.bdiscountPercentString, ValueType.bool),
		bconfirmPayment(R.id.bconfirmPayment, ValueType.bool),
		bprintComment(R.id.bprintComment, ValueType.bool),
		fixDiscountBar(R.id.fixDiscountBar, ValueType.string),
		varDiscountBar(R.id.varDiscountBar, ValueType.string),
		bDiscountOnPBC(R.id.bDiscountOnPBC, ValueType.bool),
		bcommentPayment(R.id.bcommentPayment, ValueType.bool),
		ipayRounding(R.id.ipayRounding, ValueType.integer),
		baddArtOnthefly(R.id.baddArtOnthefly, ValueType.bool),
		bfreePriceOnRefund(0, ValueType.bool),
		bcardPayRounding(R.id.bcardPayRounding, ValueType.bool),
		bNegativeAmounts(R.id.bNegativeAmounts, ValueType.bool),
		oReserved15(0, ValueType.bool),
		oReserved16(0, ValueType.bool),
		oReserved17(0, ValueType.bool),
		oReserved18(0, ValueType.bool),
		oReserved19(0, ValueType.bool),
		sDockLicense(R.id.dslicense, ValueType.string),
		/**
		 * Filled by DockPage.saveToPrefs with the name of the chosen device.
		 */
		sDockBtPair(0, ValueType.string),
		iDockDhcp(R.id.ds_dhcp, ValueType.integer),
		sDockIp(R.id.ds_ip, ValueType.string),
		sDockGate(R.id.ds_gate, ValueType.string),
		sDockMask(R.id.ds_mask, ValueType.string),
		sDockDns(R.id.ds_dns, ValueType.string),
		iDockConnectType(R.id.ds_connectspinner, ValueType.integer),
		sDockNetName(R.id.ds_netName, ValueType.string),
		iDockNetPort(R.id.ds_netPort, ValueType.integer),
		iDockNetTimeout(R.id.ds_netTimeout, ValueType.integer),
		dReserved9(0, ValueType.bool),
		dReserved10(0, ValueType.bool),
		dReserved11(0, ValueType.bool),
		dReserved12(0, ValueType.bool),
		dReserved13(0, ValueType.bool),
		dReserved14(0, ValueType.bool),
		dReserved15(0, ValueType.bool),
		dReserved16(0, ValueType.bool),
		dReserved17(0, ValueType.bool),
		dReserved18(0, ValueType.bool),
		dReserved19(0, ValueType.bool),
		iInterfaceTheme(R.id.ii_interfacespinner, ValueType.integer),
		bKeyIcons(R.id.ii_keyIcons, ValueType.bool),
		bShowKeys(R.id.ii_showKeys, ValueType.bool),
		bKeyArts(R.id.ii_keyArts, ValueType.bool),
		bShowHotKeys(R.id.ii_showHotKeys, ValueType.bool),
		bColoredKeys(R.id.ii_coloredKeys, ValueType.bool),
		iReserved4(0, ValueType.bool),
		iReserved5(0, ValueType.bool),
		iReserved6(0, ValueType.bool),
		iReserved7(0, ValueType.bool),
		iReserved8(0, ValueType.bool),
		iReserved9(0, ValueType.bool),
		iReserved10(0, ValueType.bool),
		iReserved11(0, ValueType.bool),
		iReserved12(0, ValueType.bool),
		iReserved13(0, ValueType.bool),
		iReserved14(0, ValueType.bool),
		iReserved15(0, ValueType.bool),
		iReserved16(0, ValueType.bool),
		iReserved17(0, ValueType.bool),
		iReserved18(0, ValueType.bool),
		iReserved19(0, ValueType.bool),
		iServerType(0, ValueType.integer),
		bFSClientSMS(0, ValueType.bool),
		bFSClientNFC(0, ValueType.bool),
		seetTaxpayerId(R.id.fserver_eetTaxpayerId, ValueType.string),
		seetLocationId(R.id.fserver_eetLocationId, ValueType.string),
		seetCashId(R.id.fserver_eetCashId, ValueType.string),
		seetKeyName(0, ValueType.string),
		seetKeyPassword(0, ValueType.string),
		seetTaxpayerName(R.id.fserver_eetTaxpayerName, ValueType.string),
		ieetRegime(0, ValueType.integer),
		beetPlayground(0, ValueType.bool),
		sFSClientIp(0, ValueType.string),
		iFSClientPort(0, ValueType.integer),
		seetLicense(R.id.fserver_dslicense, ValueType.string),
		beetNoDph(R.id.fserver_eetNoDph, ValueType.bool),
		beetDontPrintDIC(R.id.fserver_eetDontPrintDIC, ValueType.bool),
		fReserved10(0, ValueType.bool),
		fReserved11(0, ValueType.bool),
		fReserved12(0, ValueType.bool),
		fReserved13(0, ValueType.bool),
		fReserved14(0, ValueType.bool),
		fReserved15(0, ValueType.bool),
		fReserved16(0, ValueType.bool),
		fReserved17(0, ValueType.bool),
		fReserved18(0, ValueType.bool),
		fReserved19(0, ValueType.bool),
		sgoodsGroup1(R.id.ggroup_0, ValueType.string),
		sgoodsGroup2(R.id.ggroup_1, ValueType.string),
		sgoodsGroup3(R.id.ggroup_2, ValueType.string),
		sgoodsGroup4(R.id.ggroup_3, ValueType.string),
		sgoodsGroup5(R.id.ggroup_4, ValueType.string),
		sgoodsGroup6(R.id.ggroup_5, ValueType.string),
		sgoodsGroup7(R.id.ggroup_6, ValueType.string),
		sgoodsGroup8(R.id.ggroup_7, ValueType.string),
		sgoodsGroup9(R.id.ggroup_8, ValueType.string),
		sgoodsGroup10(R.id.ggroup_9, ValueType.string),
		sgoodsGroup11(R.id.ggroup_10, ValueType.string),
		sgoodsGroup12(R.id.ggroup_11, ValueType.string),
		sgoodsGroup13(R.id.ggroup_12, ValueType.string),
		sgoodsGroup14(R.id.ggroup_13, ValueType.string),
		sgoodsGroup15(R.id.ggroup_14, ValueType.string),
		sgoodsGroup16(R.id.ggroup_15, ValueType.string),
		ggReserved16(0, ValueType.bool),
		ggReserved17(0, ValueType.bool),
		ggReserved18(0, ValueType.bool),
		ggReserved19(0, ValueType.bool),
		iterminalType(R.id.cl_paymentterminal, ValueType.integer),
		iterminalPort(R.id.cl_port, ValueType.integer),
		/**
		 * Stores the label of a named port chosen on CashlessPage; empty for other port kinds.
		 */
		sterminalPortName(-1, ValueType.string),
		sterminalNetAddr(R.id.cl_netIp, ValueType.string),
		iterminalNetPort(R.id.cl_netPort, ValueType.integer),
		iCheckPrintMode(R.id.cl_print, ValueType.integer),
		tiReserved6(0, ValueType.bool),
		tiReserved7(0, ValueType.bool),
		tiReserved8(0, ValueType.bool),
		tiReserved9(0, ValueType.bool),
		tiReserved10(0, ValueType.bool),
		tiReserved11(0, ValueType.bool),
		tiReserved12(0, ValueType.bool),
		tiReserved13(0, ValueType.bool),
		tiReserved14(0, ValueType.bool),
		tiReserved15(0, ValueType.bool),
		tiReserved16(0, ValueType.bool),
		tiReserved17(0, ValueType.bool),
		tiReserved18(0, ValueType.bool),
		tiReserved19(0, ValueType.bool),
		last(-1, ValueType.bool);

		int resourceId;
		ValueType valueType;

		SettingKey(int resourceId, ValueType valueType) {
			this.resourceId = resourceId;
			this.valueType = valueType;
		}
	}

	/**
	 * Selects the conversion in readWidget, readPref and writePref and which SharedPreferences put
	 * method stores the value.
	 */
	private enum ValueType {
		string,
		integer,
		longlong,
		bool;
	}

	/**
	 * Holds no stored values, so its load, save, reset and detach steps are empty and only
	 * stopScreens wires its buttons; the file work runs in the outer Flags methods.
	 */
	private final class BackupPage extends SettingsPage {
		/**
		 * Creates a directory named by the user under AppState.getProfilesDir(); an existing
		 * directory raises an exception whose message the caller shows. pageState becomes 2, so
		 * onStop2 reports onSyncResult(true), and AppState.currentProfile is cleared.
		 */
		private final void createProfile(String name) throws Exception {
			File dir = new File(AppState.getProfilesDir(), name);
			if (dir.exists()) {
				throw new Exception(AppState.getString2(R.string.backup_add_profile_exists));
			}
			dir.mkdirs();
			Flags.this.pageState = 2;
			AppState.currentProfile = null;
			MessageDialog.showInfo(AppState.getString2(R.string.backup_add_profile_created));
		}

		@Override
		final void resetDefaults() {}

		@Override
		final void loadFromPrefs() {}

		@Override
		final void saveToPrefs() {}

		@Override
		final void detach() {}

		@Override
		final void stopScreens() {
			try {
				findView(R.id.backup_backup).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// onAlternate backs up the stored settings as they are; onRetry first
						// saves the pages and asks for the backup only when savePages succeeded.
						MessageDialog.showDateInput(AppState.getString2(R.string.idq_savesettings),
							new MessageDialog.DialogCallback() {
								@Override
								void onAlternate() {
									Flags.this.requestBackup();
								}

								@Override
								void onRetry() {
									if (!Flags.this.savePages()) {
										return;
									}
									Flags.this.requestBackup();
								}
							});
					}
				});
				findView(R.id.backup_restore).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The restore runs only from onAlternate of the confirmation dialog.
						MessageDialog.showYesNoDialog(
							AppState.getString2(R.string.backup_restoreRequest),
							new MessageDialog.DialogCallback() {
								@Override
								void onAlternate() {
									Flags.this.restoreBackup();
								}
							});
					}
				});
				// The CSV import row is shown only while AppState.stopped is false and the current
				// profile store uses a local file; otherwise it keeps the visibility from the
				// layout.
				if (!AppState.stopped && AppState.profileStore.usesLocalFile) {
					findView(R.id.backup_importcsv_tr).setVisibility(View.VISIBLE);
					findView(R.id.backup_importcsv).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MessageDialog.pickFileContent("text/csv", new MessageDialog.DialogCallback() {
								@Override
								void onAlternate() {
									try {
										// The picker delivers the chosen file's bytes in
										// secondValue; importCsv reports its own errors, so this
										// catch covers failures before it runs, such as a failed
										// cast.
										Flags.importCsv((byte[])secondValue);
									}
									catch (Exception failure) {
										MessageDialog.showError(failure);
									}
								}
							});
						}
					});
				}
				findView(R.id.backup_add_profile).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialog.showTextInput(
							Application.Screen.getAppResources().getString(R.string.backup_add_profile_request),
							new MessageDialog.DialogCallback() {
								@Override
								void onAlternate() {
									try {
										// value carries the profile name typed by the user.
										createProfile((String)value);
									}
									catch (Exception failure) {
										MessageDialog.showError(failure);
									}
								}
							});
					}
				});
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}
	}

	/**
	 * Payment terminal settings: id 0 edits AppState.statusA and any other id statusB, and
	 * createPages builds only id 0. Terminal choices come from the AppState.toolItems list, and
	 * refreshPorts rebuilds the port spinner for each chosen terminal.
	 */
	private static final class CashlessPage extends SettingsPage {
		private boolean isPrimary;
		private AppState.StatusInfo config;
		/**
		 * Chosen port code: -2 network, 1 to 4 a serial port, -1 a named device whose label is in
		 * terminalName; 0 means not yet taken from config.
		 */
		private int portIndex = 0;
		/**
		 * Terminal id for each type spinner position; position 0 is always the no-terminal entry
		 * with code 0.
		 */
		private ArrayList<Integer> terminalCodes;
		private String terminalName;
		/**
		 * portCodes and portLabels are parallel lists for the port spinner positions; a null
		 * portCodes means the terminal offers no port choice, and saveToPrefs then skips port
		 * values.
		 */
		private ArrayList<Integer> portCodes;
		private ArrayList<String> portLabels;

		CashlessPage(int id) {
			super(id);
			isPrimary = id == 0;
			config = isPrimary ? AppState.statusA : AppState.statusB;
		}

		/**
		 * type is a spinner position, not a terminal id; a negative value reads the current
		 * position. Position 0 and positions past the list give null. Example: position 2 takes
		 * terminalCodes.get(2), the id of the second toolItems entry, and walks the list for the
		 * item with that id.
		 */
		private final AppState.ListItem findTerminal(int type) {
			int selection = type;
			if (selection < 0) {
				selection = ((Integer)readWidget(SettingKey.iterminalType)).intValue();
			}
			if (selection == 0 || selection >= terminalCodes.size()) {
				return null;
			}
			int required = terminalCodes.get(selection).intValue();
			for (AppState.ListItem item = AppState.toolItems; item != null; item = item.next) {
				if (item.id == required) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Without a terminal every port row is hidden; a terminal without hasPort keeps only the
		 * print mode row. Otherwise entries are added in order: Network (-2) if hasNetwork, four
		 * serial ports (1-4) with status text if hasSerialPorts, the saved named device, then
		 * names from syncWorker, reportWorker and timerTask, each skipping a copy of the saved
		 * name. Example: hasNetwork and hasSerialPorts with saved port 3 list Network and ports 1
		 * to 4 and preselect position 3.
		 */
		private final void refreshPorts() {
			// Only the first call takes the saved port and name from config; later calls keep the
			// user's last pick in portIndex.
			if (portIndex == 0) {
				portIndex = config.port;
				terminalName = config.portName;
			}
			AppState.ListItem terminal = findTerminal(-1);
			if (terminal == null) {
				portCodes = null;
				findView(R.id.cl_port_tr).setVisibility(View.GONE);
				findView(R.id.cl_netIp_tr).setVisibility(View.GONE);
				findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
				findView(R.id.cl_print_tr).setVisibility(View.GONE);
				return;
			}
			findView(R.id.cl_print_tr).setVisibility(terminal.hasPrintMode ? View.VISIBLE : View.GONE);
			if (!terminal.hasPort) {
				portCodes = null;
				findView(R.id.cl_port_tr).setVisibility(View.GONE);
				findView(R.id.cl_netIp_tr).setVisibility(View.GONE);
				findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
				return;
			}
			findView(R.id.cl_port_tr).setVisibility(View.VISIBLE);
			portCodes = new ArrayList<Integer>();
			portLabels = new ArrayList<String>();
			int selectedIndex = -1;
			if (terminal.hasNetwork) {
				if (portIndex == -2) {
					selectedIndex = portCodes.size();
				}
				portCodes.add(Integer.valueOf(-2));
				portLabels.add("Network");
			}
			if (terminal.hasSerialPorts) {
				String[] ports = Application.Screen.getAppResources().getStringArray(R.array.printerport);
				for (int portNumber = 0; portNumber < 4; ++portNumber) {
					if (portIndex == portNumber + 1) {
						selectedIndex = portCodes.size();
					}
					portCodes.add(Integer.valueOf(portNumber + 1));
					portLabels.add(ports[portNumber] + " - " + AppState.mainController.statusText(portNumber + 1));
				}
			}
			// The saved name becomes an entry only while the current code is -1, and only it can
			// be preselected; the other named entries share code -1 and are told apart only by
			// their labels.
			boolean hasTerminalName = portIndex == -1 && terminalName != null && !terminalName.isEmpty();
			if (hasTerminalName) {
				if (portIndex == -1) {
					selectedIndex = portCodes.size();
				}
				portCodes.add(Integer.valueOf(-1));
				portLabels.add(terminalName);
			}
			String[] bluetoothNames = AppState.syncWorker != null && terminal.hasDevicePorts
				? AppState.syncWorker.getDeviceNames() : null;
			if (bluetoothNames != null) {
				for (String name : bluetoothNames) {
					if (!hasTerminalName || !name.equals(terminalName)) {
						portCodes.add(Integer.valueOf(-1));
						portLabels.add(name);
					}
				}
			}
			String[] windowsNames = AppState.reportWorker != null && terminal.hasSerialPorts
				? AppState.reportWorker.listPorts() : null;
			if (windowsNames != null) {
				for (String name : windowsNames) {
					if (!hasTerminalName || !name.equals(terminalName)) {
						portCodes.add(Integer.valueOf(-1));
						portLabels.add(name);
					}
				}
			}
			if (!(AppState.timerTask == null || !terminal.hasSerialPorts)) {
				for (int index = 0; index < AppState.timerTask.deviceList.size(); ++index) {
					String name = AppState.timerTask.deviceList.get(index);
					if (!hasTerminalName || !name.equals(terminalName)) {
						portCodes.add(Integer.valueOf(-1));
						portLabels.add(name);
					}
				}
			}
			// Records the picked code and label. The network entry shows the address row and, for
			// terminals with hasNetPort, the port row, writing defaultNetPort into the port field
			// unless it already holds a non-zero port for the terminal saved in config; e.g.
			// switching to another terminal with a non-zero defaultNetPort replaces the port
			// field. A non-network entry, or a terminal without hasNetPort, hides the port row.
			setSpinnerList(SettingKey.iterminalPort.resourceId, portLabels, new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
					if (index >= 0 && index < portCodes.size()) {
						portIndex = portCodes.get(index).intValue();
						terminalName = portLabels.get(index);
						if (portIndex == -2) {
							findView(R.id.cl_netIp_tr).setVisibility(View.VISIBLE);
							if (terminal.hasNetPort) {
								findView(R.id.cl_netPort_tr).setVisibility(View.VISIBLE);
								if (terminal.defaultNetPort != 0) {
									SettingKey key = SettingKey.iterminalNetPort;
									SettingsPage page = CashlessPage.this;
									if (((Integer)page.readWidget(key)).intValue() != 0
										&& terminal.id == config.terminalType) {
										return;
									}
									page.writeWidget(key, terminal.defaultNetPort);
								}
								return;
							}
						}
						else {
							findView(R.id.cl_netIp_tr).setVisibility(View.GONE);
						}
						findView(R.id.cl_netPort_tr).setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			// With no saved match the spinner stays on the adapter's first position.
			if (selectedIndex >= 0) {
				writeWidget(SettingKey.iterminalPort, Integer.valueOf(selectedIndex));
			}
		}

		/**
		 * Clears the terminal config to no terminal and no port; print mode starts at 1.
		 */
		@Override
		final void resetDefaults() {
			config.terminalType = 0;
			config.port = 0;
			config.portName = "";
			config.netAddress = "";
			config.netPort = 0;
			config.printMode = 1;
		}

		/**
		 * Each value falls back to the current config value, which loadAllPages has just reset.
		 */
		@Override
		final void loadFromPrefs() {
			config.terminalType = ((Integer)readPref(SettingKey.iterminalType, config.terminalType)).intValue();
			config.port = ((Integer)readPref(SettingKey.iterminalPort, config.port)).intValue();
			config.portName = (String)readPref(SettingKey.sterminalPortName, config.portName);
			config.netAddress = (String)readPref(SettingKey.sterminalNetAddr, config.netAddress);
			config.netPort = ((Integer)readPref(SettingKey.iterminalNetPort, config.netPort)).intValue();
			config.printMode = ((Integer)readPref(SettingKey.iCheckPrintMode, config.printMode)).intValue();
		}

		/**
		 * Needs the inflated view, since findTerminal and readWidget read widgets. Stores the
		 * terminal id rather than the spinner position, the port code of the chosen position, the
		 * label as port name only for code -1 (empty otherwise), address and port only for code
		 * -2, and print mode whenever a terminal is selected.
		 */
		@Override
		final void saveToPrefs() {
			try {
				if (view == null) {
					return;
				}
				AppState.ListItem terminal = findTerminal(-1);
				if (terminal == null) {
					writePref(SettingKey.iterminalType, Integer.valueOf(0));
				}
				else {
					writePref(SettingKey.iterminalType, Integer.valueOf(terminal.id));
					if (portCodes != null) {
						int selectedIndex = ((Integer)readWidget(SettingKey.iterminalPort)).intValue();
						writePref(SettingKey.iterminalPort, portCodes.get(selectedIndex));
						writePref(SettingKey.sterminalPortName, portCodes
							.get(selectedIndex).intValue() == -1 ? portLabels.get(selectedIndex) : "");
						if (portCodes.get(selectedIndex).intValue() == -2) {
							copyToPref(SettingKey.iterminalNetPort);
							copyToPref(SettingKey.sterminalNetAddr);
						}
					}
					copyToPref(SettingKey.iCheckPrintMode);
				}
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Finds the type position whose code matches config.terminalType by linear search, an
		 * unknown id selecting position 0. The port spinner is not set here; refreshPorts fills it
		 * when the type spinner reports its selection.
		 */
		@Override
		final void detach() {
			try {
				if (view == null) {
					return;
				}
				int index;
				for (index = 0; index < terminalCodes.size()
					&& terminalCodes.get(index).intValue() != config.terminalType; ++index) {}
				if (index >= terminalCodes.size()) {
					index = 0;
				}
				writeWidget(SettingKey.iterminalType, Integer.valueOf(index));
				writeWidget(SettingKey.sterminalNetAddr, config.netAddress);
				writeWidget(SettingKey.iterminalNetPort, Integer.valueOf(config.netPort));
				writeWidget(SettingKey.iCheckPrintMode, Integer.valueOf(config.printMode));
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Builds the type list from the no-terminal text plus one entry per toolItems item,
		 * filling terminalCodes in step; each pick runs refreshPorts, whose exceptions are only
		 * logged.
		 */
		@Override
		final void stopScreens() {
			terminalCodes = new ArrayList<Integer>();
			ArrayList<String> names = new ArrayList<String>();
			names.add(AppState.getString2(R.string.cl_noterm));
			terminalCodes.add(Integer.valueOf(0));
			for (AppState.ListItem item = AppState.toolItems; item != null; item = item.next) {
				names.add(item.label);
				terminalCodes.add(Integer.valueOf(item.id));
			}
			setSpinnerList(SettingKey.iterminalType.resourceId, names, new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						refreshPorts();
					}
					catch (Exception failure) {
						AppState.logError(failure);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
	}

	/**
	 * Settings of an attached device kept in AppState.session; loadFromPrefs is empty, so detach
	 * fills the widgets straight from session. createPages hides this page from the menu.
	 */
	private static final class DockPage extends SettingsPage {
		/**
		 * Connection spinner entries: 0 USB, 1 Network, then the saved device name when
		 * session.connectType is above 1, then discovered device names; saveToPrefs reads a name
		 * back by its position.
		 */
		ArrayList<String> connectTypes;

		/**
		 * Reads an address field as text and packs it with parseIp.
		 */
		private final int readIpField(SettingKey key) {
			return parseIp((String)readWidget(key));
		}

		private final String formatIp(int value) {
			if (value == 0) {
				return null;
			}
			return Integer.toString(value & 255) + "."
				+ Integer.toString(value >> 8 & 255) + "."
				+ Integer.toString(value >> 16 & 255) + "."
				+ Integer.toString(value >> 24 & 255);
		}

		/**
		 * Copies license, DHCP choice and the four addresses from the widgets into session and
		 * runs mainController.runSetup; DHCP spinner position 0 means DHCP on. Then runs
		 * loadFromPrefs against a fresh snapshot, setting and clearing prefsSnapshot the way
		 * loadAllPages does so readPref has a map. Each half reports its own error, so a failed
		 * setup still reaches the second half.
		 */
		private final void saveNetwork() {
			try {
				AppState.session.licenseKey = (String)readWidget(SettingKey.sDockLicense);
				AppState.session.dhcp = ((Integer)readWidget(SettingKey.iDockDhcp)).intValue() == 0;
				AppState.session.dockIp = readIpField(SettingKey.sDockIp);
				AppState.session.dockGate = readIpField(SettingKey.sDockGate);
				AppState.session.dockMask = readIpField(SettingKey.sDockMask);
				AppState.session.dockDns = readIpField(SettingKey.sDockDns);
				AppState.mainController.runSetup();
			}
			catch (Exception failure) {
				MessageDialog.showError(failure);
			}
			try {
				prefsSnapshot = AppState.prefs.getAll();
				loadFromPrefs();
			}
			catch (Exception failure) {
				MessageDialog.showError(failure);
			}
			finally {
				prefsSnapshot = null;
			}
		}

		private final int parseIp(String text) {
			int value = 0;
			if (!FileUtils.isBlank(text)) {
				byte[] bytes = FileUtils.toAddressBytes(text);
				if (bytes != null && bytes.length == 4) {
					value = bytes[0] & 255 | bytes[1] << 8 & 65280
						| bytes[2] << 16 & 16711680 | bytes[3] << 24 & -16777216;
				}
			}
			return value;
		}

		/**
		 * DHCP on, all addresses 0 so their fields show empty, USB connection, port 55555 and
		 * timeout 1000.
		 */
		@Override
		final void resetDefaults() {
			AppState.session.licenseKey = null;
			AppState.session.btName = null;
			AppState.session.dhcp = true;
			AppState.session.dockIp = 0;
			AppState.session.dockGate = 0;
			AppState.session.dockMask = 0;
			AppState.session.dockDns = 0;
			AppState.session.connectType = 0;
			AppState.session.netName = "";
			AppState.session.port = 55555;
			AppState.session.netTimeout = 1000;
		}

		@Override
		final void loadFromPrefs() {}

		/**
		 * A connection position above 1 is a named device: its name goes to sDockBtPair and the
		 * stored type becomes 2, e.g. position 4 stores connectTypes.get(4) and type 2. Network
		 * fields are saved only while their rows are visible, which means Network is chosen, and
		 * DHCP and address fields only while the DHCP block is shown.
		 */
		@Override
		final void saveToPrefs() {
			try {
				int connectType = ((Integer)readWidget(SettingKey.iDockConnectType)).intValue();
				if (connectType > 1) {
					writePref(SettingKey.sDockBtPair, connectTypes.get(connectType));
					connectType = 2;
				}
				writePref(SettingKey.iDockConnectType, Integer.valueOf(connectType));
				SettingKey netKey = SettingKey.sDockNetName;
				if (findView(netKey.resourceId).getVisibility() == View.VISIBLE) {
					copyToPref(netKey);
					copyToPref(SettingKey.iDockNetPort);
					copyToPref(SettingKey.iDockNetTimeout);
				}
				if (findView(R.id.ds_dhcpsetup).getVisibility() == View.VISIBLE) {
					copyToPref(SettingKey.iDockDhcp);
					copyToPref(SettingKey.sDockIp);
					copyToPref(SettingKey.sDockGate);
					copyToPref(SettingKey.sDockMask);
					copyToPref(SettingKey.sDockDns);
				}
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * session.connectType is used directly as the spinner position; a stored 2 lands on the
		 * saved device name, which stopScreens puts at position 2 whenever connectType is above 1.
		 * DHCP true selects position 0.
		 */
		@Override
		final void detach() {
			try {
				writeWidget(SettingKey.iDockConnectType, Integer.valueOf(AppState.session.connectType));
				writeWidget(SettingKey.iDockDhcp, Integer.valueOf(AppState.session.dhcp ? 0 : 1));
				writeWidget(SettingKey.sDockIp, formatIp(AppState.session.dockIp));
				writeWidget(SettingKey.sDockGate, formatIp(AppState.session.dockGate));
				writeWidget(SettingKey.sDockMask, formatIp(AppState.session.dockMask));
				writeWidget(SettingKey.sDockDns, formatIp(AppState.session.dockDns));
				writeWidget(SettingKey.sDockNetName, AppState.session.netName);
				writeWidget(SettingKey.iDockNetPort, Integer.valueOf(AppState.session.port));
				writeWidget(SettingKey.iDockNetTimeout, Integer.valueOf(AppState.session.netTimeout));
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Hides the license row, builds the connection list, shows the device name when known, and
		 * offers the DHCP block with its apply button only when session.canStart() is true and the
		 * update button only when mainController reports a firmware update.
		 */
		@Override
		final void stopScreens() {
			try {
				findView(R.id.dslicenserow).setVisibility(View.GONE);
				int type = AppState.session.connectType;
				boolean hasCurrent = type > 1;
				connectTypes = new ArrayList<String>();
				connectTypes.add("USB");
				connectTypes.add("Network");
				if (hasCurrent) {
					connectTypes.add(AppState.session.btName);
				}
				if (AppState.syncWorker != null) {
					AppState.syncWorker.getDeviceNames();
				}
				String[] deviceNames = AppState.syncWorker != null ? AppState.syncWorker.getDeviceNames() : null;
				if (deviceNames != null) {
					for (String name : deviceNames) {
						if (!hasCurrent || !name.equals(AppState.session.btName)) {
							connectTypes.add(name);
						}
					}
				}
				setSpinnerList(R.id.ds_connectspinner, connectTypes,
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Only position 1, Network, shows the name, port and timeout rows.
							int visibility = position == 1 ? View.VISIBLE : View.GONE;
							findView(R.id.ds_trnetName).setVisibility(visibility);
							findView(R.id.ds_trnetPort).setVisibility(visibility);
							findView(R.id.ds_trnetTimeout).setVisibility(visibility);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
				if (AppState.session.deviceName != null) {
					((TextView)findView(R.id.dsdevname)).setText(AppState.session.deviceName);
				}
				if (AppState.session.canStart()) {
					findView(R.id.ds_dhcpsetup).setVisibility(View.VISIBLE);
					setSpinnerListener(R.id.ds_dhcp, new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Any DHCP position other than 0 shows the static address rows.
							int visibility = position != 0 ? View.VISIBLE : View.GONE;
							findView(R.id.ds_ipsetup).setVisibility(visibility);
							findView(R.id.ds_gatesetup).setVisibility(visibility);
							findView(R.id.ds_masksetup).setVisibility(visibility);
							findView(R.id.ds_dnssetup).setVisibility(visibility);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					Button apply = (Button)findView(R.id.ds_savedhcp);
					apply.setVisibility(View.VISIBLE);
					apply.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The apply button asks first and then runs saveNetwork.
							MessageDialog.showYesNoDialog(
								AppState.getString2(R.string.e_ce_setup),
								new MessageDialog.DialogCallback() {
									@Override
									void onAlternate() {
										saveNetwork();
									}
								});
						}
					});
				}
				if (AppState.mainController.hasFirmwareUpdate()) {
					Button update = (Button)findView(R.id.ds_update);
					update.setVisibility(View.VISIBLE);
					update.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The license key is set from the license field only for the update
							// call and the previous key is put back afterwards, also when
							// applyUpdate fails.
							String previousLicense = AppState.session.licenseKey;
							try {
								AppState.session.licenseKey = (String)readWidget(SettingKey.sDockLicense);
								AppState.mainController.applyUpdate();
							}
							catch (Exception failure) {
								MessageDialog.showError(failure);
							}
							AppState.session.licenseKey = previousLicense;
						}
					});
				}
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}
	}

	/**
	 * Taxpayer data and fiscal license: id 0 edits AppState.settings and any other id
	 * tableSettings, and createPages builds only id 0. The license itself lives in
	 * AppState.session.fiscalLicense.
	 */
	private static final class FiscalServerPage extends SettingsPage {
		private boolean isPrimary;
		private AppState.Config config;

		FiscalServerPage(int id) {
			super(id);
			isPrimary = id == 0;
			config = isPrimary ? AppState.settings : AppState.tableSettings;
		}

		@Override
		final void resetDefaults() {
			config.taxpayerId = "";
			config.locationId = "";
			config.cashId = "";
			config.noDph = false;
			config.dontPrintDic = false;
			AppState.session.fiscalLicense = null;
		}

		@Override
		final void loadFromPrefs() {
			try {
				// The header is stored under the seetTaxpayerName key and shown in that key's
				// field.
				config.header = (String)readPref(SettingKey.seetTaxpayerName, config.header);
				config.taxpayerId = (String)readPref(SettingKey.seetTaxpayerId, config.taxpayerId);
				// The taxpayer id is upper-cased after loading, e.g. "cz123" becomes "CZ123"; null
				// stays null.
				if (config.taxpayerId != null) {
					config.taxpayerId = config.taxpayerId.toUpperCase();
				}
				config.locationId = (String)readPref(SettingKey.seetLocationId, config.locationId);
				config.cashId = (String)readPref(SettingKey.seetCashId, config.cashId);
				config.noDph = ((Boolean)readPref(SettingKey.beetNoDph, Boolean.valueOf(config.noDph))).booleanValue();
				config.dontPrintDic = ((Boolean)readPref(SettingKey.beetDontPrintDIC, Boolean.valueOf(config.dontPrintDic)))
					.booleanValue();
				AppState.session.fiscalLicense = (String)readPref(SettingKey.seetLicense, AppState.session.fiscalLicense);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Copies the seven fields with copyToPref; the upper-casing of the taxpayer id takes
		 * effect on the next load.
		 */
		@Override
		final void saveToPrefs() {
			try {
				copyToPref(SettingKey.seetTaxpayerName);
				copyToPref(SettingKey.seetTaxpayerId);
				copyToPref(SettingKey.seetLocationId);
				copyToPref(SettingKey.seetCashId);
				copyToPref(SettingKey.beetNoDph);
				copyToPref(SettingKey.beetDontPrintDIC);
				copyToPref(SettingKey.seetLicense);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void detach() {
			try {
				writeWidget(SettingKey.seetTaxpayerName, config.header);
				writeWidget(SettingKey.seetTaxpayerId, config.taxpayerId);
				writeWidget(SettingKey.seetLocationId, config.locationId);
				writeWidget(SettingKey.seetCashId, config.cashId);
				writeWidget(SettingKey.beetNoDph, Boolean.valueOf(config.noDph));
				writeWidget(SettingKey.beetDontPrintDIC, Boolean.valueOf(config.dontPrintDic));
				writeWidget(SettingKey.seetLicense, AppState.session.fiscalLicense);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Shows the device name row only when a device name is known, wires the update button when
		 * a firmware update exists, and while no fiscal license is stored watches the license
		 * field and wires the buy button; with a stored license the buy row is hidden.
		 */
		@Override
		final void stopScreens() {
			try {
				if (AppState.session.deviceName != null) {
					findView(R.id.fserver_dshasds).setVisibility(View.VISIBLE);
					((TextView)findView(R.id.fserver_dsdevname)).setText(AppState.session.deviceName);
				}
				else {
					findView(R.id.fserver_dshasds).setVisibility(View.GONE);
				}
				if (AppState.mainController.hasFirmwareUpdate()) {
					findView(R.id.fserver_ds_update_tr).setVisibility(View.VISIBLE);
					((Button)findView(R.id.fserver_ds_update)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The session license key is set to the serial extractSerial takes
							// from the license field only for the update, and the previous key is
							// restored afterwards, also on failure.
							String previousLicense = AppState.session.licenseKey;
							try {
								AppState.session.licenseKey = AppState.mainController.extractSerial((String)FiscalServerPage.this
									.readWidget(SettingKey.seetLicense));
								AppState.mainController.applyUpdate();
							}
							catch (Exception failure) {
								MessageDialog.showError(failure);
							}
							AppState.session.licenseKey = previousLicense;
						}
					});
				}
				if (AppState.session.fiscalLicense == null || AppState.session.fiscalLicense.isEmpty()) {
					((EditText)findView(R.id.fserver_dslicense)).addTextChangedListener(new LicenseWatcher());
					((Button)findView(R.id.fserver_eetBuyLicense)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// Opens a fixed web page with ACTION_VIEW, passing this package
								// name as the browser application id extra; failures show an error
								// dialog.
								Uri url = Uri.parse(
									"http://www.license-shop.example/buy/");
								Context ctx = FiscalServerPage.this.view.getContext();
								Intent intent = new Intent(Intent.ACTION_VIEW, url);
								intent.putExtra("com.android.browser.application_id", ctx.getPackageName());
								ctx.startActivity(intent);
							}
							catch (Exception failure) {
								MessageDialog.showError(failure);
							}
						}
					});
				}
				else {
					findView(R.id.fserver_eetBuyLicenseshow).setVisibility(View.GONE);
				}
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Hides the buy row as soon as the license field has any text and shows it again when the
		 * field becomes empty; errors are ignored.
		 */
		private final class LicenseWatcher implements TextWatcher {
			@Override
			public void afterTextChanged(Editable text) {
				try {
					findView(R.id.fserver_eetBuyLicenseshow)
						.setVisibility(text.length() > 0 ? View.GONE : View.VISIBLE);
				}
				catch (Exception ignored) {}
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {}
		}
	}

	/**
	 * Names of 16 goods groups kept in AppState.pendingArgs[0..15], one text field per group;
	 * pageId is -1, so the keys are bare ordinals.
	 */
	private static final class GoodsGroupsPage extends SettingsPage {
		/**
		 * Fills only null or empty names and never overwrites a given one: entries 0-12 get the
		 * generic group text, 13 the tare text (also when it holds the generic group text), 14 the
		 * not-defined text and 15 the not-active text. Example: pendingArgs[3] "" becomes the
		 * group text, while "Bakery" stays.
		 */
		@Override
		final void resetDefaults() {
			for (int index = 0; index < 13; ++index) {
				String value = AppState.pendingArgs[index];
				if (value == null || value.isEmpty()) {
					AppState.pendingArgs[index] = AppState.getString2(R.string.ggroup_group);
				}
			}
			String tare = AppState.pendingArgs[13];
			if (tare == null || tare.isEmpty() || tare.equals(AppState.getString2(R.string.ggroup_group))) {
				AppState.pendingArgs[13] = AppState.getString2(R.string.dep_tare);
			}
			String notDefined = AppState.pendingArgs[14];
			if (notDefined == null || notDefined.isEmpty()) {
				AppState.pendingArgs[14] = AppState.getString2(R.string.dep_notDefined);
			}
			String notActive = AppState.pendingArgs[15];
			if (notActive == null || notActive.isEmpty()) {
				AppState.pendingArgs[15] = AppState.getString2(R.string.dep_notActive);
			}
		}

		@Override
		final void loadFromPrefs() {
			try {
				AppState.pendingArgs[0] = (String)readPref(SettingKey.sgoodsGroup1, AppState.pendingArgs[0]);
				AppState.pendingArgs[1] = (String)readPref(SettingKey.sgoodsGroup2, AppState.pendingArgs[1]);
				AppState.pendingArgs[2] = (String)readPref(SettingKey.sgoodsGroup3, AppState.pendingArgs[2]);
				AppState.pendingArgs[3] = (String)readPref(SettingKey.sgoodsGroup4, AppState.pendingArgs[3]);
				AppState.pendingArgs[4] = (String)readPref(SettingKey.sgoodsGroup5, AppState.pendingArgs[4]);
				AppState.pendingArgs[5] = (String)readPref(SettingKey.sgoodsGroup6, AppState.pendingArgs[5]);
				AppState.pendingArgs[6] = (String)readPref(SettingKey.sgoodsGroup7, AppState.pendingArgs[6]);
				AppState.pendingArgs[7] = (String)readPref(SettingKey.sgoodsGroup8, AppState.pendingArgs[7]);
				AppState.pendingArgs[8] = (String)readPref(SettingKey.sgoodsGroup9, AppState.pendingArgs[8]);
				AppState.pendingArgs[9] = (String)readPref(SettingKey.sgoodsGroup10, AppState.pendingArgs[9]);
				AppState.pendingArgs[10] = (String)readPref(SettingKey.sgoodsGroup11, AppState.pendingArgs[10]);
				AppState.pendingArgs[11] = (String)readPref(SettingKey.sgoodsGroup12, AppState.pendingArgs[11]);
				AppState.pendingArgs[12] = (String)readPref(SettingKey.sgoodsGroup13, AppState.pendingArgs[12]);
				AppState.pendingArgs[13] = (String)readPref(SettingKey.sgoodsGroup14, AppState.pendingArgs[13]);
				AppState.pendingArgs[14] = (String)readPref(SettingKey.sgoodsGroup15, AppState.pendingArgs[14]);
				AppState.pendingArgs[15] = (String)readPref(SettingKey.sgoodsGroup16, AppState.pendingArgs[15]);
				// Run again after loading, so groups stored as empty text get their default names
				// back.
				resetDefaults();
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void saveToPrefs() {
			try {
				copyToPref(SettingKey.sgoodsGroup1);
				copyToPref(SettingKey.sgoodsGroup2);
				copyToPref(SettingKey.sgoodsGroup3);
				copyToPref(SettingKey.sgoodsGroup4);
				copyToPref(SettingKey.sgoodsGroup5);
				copyToPref(SettingKey.sgoodsGroup6);
				copyToPref(SettingKey.sgoodsGroup7);
				copyToPref(SettingKey.sgoodsGroup8);
				copyToPref(SettingKey.sgoodsGroup9);
				copyToPref(SettingKey.sgoodsGroup10);
				copyToPref(SettingKey.sgoodsGroup11);
				copyToPref(SettingKey.sgoodsGroup12);
				copyToPref(SettingKey.sgoodsGroup13);
				copyToPref(SettingKey.sgoodsGroup14);
				copyToPref(SettingKey.sgoodsGroup15);
				copyToPref(SettingKey.sgoodsGroup16);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void detach() {
			try {
				writeWidget(SettingKey.sgoodsGroup1, AppState.pendingArgs[0]);
				writeWidget(SettingKey.sgoodsGroup2, AppState.pendingArgs[1]);
				writeWidget(SettingKey.sgoodsGroup3, AppState.pendingArgs[2]);
				writeWidget(SettingKey.sgoodsGroup4, AppState.pendingArgs[3]);
				writeWidget(SettingKey.sgoodsGroup5, AppState.pendingArgs[4]);
				writeWidget(SettingKey.sgoodsGroup6, AppState.pendingArgs[5]);
				writeWidget(SettingKey.sgoodsGroup7, AppState.pendingArgs[6]);
				writeWidget(SettingKey.sgoodsGroup8, AppState.pendingArgs[7]);
				writeWidget(SettingKey.sgoodsGroup9, AppState.pendingArgs[8]);
				writeWidget(SettingKey.sgoodsGroup10, AppState.pendingArgs[9]);
				writeWidget(SettingKey.sgoodsGroup11, AppState.pendingArgs[10]);
				writeWidget(SettingKey.sgoodsGroup12, AppState.pendingArgs[11]);
				writeWidget(SettingKey.sgoodsGroup13, AppState.pendingArgs[12]);
				writeWidget(SettingKey.sgoodsGroup14, AppState.pendingArgs[13]);
				writeWidget(SettingKey.sgoodsGroup15, AppState.pendingArgs[14]);
				writeWidget(SettingKey.sgoodsGroup16, AppState.pendingArgs[15]);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Labels rows 1-15 with the group text and their number and row 16 with the not-active
		 * text.
		 */
		@Override
		final void stopScreens() {
			((TextView)findView(R.id.ggroup_0_s)).setText(AppState.getString2(R.string.ggroup_group) + " 1");
			((TextView)findView(R.id.ggroup_1_s)).setText(AppState.getString2(R.string.ggroup_group) + " 2");
			((TextView)findView(R.id.ggroup_2_s)).setText(AppState.getString2(R.string.ggroup_group) + " 3");
			((TextView)findView(R.id.ggroup_3_s)).setText(AppState.getString2(R.string.ggroup_group) + " 4");
			((TextView)findView(R.id.ggroup_4_s)).setText(AppState.getString2(R.string.ggroup_group) + " 5");
			((TextView)findView(R.id.ggroup_5_s)).setText(AppState.getString2(R.string.ggroup_group) + " 6");
			((TextView)findView(R.id.ggroup_6_s)).setText(AppState.getString2(R.string.ggroup_group) + " 7");
			((TextView)findView(R.id.ggroup_7_s)).setText(AppState.getString2(R.string.ggroup_group) + " 8");
			((TextView)findView(R.id.ggroup_8_s)).setText(AppState.getString2(R.string.ggroup_group) + " 9");
			((TextView)findView(R.id.ggroup_9_s)).setText(AppState.getString2(R.string.ggroup_group) + " 10");
			((TextView)findView(R.id.ggroup_10_s)).setText(AppState.getString2(R.string.ggroup_group) + " 11");
			((TextView)findView(R.id.ggroup_11_s)).setText(AppState.getString2(R.string.ggroup_group) + " 12");
			((TextView)findView(R.id.ggroup_12_s)).setText(AppState.getString2(R.string.ggroup_group) + " 13");
			((TextView)findView(R.id.ggroup_13_s)).setText(AppState.getString2(R.string.ggroup_group) + " 14");
			((TextView)findView(R.id.ggroup_14_s)).setText(AppState.getString2(R.string.ggroup_group) + " 15");
			((TextView)findView(R.id.ggroup_15_s)).setText(AppState.getString2(R.string.dep_notActive) + " 16");
		}
	}

	/**
	 * Theme and key display flags kept in AppState fields; load, save and detach use the same
	 * pairing: iInterfaceTheme–toggleState, bKeyIcons–debugEnabled, bKeyArts–resumePending,
	 * bShowKeys–showKeys, bShowHotKeys–retryEnabled and bColoredKeys–coloredKeys.
	 */
	private static final class InterfacePage extends SettingsPage {
		/**
		 * Theme 0 with all five flags on.
		 */
		@Override
		final void resetDefaults() {
			AppState.toggleState = 0;
			AppState.debugEnabled = true;
			AppState.showKeys = true;
			AppState.resumePending = true;
			AppState.retryEnabled = true;
			AppState.coloredKeys = true;
		}

		@Override
		final void loadFromPrefs() {
			try {
				AppState.toggleState = ((Integer)readPref(SettingKey.iInterfaceTheme, Integer.valueOf(AppState.toggleState)))
					.intValue();
				AppState.debugEnabled = ((Boolean)readPref(SettingKey.bKeyIcons, Boolean.valueOf(AppState.debugEnabled)))
					.booleanValue();
				AppState.resumePending = ((Boolean)readPref(SettingKey.bKeyArts, Boolean.valueOf(AppState.resumePending)))
					.booleanValue();
				AppState.showKeys = ((Boolean)readPref(SettingKey.bShowKeys, Boolean.valueOf(AppState.showKeys)))
					.booleanValue();
				AppState.retryEnabled = ((Boolean)readPref(SettingKey.bShowHotKeys, Boolean.valueOf(AppState.retryEnabled)))
					.booleanValue();
				AppState.coloredKeys = ((Boolean)readPref(SettingKey.bColoredKeys, Boolean.valueOf(AppState.coloredKeys)))
					.booleanValue();
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void saveToPrefs() {
			try {
				copyToPref(SettingKey.iInterfaceTheme);
				copyToPref(SettingKey.bKeyIcons);
				copyToPref(SettingKey.bKeyArts);
				copyToPref(SettingKey.bShowKeys);
				copyToPref(SettingKey.bShowHotKeys);
				copyToPref(SettingKey.bColoredKeys);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Before filling the widgets, writes the app's versionName from PackageManager into the
		 * version label, with a suffix chosen by AppState.cloud2 and AppState.debugCloud.
		 */
		@Override
		final void detach() {
			try {
				PackageInfo info = Application.Screen.getCurrentActivity()
					.getPackageManager().getPackageInfo(Application.Screen.getCurrentActivity().getPackageName(), 0);
				if (AppState.cloud2) {
					((TextView)findView(R.id.ii_version)).setText(" " + info.versionName + ",Cloud2");
				}
				else {
					((TextView)findView(R.id.ii_version))
						.setText(" " + info.versionName + (AppState.debugCloud ? ",DebugCloud" : ""));
				}
				writeWidget(SettingKey.iInterfaceTheme, Integer.valueOf(AppState.toggleState));
				writeWidget(SettingKey.bKeyIcons, Boolean.valueOf(AppState.debugEnabled));
				writeWidget(SettingKey.bKeyArts, Boolean.valueOf(AppState.resumePending));
				writeWidget(SettingKey.bShowKeys, Boolean.valueOf(AppState.showKeys));
				writeWidget(SettingKey.bShowHotKeys, Boolean.valueOf(AppState.retryEnabled));
				writeWidget(SettingKey.bColoredKeys, Boolean.valueOf(AppState.coloredKeys));
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Theme entries come from R.array.app_themes; the stored value is the spinner position.
		 */
		@Override
		final void stopScreens() {
			try {
				setSpinnerArray(R.id.ii_interfacespinner,
					Application.Screen.getAppResources().getStringArray(R.array.app_themes), null);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}
	}

	/**
	 * Receipt printer settings: id 0 edits AppState.settings and id 1 tableSettings; createPages
	 * shows id 0 and hides id 1. Printer types come from AppState.headItems; ports are four serial
	 * ports plus, for type code 5, named devices.
	 */
	private static final class PrinterPage extends SettingsPage {
		private boolean isPrimary;
		private AppState.Config config;
		/**
		 * Set right before a programmatic port selection so the listener callback it causes does
		 * not overwrite portIndex; the listener clears it again.
		 */
		private boolean ignoreSelect = false;
		/**
		 * 1-based port choice; 0 or less means take config.port.
		 */
		private int portIndex = 0;
		/**
		 * Type code for each spinner position: position 0 code 0, position 1 code 1 on the primary
		 * page only, then headItems ids.
		 */
		private ArrayList<Integer> typeCodes;
		private ArrayList<String> portLabels;

		PrinterPage(int id) {
			super(id);
			isPrimary = id == 0;
			config = isPrimary ? AppState.settings : AppState.tableSettings;
		}

		/**
		 * Maps the current type position to its code; the list must already have been built by
		 * stopScreens.
		 */
		private final int selectedPrinterType() {
			return typeCodes.get(((Integer)readWidget(SettingKey.iprinterType)).intValue()).intValue();
		}

		/**
		 * Lists four serial ports with status text; for type code 5 it adds the saved name when
		 * config.port is 5, then names from syncWorker, reportWorker and timerTask, skipping
		 * copies of the saved name. For other types a port above 4 falls back to 1. The position
		 * selected is port minus one, so config.port 5 with a saved name selects that name, the
		 * first entry after the serial ports.
		 */
		private final void refreshPorts() {
			if (portIndex <= 0) {
				portIndex = config.port;
			}
			int selectedPort = portIndex;
			String[] ports = Application.Screen.getAppResources().getStringArray(R.array.printerport);
			portLabels = new ArrayList<String>();
			for (int index = 0; index < 4; ++index) {
				portLabels.add(ports[index] + " - " + AppState.mainController.statusText(index + 1));
			}
			if (selectedPrinterType() == 5) {
				boolean hasTerminalName = config.port == 5 && config.portName != null && !config.portName.isEmpty();
				if (hasTerminalName) {
					portLabels.add(config.portName);
				}
				String[] windowsNames = AppState.syncWorker != null ? AppState.syncWorker.getDeviceNames() : null;
				if (windowsNames != null) {
					for (String name : windowsNames) {
						if (!hasTerminalName || !name.equals(config.portName)) {
							portLabels.add(name);
						}
					}
				}
				String[] bluetoothNames = AppState.reportWorker != null ? AppState.reportWorker.getWritablePaths() : null;
				if (bluetoothNames != null) {
					for (String name : bluetoothNames) {
						if (!hasTerminalName || !name.equals(config.portName)) {
							portLabels.add(name);
						}
					}
				}
				if (AppState.timerTask != null) {
					for (int index = 0; index < AppState.timerTask.deviceList.size(); ++index) {
						String name = AppState.timerTask.deviceList.get(index);
						if (!hasTerminalName || !name.equals(config.portName)) {
							portLabels.add(name);
						}
					}
				}
			}
			else if (selectedPort > 4) {
				selectedPort = 1;
			}
			// A pick by the user sets portIndex to position plus one, e.g. position 0 gives port
			// 1.
			setSpinnerList(R.id.portspinner, portLabels, new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
					if (!ignoreSelect) {
						portIndex = index + 1;
					}
					ignoreSelect = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			// Set immediately before the selection so the callback it triggers is ignored.
			ignoreSelect = true;
			writeWidget(SettingKey.iprinterPort, Integer.valueOf(selectedPort - 1));
		}

		/**
		 * No printer, port 1, code page 18, and every header and footer line empty at normal size.
		 */
		@Override
		final void resetDefaults() {
			boolean primary = isPrimary;
			config.printerType = 0;
			config.port = 1;
			config.portName = "";
			config.columns = 0;
			config.codePage = 18;
			config.codePage1251 = false;
			config.printBarcode = 0;
			config.checkPaper = 0;
			config.cutPaper = 0;
			config.lines.head1.text = null;
			config.lines.head2.text = null;
			config.lines.head3.text = null;
			config.lines.head4.text = null;
			config.lines.tail1.text = null;
			config.lines.tail2.text = null;
			config.lines.tail3.text = null;
			config.lines.head1.doubleHeight = false;
			config.lines.head2.doubleHeight = false;
			config.lines.head3.doubleHeight = false;
			config.lines.head4.doubleHeight = false;
			config.lines.tail1.doubleHeight = false;
			config.lines.tail2.doubleHeight = false;
			config.lines.tail3.doubleHeight = false;
			config.lines.head1.doubleWidth = false;
			config.lines.head2.doubleWidth = false;
			config.lines.head3.doubleWidth = false;
			config.lines.head4.doubleWidth = false;
			config.lines.tail1.doubleWidth = false;
			config.lines.tail2.doubleWidth = false;
			config.lines.tail3.doubleWidth = false;
		}

		/**
		 * Each value falls back to the current config value reset by resetDefaults; the header and
		 * footer texts and their double-height and double-width flags map one to one to the sHead,
		 * sTail, bHead and bTail keys.
		 */
		@Override
		final void loadFromPrefs() {
			try {
				config.printerType = ((Integer)readPref(SettingKey.iprinterType, config.printerType)).intValue();
				config.port = ((Integer)readPref(SettingKey.iprinterPort, config.port)).intValue();
				config.portName = (String)readPref(SettingKey.sPrinterbtName, config.portName);
				config.columns = ((Integer)readPref(SettingKey.iprintWidth, config.columns)).intValue();
				config.codePage = ((Integer)readPref(SettingKey.icodePage, config.codePage)).intValue();
				config.codePage1251 = ((Boolean)readPref(SettingKey.bcodePage1251, Boolean.valueOf(config.codePage1251)))
					.booleanValue();
				config.printBarcode = ((Integer)readPref(SettingKey.iprintBarCode, config.printBarcode)).intValue();
				config.checkPaper = ((Integer)readPref(SettingKey.icheckPaper, config.checkPaper)).intValue();
				config.cutPaper = ((Integer)readPref(SettingKey.icutPaper, config.cutPaper)).intValue();
				config.lines.head1.text = (String)readPref(SettingKey.sHead1, config.lines.head1.text);
				config.lines.head2.text = (String)readPref(SettingKey.sHead2, config.lines.head2.text);
				config.lines.head3.text = (String)readPref(SettingKey.sHead3, config.lines.head3.text);
				config.lines.head4.text = (String)readPref(SettingKey.sHead4, config.lines.head4.text);
				config.lines.tail1.text = (String)readPref(SettingKey.sTail1, config.lines.tail1.text);
				config.lines.tail2.text = (String)readPref(SettingKey.sTail2, config.lines.tail2.text);
				config.lines.tail3.text = (String)readPref(SettingKey.sTail3, config.lines.tail3.text);
				config.lines.head1.doubleHeight = ((Boolean)readPref(SettingKey.bHead1dh,
					Boolean.valueOf(config.lines.head1.doubleHeight))).booleanValue();
				config.lines.head2.doubleHeight = ((Boolean)readPref(SettingKey.bHead2dh,
					Boolean.valueOf(config.lines.head2.doubleHeight))).booleanValue();
				config.lines.head3.doubleHeight = ((Boolean)readPref(SettingKey.bHead3dh,
					Boolean.valueOf(config.lines.head3.doubleHeight))).booleanValue();
				config.lines.head4.doubleHeight = ((Boolean)readPref(SettingKey.bHead4dh,
					Boolean.valueOf(config.lines.head4.doubleHeight))).booleanValue();
				config.lines.tail1.doubleHeight = ((Boolean)readPref(SettingKey.bTail1dh,
					Boolean.valueOf(config.lines.tail1.doubleHeight))).booleanValue();
				config.lines.tail2.doubleHeight = ((Boolean)readPref(SettingKey.bTail2dh,
					Boolean.valueOf(config.lines.tail2.doubleHeight))).booleanValue();
				config.lines.tail3.doubleHeight = ((Boolean)readPref(SettingKey.bTail3dh,
					Boolean.valueOf(config.lines.tail3.doubleHeight))).booleanValue();
				config.lines.head1.doubleWidth = ((Boolean)readPref(SettingKey.bHead1dw,
					Boolean.valueOf(config.lines.head1.doubleWidth))).booleanValue();
				config.lines.head2.doubleWidth = ((Boolean)readPref(SettingKey.bHead2dw,
					Boolean.valueOf(config.lines.head2.doubleWidth))).booleanValue();
				config.lines.head3.doubleWidth = ((Boolean)readPref(SettingKey.bHead3dw,
					Boolean.valueOf(config.lines.head3.doubleWidth))).booleanValue();
				config.lines.head4.doubleWidth = ((Boolean)readPref(SettingKey.bHead4dw,
					Boolean.valueOf(config.lines.head4.doubleWidth))).booleanValue();
				config.lines.tail1.doubleWidth = ((Boolean)readPref(SettingKey.bTail1dw,
					Boolean.valueOf(config.lines.tail1.doubleWidth))).booleanValue();
				config.lines.tail2.doubleWidth = ((Boolean)readPref(SettingKey.bTail2dw,
					Boolean.valueOf(config.lines.tail2.doubleWidth))).booleanValue();
				config.lines.tail3.doubleWidth = ((Boolean)readPref(SettingKey.bTail3dw,
					Boolean.valueOf(config.lines.tail3.doubleWidth))).booleanValue();
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void onReattach() {}

		/**
		 * The stored port is position plus one, except that positions 4 and above are named
		 * devices: their label goes to sPrinterbtName and the port becomes 5. Example: position 2
		 * stores port 3; position 6 stores portLabels.get(6) and port 5.
		 */
		@Override
		final void saveToPrefs() {
			try {
				if (view == null) {
					return;
				}
				int selectedType = selectedPrinterType();
				writePref(SettingKey.iprinterType, Integer.valueOf(selectedType));
				int selectedPort = ((Integer)readWidget(SettingKey.iprinterPort)).intValue();
				if (selectedPort >= 4) {
					writePref(SettingKey.sPrinterbtName, portLabels.get(selectedPort));
					selectedPort = 4;
				}
				writePref(SettingKey.iprinterPort, Integer.valueOf(selectedPort + 1));
				copyToPref(SettingKey.bcodePage1251);
				copyToPref(SettingKey.iprintBarCode);
				copyToPref(SettingKey.icheckPaper);
				copyToPref(SettingKey.icutPaper);
				copyToPref(SettingKey.icodePage);
				copyToPref(SettingKey.iprintWidth);
				copyToPref(SettingKey.sHead1);
				copyToPref(SettingKey.sHead2);
				copyToPref(SettingKey.sHead3);
				copyToPref(SettingKey.sHead4);
				copyToPref(SettingKey.sTail1);
				copyToPref(SettingKey.sTail2);
				copyToPref(SettingKey.sTail3);
				copyToPref(SettingKey.bHead1dh);
				copyToPref(SettingKey.bHead2dh);
				copyToPref(SettingKey.bHead3dh);
				copyToPref(SettingKey.bHead4dh);
				copyToPref(SettingKey.bTail1dh);
				copyToPref(SettingKey.bTail2dh);
				copyToPref(SettingKey.bTail3dh);
				copyToPref(SettingKey.bHead1dw);
				copyToPref(SettingKey.bHead2dw);
				copyToPref(SettingKey.bHead3dw);
				copyToPref(SettingKey.bHead4dw);
				copyToPref(SettingKey.bTail1dw);
				copyToPref(SettingKey.bTail2dw);
				copyToPref(SettingKey.bTail3dw);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Selects the type position whose code equals config.printerType, or position 0 for an
		 * unknown code; the port spinner is left to refreshPorts, which the type listener runs.
		 */
		@Override
		final void detach() {
			try {
				if (view == null) {
					return;
				}
				int index;
				for (index = 0; index < typeCodes.size() && typeCodes.get(index).intValue() != config.printerType;
					++index) {}
				if (index >= typeCodes.size()) {
					index = 0;
				}
				writeWidget(SettingKey.iprinterType, Integer.valueOf(index));
				writeWidget(SettingKey.iprintWidth, Integer.valueOf(config.columns));
				writeWidget(SettingKey.icodePage, Integer.valueOf(config.codePage));
				writeWidget(SettingKey.bcodePage1251, Boolean.valueOf(config.codePage1251));
				writeWidget(SettingKey.iprintBarCode, Integer.valueOf(config.printBarcode));
				writeWidget(SettingKey.icheckPaper, Integer.valueOf(config.checkPaper));
				writeWidget(SettingKey.icutPaper, Integer.valueOf(config.cutPaper));
				writeWidget(SettingKey.sHead1, config.lines.head1.text);
				writeWidget(SettingKey.sHead2, config.lines.head2.text);
				writeWidget(SettingKey.sHead3, config.lines.head3.text);
				writeWidget(SettingKey.sHead4, config.lines.head4.text);
				writeWidget(SettingKey.sTail1, config.lines.tail1.text);
				writeWidget(SettingKey.sTail2, config.lines.tail2.text);
				writeWidget(SettingKey.sTail3, config.lines.tail3.text);
				writeWidget(SettingKey.bHead1dh, Boolean.valueOf(config.lines.head1.doubleHeight));
				writeWidget(SettingKey.bHead2dh, Boolean.valueOf(config.lines.head2.doubleHeight));
				writeWidget(SettingKey.bHead3dh, Boolean.valueOf(config.lines.head3.doubleHeight));
				writeWidget(SettingKey.bHead4dh, Boolean.valueOf(config.lines.head4.doubleHeight));
				writeWidget(SettingKey.bTail1dh, Boolean.valueOf(config.lines.tail1.doubleHeight));
				writeWidget(SettingKey.bTail2dh, Boolean.valueOf(config.lines.tail2.doubleHeight));
				writeWidget(SettingKey.bTail3dh, Boolean.valueOf(config.lines.tail3.doubleHeight));
				writeWidget(SettingKey.bHead1dw, Boolean.valueOf(config.lines.head1.doubleWidth));
				writeWidget(SettingKey.bHead2dw, Boolean.valueOf(config.lines.head2.doubleWidth));
				writeWidget(SettingKey.bHead3dw, Boolean.valueOf(config.lines.head3.doubleWidth));
				writeWidget(SettingKey.bHead4dw, Boolean.valueOf(config.lines.head4.doubleWidth));
				writeWidget(SettingKey.bTail1dw, Boolean.valueOf(config.lines.tail1.doubleWidth));
				writeWidget(SettingKey.bTail2dw, Boolean.valueOf(config.lines.tail2.doubleWidth));
				writeWidget(SettingKey.bTail3dw, Boolean.valueOf(config.lines.tail3.doubleWidth));
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Builds the type spinner with a listener that shows only the rows the chosen printer
		 * supports and then rebuilds the ports, and fills the code page spinner from
		 * R.array.codepage.
		 */
		@Override
		final void stopScreens() {
			try {
				typeCodes = new ArrayList<Integer>();
				String[] labels = Application.Screen.getAppResources().getStringArray(R.array.printertype);
				ArrayList<String> names = new ArrayList<String>();
				names.add(labels[0]);
				typeCodes.add(Integer.valueOf(0));
				if (isPrimary) {
					names.add(labels[1]);
					typeCodes.add(Integer.valueOf(1));
				}
				for (AppState.ListItem item = AppState.headItems; item != null; item = item.next) {
					names.add(item.label);
					typeCodes.add(Integer.valueOf(item.id));
				}
				setSpinnerList(R.id.printerspinner, names, new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						try {
							View strings = findView(R.id.printer_strings);
							View textwidth = findView(R.id.printer_textwidth_tr);
							View port = findView(R.id.printer_port_tr);
							View code1 = findView(R.id.printer_code_tr1);
							View code2 = findView(R.id.printer_code_tr2);
							View barprint = findView(R.id.printer_barprint);
							AppState.ListItem printer = null;
							int selectedType = position;
							// On the primary page position 1 stands for config.builtinType and has
							// no port row; other non-zero positions map through typeCodes and show
							// the port row unless the printer turns out to have no port.
							if (selectedType == 1 && isPrimary) {
								selectedType = config.builtinType;
								port.setVisibility(View.GONE);
							}
							else if (selectedType != 0) {
								selectedType = typeCodes.get(selectedType).intValue();
								port.setVisibility(View.VISIBLE);
							}
							else {
								port.setVisibility(View.GONE);
							}
							// The type code is looked up in headItems; no match, including code 0,
							// hides every option row.
							if (selectedType != 0) {
								for (printer = AppState.headItems; printer != null && printer.id != selectedType;
									printer = printer.next) {}
							}
							if (printer == null) {
								strings.setVisibility(View.GONE);
								textwidth.setVisibility(View.GONE);
								code1.setVisibility(View.GONE);
								code2.setVisibility(View.GONE);
								barprint.setVisibility(View.GONE);
								findView(R.id.printers_checkpaper).setVisibility(View.GONE);
								findView(R.id.printers_cutpaper).setVisibility(View.GONE);
							}
							else {
								if (!printer.hasPort) {
									port.setVisibility(View.GONE);
								}
								// The check-paper row is shown only for printer id 5.
								findView(R.id.printers_checkpaper)
									.setVisibility(printer.id == 5 ? View.VISIBLE : View.GONE);
								if (printer.hasLines) {
									strings.setVisibility(View.VISIBLE);
								}
								else {
									strings.setVisibility(View.GONE);
								}
								if (printer.hasTextWidth) {
									textwidth.setVisibility(View.VISIBLE);
								}
								else {
									textwidth.setVisibility(View.GONE);
								}
								if (printer.hasBarcode) {
									barprint.setVisibility(View.VISIBLE);
								}
								else {
									barprint.setVisibility(View.GONE);
								}
								if (printer.hasCodePage) {
									code1.setVisibility(View.VISIBLE);
									code2.setVisibility(View.VISIBLE);
								}
								else {
									code1.setVisibility(View.GONE);
									code2.setVisibility(View.GONE);
								}
							}
							refreshPorts();
						}
						catch (Exception failure) {
							AppState.logError(failure);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				setSpinnerResource(R.id.codespinner, R.array.codepage, null);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}
	}

	/**
	 * Edits the settings_other layout: scales type and port plus payment, discount and comment
	 * options, all kept in AppState fields. Scales types come from AppState.pageItems, with
	 * position 0 meaning no scales.
	 */
	private static final class ScalesPage extends SettingsPage {
		private ArrayList<Integer> scaleCodes;

		@Override
		final void resetDefaults() {
			AppState.modeIndex = 0;
			AppState.startCount = 1;
			AppState.prefsName = "";
			AppState.pageIndex = 0;
			AppState.screenCount = 1;
			AppState.maxOutput = 0;
			try {
				// The default for maxOutput is parsed from a string resource; if parsing fails it
				// stays 0.
				AppState.maxOutput = Integer.valueOf(AppState.getString2(R.string.default_ipayRounding));
			}
			catch (Exception ignored) {}
			AppState.syncing = true;
			AppState.canShowMenu = false;
			AppState.dataReady = false;
			AppState.storageReady = true;
			AppState.storageRoot = "";
			AppState.backupPath = "";
			AppState.loggedIn = true;
			AppState.canWrite = true;
			AppState.pendingFlush = false;
			AppState.hidden = false;
		}

		@Override
		final void loadFromPrefs() {
			try {
				AppState.modeIndex = ((Integer)readPref
					(SettingKey.iScalesType, Integer.valueOf(AppState.modeIndex))).intValue();
				AppState.modeIndex = 0;
				AppState.startCount = ((Integer)readPref
					(SettingKey.iScalesPort, Integer.valueOf(AppState.startCount))).intValue();
				AppState.prefsName = (String)readPref(SettingKey.sScalesBar, AppState.prefsName);
				AppState.pageIndex = ((Integer)readPref(
					SettingKey.iCheckRests, Integer.valueOf(AppState.pageIndex))).intValue();
				AppState.screenCount = ((Integer)readPref(
					SettingKey.idiscountRounding, Integer.valueOf(AppState.screenCount))).intValue();
				AppState.screenCount = 1;
				AppState.maxOutput = ((Integer)readPref(
					SettingKey.ipayRounding, Integer.valueOf(AppState.maxOutput))).intValue();
				AppState.pendingFlush = ((Boolean)readPref(
					SettingKey.bcardPayRounding, Boolean.valueOf(AppState.pendingFlush))).booleanValue();
				AppState.syncing = ((Boolean)readPref(
					SettingKey.bdiscountPercentString, Boolean.valueOf(AppState.syncing))).booleanValue();
				AppState.canShowMenu = ((Boolean)readPref(
					SettingKey.bconfirmPayment, Boolean.valueOf(AppState.canShowMenu))).booleanValue();
				AppState.dataReady = ((Boolean)readPref(
					SettingKey.bcommentPayment, Boolean.valueOf(AppState.dataReady))).booleanValue();
				AppState.canWrite = ((Boolean)readPref(
					SettingKey.baddArtOnthefly, Boolean.valueOf(AppState.canWrite))).booleanValue();
				AppState.storageReady = ((Boolean)readPref(
					SettingKey.bprintComment, Boolean.valueOf(AppState.storageReady))).booleanValue();
				AppState.storageRoot = (String)readPref(SettingKey.fixDiscountBar, AppState.storageRoot);
				AppState.backupPath = (String)readPref(SettingKey.varDiscountBar, AppState.backupPath);
				AppState.backupPath = "";
				AppState.loggedIn = ((Boolean)readPref(
					SettingKey.bDiscountOnPBC, Boolean.valueOf(AppState.loggedIn))).booleanValue();
				AppState.hidden = ((Boolean)readPref(
					SettingKey.bNegativeAmounts, Boolean.valueOf(AppState.hidden))).booleanValue();
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Stores the scales type as its code and the port as spinner position plus one, so
		 * position 0 stores 1; the other options go through copyToPref.
		 */
		@Override
		final void saveToPrefs() {
			try {
				writePref(SettingKey.iScalesType,
					scaleCodes.get(((Integer)readWidget(SettingKey.iScalesType)).intValue()));
				writePref(SettingKey.iScalesPort, Integer.valueOf(
					((Integer)readWidget(SettingKey.iScalesPort)).intValue() + 1));
				copyToPref(SettingKey.sScalesBar);
				copyToPref(SettingKey.iCheckRests);
				copyToPref(SettingKey.idiscountRounding);
				copyToPref(SettingKey.ipayRounding);
				copyToPref(SettingKey.bcardPayRounding);
				copyToPref(SettingKey.bdiscountPercentString);
				copyToPref(SettingKey.bconfirmPayment);
				copyToPref(SettingKey.bcommentPayment);
				copyToPref(SettingKey.baddArtOnthefly);
				copyToPref(SettingKey.bprintComment);
				copyToPref(SettingKey.fixDiscountBar);
				copyToPref(SettingKey.varDiscountBar);
				copyToPref(SettingKey.bDiscountOnPBC);
				copyToPref(SettingKey.bNegativeAmounts);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * An unknown modeIndex is reset to 0 and shows position 0; the port spinner position is
		 * startCount minus one.
		 */
		@Override
		final void detach() {
			try {
				int index;
				for (index = 0; index < scaleCodes.size()
					&& scaleCodes.get(index).intValue() != AppState.modeIndex; ++index) {}
				if (index >= scaleCodes.size()) {
					AppState.modeIndex = 0;
					index = 0;
				}
				writeWidget(SettingKey.iScalesType, Integer.valueOf(index));
				writeWidget(SettingKey.iScalesPort, Integer.valueOf(AppState.startCount - 1));
				writeWidget(SettingKey.sScalesBar, AppState.prefsName);
				writeWidget(SettingKey.iCheckRests, Integer.valueOf(AppState.pageIndex));
				writeWidget(SettingKey.idiscountRounding, Integer.valueOf(AppState.screenCount));
				writeWidget(SettingKey.ipayRounding, Integer.valueOf(AppState.maxOutput));
				writeWidget(SettingKey.bcardPayRounding, Boolean.valueOf(AppState.pendingFlush));
				writeWidget(SettingKey.bdiscountPercentString, Boolean.valueOf(AppState.syncing));
				writeWidget(SettingKey.bconfirmPayment, Boolean.valueOf(AppState.canShowMenu));
				writeWidget(SettingKey.bcommentPayment, Boolean.valueOf(AppState.dataReady));
				writeWidget(SettingKey.baddArtOnthefly, Boolean.valueOf(AppState.canWrite));
				writeWidget(SettingKey.bprintComment, Boolean.valueOf(AppState.storageReady));
				writeWidget(SettingKey.fixDiscountBar, AppState.storageRoot);
				writeWidget(SettingKey.varDiscountBar, AppState.backupPath);
				writeWidget(SettingKey.bDiscountOnPBC, Boolean.valueOf(AppState.loggedIn));
				writeWidget(SettingKey.bNegativeAmounts, Boolean.valueOf(AppState.hidden));
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Builds four port labels with status text and the scales type list with scaleCodes in
		 * step; the options block is shown only for a real scales type, not position 0.
		 */
		@Override
		final void stopScreens() {
			try {
				String[] ports = Application.Screen.getAppResources().getStringArray(R.array.printerport);
				ArrayList<String> portNames = new ArrayList<String>();
				for (int index = 0; index < 4; ++index) {
					portNames.add(ports[index] + " - " + AppState.mainController.statusText(index + 1));
				}
				setSpinnerList(R.id.scalesportspinner, portNames, null);
				scaleCodes = new ArrayList<Integer>();
				ArrayList<String> scaleNames = new ArrayList<String>();
				scaleNames.add(AppState.getString2(R.string.other_scales_absent));
				scaleCodes.add(Integer.valueOf(0));
				for (AppState.ListItem item = AppState.pageItems; item != null; item = item.next) {
					scaleNames.add(item.label);
					scaleCodes.add(Integer.valueOf(item.id));
				}
				setSpinnerList(R.id.scalesspinner, scaleNames, new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						try {
							findView(R.id.scalesoptions)
								.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
						}
						catch (Exception failure) {
							AppState.logError(failure);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}
	}

	/**
	 * Server connection settings kept in AppState fields, with pageId -1; load, save and detach
	 * pair each key with the same field.
	 */
	private static final class ServerPage extends SettingsPage {
		/**
		 * The registration rows are shown only while the server id field is empty; errors are
		 * ignored.
		 */
		private final void updateVisibility() {
			try {
				boolean empty = ((EditText)findView(SettingKey.sServerId.resourceId)).getText().toString().isEmpty();
				findView(R.id.server_register_ll).setVisibility(empty ? View.VISIBLE : View.GONE);
				findView(R.id.server_register_nebo).setVisibility(!empty ? View.GONE : View.VISIBLE);
			}
			catch (Exception ignored) {}
		}

		/**
		 * The device name is "Android" plus a number from 10,000,000 to 99,999,998, since
		 * nextInt(89_999_999) gives 0 to 89,999,998; the port defaults to 11111 and the timeout to
		 * 500.
		 */
		@Override
		final void resetDefaults() {
			AppState.stopped = false;
			AppState.closing = false;
			AppState.versionName = "pos-server.example";
			AppState.maxRetries = 11_111;
			AppState.devName = "Android" + String.valueOf(new Random().nextInt(89_999_999) + 10_000_000);
			AppState.tablesPath = AppState.getString2(R.string.s_defaultsection);
			AppState.lastError = "";
			AppState.lastIndex = 500;
			AppState.profileLoaded = false;
			AppState.cellSize = 5;
			AppState.sliceCount = 0;
			AppState.ready = false;
			AppState.autoSelect = true;
			AppState.busy = true;
			AppState.tablesDirty = false;
			AppState.columnCount = 1;
			AppState.rowCount = 0;
			AppState.prefix = "";
			AppState.suffix = "";
		}

		/**
		 * Each value falls back to its just-reset default. The section name is skipped while
		 * firstRun is true, a null id or PIN becomes empty, a blank device name or section is
		 * regenerated, and a port of 0 or less returns to 11111. The bcOnLine, bcByCheck and
		 * bcByTime values are then forced to false.
		 */
		@Override
		final void loadFromPrefs() {
			try {
				AppState.stopped = ((Boolean)readPref
					(SettingKey.bServer, Boolean.valueOf(AppState.stopped))).booleanValue();
				AppState.closing = ((Boolean)readPref(SettingKey.bAPIv2, Boolean.valueOf(
					AppState.stopped))).booleanValue();
				AppState.versionName = (String)readPref(SettingKey.sServerAddr, AppState.versionName);
				AppState.maxRetries = ((Integer)readPref(
					SettingKey.iserverPort, Integer.valueOf(AppState.maxRetries))).intValue();
				AppState.devName = (String)readPref(SettingKey.sDevName, AppState.devName);
				if (!Flags.firstRun) {
					AppState.tablesPath = (String)readPref(
						SettingKey.sSectionName, AppState.tablesPath);
				}
				AppState.lastError = (String)readPref(SettingKey.sServerPassword, AppState.lastError);
				AppState.lastIndex = ((Integer)readPref(
					SettingKey.iServerTimeout, Integer.valueOf(AppState.lastIndex))).intValue();
				AppState.profileLoaded = ((Boolean)readPref(
					SettingKey.bcOnLine, Boolean.valueOf(AppState.profileLoaded))).booleanValue();
				AppState.cellSize = ((Integer)readPref(
					SettingKey.iRestsReload, Integer.valueOf(AppState.cellSize))).intValue();
				AppState.sliceCount = ((Integer)readPref(
					SettingKey.iProtocolsUpload, Integer.valueOf(AppState.sliceCount))).intValue();
				AppState.ready = ((Boolean)readPref(
					SettingKey.bcByCheck, Boolean.valueOf(AppState.ready))).booleanValue();
				AppState.autoSelect = ((Boolean)readPref(
					SettingKey.bcBeginWork, Boolean.valueOf(AppState.autoSelect))).booleanValue();
				AppState.busy = ((Boolean)readPref(
					SettingKey.bcBySession, Boolean.valueOf(AppState.busy))).booleanValue();
				AppState.tablesDirty = ((Boolean)readPref(
					SettingKey.bcByTime, Boolean.valueOf(AppState.tablesDirty))).booleanValue();
				AppState.columnCount = ((Integer)readPref(
					SettingKey.icTimeMinutes, Integer.valueOf(AppState.columnCount))).intValue();
				AppState.rowCount = ((Integer)readPref(
					SettingKey.iConnectThru, Integer.valueOf(AppState.rowCount))).intValue();
				AppState.prefix = (String)readPref(SettingKey.sServerId, AppState.prefix);
				if (AppState.prefix == null) {
					AppState.prefix = "";
				}
				AppState.suffix = (String)readPref(SettingKey.sServerPin, AppState.suffix);
				if (AppState.suffix == null) {
					AppState.suffix = "";
				}
				if (FileUtils.isBlank(AppState.devName)) {
					AppState.devName = "Android"
						+ String.valueOf(new Random().nextInt(89_999_999) + 10_000_000);
				}
				if (FileUtils.isBlank(AppState.tablesPath)) {
					AppState.tablesPath = AppState.getString2(R.string.s_defaultsection);
				}
				if (AppState.maxRetries <= 0) {
					AppState.maxRetries = 11_111;
				}
				AppState.profileLoaded = false;
				AppState.ready = false;
				AppState.tablesDirty = false;
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Every key goes through copyToPref, so the port field text is parsed as an int; invalid
		 * text stores 0, which the next load turns back into 11111.
		 */
		@Override
		final void saveToPrefs() {
			try {
				copyToPref(SettingKey.bServer);
				copyToPref(SettingKey.bAPIv2);
				copyToPref(SettingKey.sServerAddr);
				copyToPref(SettingKey.iserverPort);
				copyToPref(SettingKey.sDevName);
				copyToPref(SettingKey.sSectionName);
				copyToPref(SettingKey.sServerPassword);
				copyToPref(SettingKey.iServerTimeout);
				copyToPref(SettingKey.bcOnLine);
				copyToPref(SettingKey.iRestsReload);
				copyToPref(SettingKey.iProtocolsUpload);
				copyToPref(SettingKey.bcByCheck);
				copyToPref(SettingKey.bcBeginWork);
				copyToPref(SettingKey.bcBySession);
				copyToPref(SettingKey.bcByTime);
				copyToPref(SettingKey.icTimeMinutes);
				copyToPref(SettingKey.iConnectThru);
				copyToPref(SettingKey.sServerId);
				copyToPref(SettingKey.sServerPin);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void detach() {
			try {
				writeWidget(SettingKey.bServer, Boolean.valueOf(AppState.stopped));
				writeWidget(SettingKey.bAPIv2, Boolean.valueOf(AppState.closing));
				writeWidget(SettingKey.sServerAddr, AppState.versionName);
				writeWidget(SettingKey.iserverPort, Integer.valueOf(AppState.maxRetries));
				writeWidget(SettingKey.sDevName, AppState.devName);
				writeWidget(SettingKey.sSectionName, AppState.tablesPath);
				writeWidget(SettingKey.sServerPassword, AppState.lastError);
				writeWidget(SettingKey.iServerTimeout, Integer.valueOf(AppState.lastIndex));
				writeWidget(SettingKey.bcOnLine, Boolean.valueOf(AppState.profileLoaded));
				writeWidget(SettingKey.iRestsReload, Integer.valueOf(AppState.cellSize));
				writeWidget(SettingKey.iProtocolsUpload, Integer.valueOf(AppState.sliceCount));
				writeWidget(SettingKey.bcByCheck, Boolean.valueOf(AppState.ready));
				writeWidget(SettingKey.bcBeginWork, Boolean.valueOf(AppState.autoSelect));
				writeWidget(SettingKey.bcBySession, Boolean.valueOf(AppState.busy));
				writeWidget(SettingKey.bcByTime, Boolean.valueOf(AppState.tablesDirty));
				writeWidget(SettingKey.icTimeMinutes, Integer.valueOf(AppState.columnCount));
				writeWidget(SettingKey.iConnectThru, Integer.valueOf(AppState.rowCount));
				writeWidget(SettingKey.sServerId, AppState.prefix);
				writeWidget(SettingKey.sServerPin, AppState.suffix);
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * The server_mode switch shows server_table, the connect type switch swaps the checkbox
		 * and spinner groups, the by-time checkbox enables the minutes field (initially enabled by
		 * tablesDirty), the register button calls CloudSync.startRegistration, and a watcher
		 * updates the registration rows. These run before detach sets the widgets; a
		 * CompoundButton fires its listener only on a real state change, so a value equal to the
		 * layout's initial state keeps the layout's visibility.
		 */
		@Override
		final void stopScreens() {
			try {
				Switch mode = (Switch)findView(R.id.server_mode);
				mode.setEnabled(true);
				mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public final void onCheckedChanged(CompoundButton button, boolean checked) {
						((LinearLayout)findView(R.id.server_table)).setVisibility(checked ? View.VISIBLE : View.GONE);
					}
				});
				((Switch)findView(R.id.server_connect_type))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public final void onCheckedChanged(CompoundButton button, boolean checked) {
							LinearLayout checkboxes = (LinearLayout)findView(R.id.connectCB);
							LinearLayout spinners = (LinearLayout)findView(R.id.connectSP);
							if (!checked) {
								checkboxes.setVisibility(View.VISIBLE);
								spinners.setVisibility(View.GONE);
							}
							else {
								spinners.setVisibility(View.VISIBLE);
								checkboxes.setVisibility(View.GONE);
							}
						}
					});
				((CheckBox)findView(R.id.server_connect_bytime))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean checked) {
							((EditText)findView(R.id.server_connect_bytime_et)).setEnabled(checked);
						}
					});
				((EditText)findView(R.id.server_connect_bytime_et)).setEnabled(AppState.tablesDirty);
				setSpinnerResource(R.id.restsspinner, R.array.remainings, null);
				setSpinnerResource(R.id.protspinner, R.array.protocols, null);
				findView(R.id.server_register).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CloudSync.startRegistration();
					}
				});
				((EditText)findView(SettingKey.sServerId.resourceId))
					.addTextChangedListener(new ServerIdWatcher());
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		private final class ServerIdWatcher implements TextWatcher {
			@Override
			public void afterTextChanged(Editable text) {
				updateVisibility();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		}
	}

	/**
	 * Operators in AppState.profileList edited through one user spinner; position 0 is the
	 * built-in administrator. pageId is reused as the user index, so user n's values are stored
	 * under keys "n_<ordinal>".
	 */
	private static final class UsersPage extends SettingsPage {
		/**
		 * List index of the user shown in the widgets; -1 before the first selection, so storeUser
		 * writes nothing.
		 */
		private int selectedUser;

		/**
		 * Saves the widgets into the previous user before showing another, then loads the new one.
		 * selectedUser is updated first because writing bAdmin can fire the administrator
		 * listener, which calls setAllRights for selectedUser; the rights loop afterwards sets the
		 * real bits. Example: rights 5, binary 101, checks boxes 0 and 2. Admin and active cannot
		 * be toggled for index 0.
		 */
		private final void selectUser(int index) {
			if (selectedUser != index) {
				storeUser();
			}
			selectedUser = index;
			UserRecord user = AppState.profileList.get(index);
			writeWidget(SettingKey.sUserPassword, user.password);
			writeWidget(SettingKey.bAdmin, Boolean.valueOf(user.admin));
			writeWidget(SettingKey.bActive, Boolean.valueOf(user.active));
			writeWidget(SettingKey.iUserEcrId, Integer.valueOf(user.ecrId));
			writeWidget(SettingKey.lUserEcrPassword, Long.valueOf(user.ecrPassword));
			LinearLayout rights = (LinearLayout)findView(R.id.layrights);
			for (int index2 = 0; index2 < rights.getChildCount(); ++index2) {
				CheckBox checkBox = (CheckBox)rights.getChildAt(index2);
				boolean checked;
				if ((user.rights & 1 << index2) != 0) {
					checked = true;
				}
				else {
					checked = false;
				}
				checkBox.setChecked(checked);
			}
			((CheckBox)findView(SettingKey.bAdmin.resourceId)).setClickable(index != 0);
			((CheckBox)findView(SettingKey.bActive.resourceId)).setClickable(index != 0);
		}

		/**
		 * A name already in the list shows a message and adds nothing. Otherwise the current user
		 * is stored and a new active, non-admin user gets one set bit per rights checkbox: with
		 * three boxes the loop gives 1, 3, then 7. The spinner gets a new adapter and selects the
		 * new last entry, which runs selectUser for it.
		 */
		private final void addUser(String name) {
			for (UserRecord user : AppState.profileList) {
				if (user.name.equals(name)) {
					MessageDialog.showMessage(Application.Screen.getAppResources().getString(R.string.e_userexist));
					return;
				}
			}
			storeUser();
			UserRecord user = new UserRecord();
			user.name = name;
			user.password = "";
			LinearLayout rights = (LinearLayout)findView(R.id.layrights);
			user.rights = 0;
			for (int index = 0; index < rights.getChildCount(); ++index) {
				user.rights = user.rights << 1 | 1;
			}
			user.active = true;
			user.admin = false;
			user.ecrId = 0;
			user.ecrPassword = 0;
			AppState.profileList.add(user);
			Spinner spinner = (Spinner)findView(R.id.userspinner1);
			ArrayList<String> names = new ArrayList<String>();
			for (UserRecord current : AppState.profileList) {
				names.add(current.name);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Application.Screen.getCurrentActivity(),
				android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(adapter.getCount() - 1);
		}

		/**
		 * Copies widget values into the selected user when the index is in range; rights are
		 * rebuilt from zero, bit i set for each checked box i.
		 */
		private final void storeUser() {
			if (selectedUser >= 0 && selectedUser < AppState.profileList.size()) {
				UserRecord user = AppState.profileList.get(selectedUser);
				user.password = (String)readWidget(SettingKey.sUserPassword);
				user.admin = ((Boolean)readWidget(SettingKey.bAdmin)).booleanValue();
				user.active = ((Boolean)readWidget(SettingKey.bActive)).booleanValue();
				user.ecrId = ((Integer)readWidget(SettingKey.iUserEcrId)).intValue();
				user.ecrPassword = ((Long)readWidget(SettingKey.lUserEcrPassword)).longValue();
				LinearLayout rights = (LinearLayout)findView(R.id.layrights);
				user.rights = 0;
				for (int index = 0; index < rights.getChildCount(); ++index) {
					if (((CheckBox)rights.getChildAt(index)).isChecked()) {
						user.rights |= 1 << index;
					}
				}
			}
		}

		/**
		 * Checking administrator ticks every rights box; unchecking restores the boxes from the
		 * selected user's stored rights, not from their earlier on-screen state.
		 */
		private final void setAllRights(boolean checked) {
			UserRecord user = AppState.profileList.get(selectedUser);
			LinearLayout rights = (LinearLayout)findView(R.id.layrights);
			if (checked) {
				for (int index = 0; index < rights.getChildCount(); ++index) {
					((CheckBox)rights.getChildAt(index)).setChecked(true);
				}
			}
			else {
				for (int index = 0; index < rights.getChildCount(); ++index) {
					((CheckBox)rights.getChildAt(index)).setChecked((user.rights & 1 << index) != 0);
				}
			}
		}

		@Override
		final void resetDefaults() {}

		/**
		 * Index 0 is always a fresh administrator with every rights bit set (-1L). Users are read
		 * for indexes 0-255 and the loop stops at the first index with no stored sUserName; index
		 * 0 only updates the administrator's name, password, rights and ECR values, keeping admin
		 * and active true. A missing name defaults to the user text plus the index.
		 */
		@Override
		final void loadFromPrefs() {
			try {
				UserRecord user = new UserRecord();
				AppState.profileList.clear();
				user.name = AppState.getString2(R.string.users_administrator);
				user.password = "";
				user.admin = true;
				user.active = true;
				user.ecrId = 0;
				user.ecrPassword = 0;
				user.rights = -1L;
				AppState.profileList.add(user);
				// the page id doubles as the user index inside the preference keys
				pageId = 0;
				while (pageId < 256) {
					SettingKey userNameKey = SettingKey.sUserName;
					String key = prefKey(userNameKey);
					if (!prefsSnapshot.containsKey(key)) {
						return;
					}
					if (pageId != 0) {
						user = new UserRecord();
						AppState.profileList.add(user);
						user.active = ((Boolean)readPref(SettingKey.bActive, Boolean.valueOf(true)))
							.booleanValue();
						user.admin = ((Boolean)readPref(SettingKey.bAdmin, Boolean.valueOf(false)))
							.booleanValue();
					}
					user.name = (String)readPref(userNameKey,
						AppState.getString2(R.string.users_user) + " " + pageId);
					user.password = (String)readPref(SettingKey.sUserPassword, "");
					user.rights = ((Long)readPref(SettingKey.lUserParams, Integer.valueOf(0))).longValue();
					user.ecrId = ((Integer)readPref(SettingKey.iUserEcrId, Integer.valueOf(1))).intValue();
					user.ecrPassword = ((Long)readPref(SettingKey.lUserEcrPassword, Integer.valueOf(0)))
						.longValue();
					++pageId;
				}
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		/**
		 * Stores the widgets into the selected user first, then writes every user under its own
		 * index; pageId ends equal to the list size.
		 */
		@Override
		final void saveToPrefs() {
			try {
				storeUser();
				pageId = 0;
				while (pageId < AppState.profileList.size()) {
					UserRecord user = AppState.profileList.get(pageId);
					writePref(SettingKey.sUserName, user.name);
					writePref(SettingKey.bActive, Boolean.valueOf(user.active));
					writePref(SettingKey.bAdmin, Boolean.valueOf(user.admin));
					writePref(SettingKey.sUserPassword, user.password);
					writePref(SettingKey.lUserParams, Long.valueOf(user.rights));
					writePref(SettingKey.iUserEcrId, Integer.valueOf(user.ecrId));
					writePref(SettingKey.lUserEcrPassword, Long.valueOf(user.ecrPassword));
					++pageId;
				}
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}

		@Override
		final void detach() {}

		/**
		 * Hides the ECR id and password fields, fills the user spinner, links the administrator
		 * checkbox, and adds one rights checkbox per R.array.userlimits entry except the last; the
		 * number of boxes fixes how many rights bits are read and written.
		 */
		@Override
		final void stopScreens() {
			try {
				findView(R.id.users_ecrid).setVisibility(View.GONE);
				findView(R.id.users_ecridtext).setVisibility(View.GONE);
				findView(R.id.users_ecrpassword).setVisibility(View.GONE);
				findView(R.id.users_ecrpasswordtext).setVisibility(View.GONE);
				selectedUser = -1;
				ArrayList<String> users = new ArrayList<String>();
				for (UserRecord user : AppState.profileList) {
					users.add(user.name);
				}
				setSpinnerList(R.id.userspinner1, users, new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						selectUser(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				((CheckBox)findView(R.id.users_administrator))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean checked) {
							// Ignored until a user is selected, because setAllRights reads the
							// selected user's record.
							if (selectedUser >= 0) {
								setAllRights(checked);
							}
						}
					});
				LinearLayout rights = (LinearLayout)findView(R.id.layrights);
				String[] rightNames = Application.Screen.getAppResources().getStringArray(R.array.userlimits);
				for (int index = 0; index < rightNames.length - 1; ++index) {
					CheckBox checkBox = new CheckBox(Application.Screen.getCurrentActivity());
					checkBox.setText(rightNames[index]);
					rights.addView(checkBox);
				}
				((Button)findView(R.id.newuser)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialog.showTextInput(
							Application.Screen.getAppResources().getString(R.string.newuserdialog),
							new MessageDialog.DialogCallback() {
								@Override
								void onAlternate() {
									addUser((String)value);
								}
							});
					}
				});
			}
			catch (Exception failure) {
				AppState.logError(failure);
			}
		}
	}

	/**
	 * Writes EET_POS_Backup.zip in the folder from AppState.resolveFile(""), replacing any old
	 * file. The "settings" entry holds the serialized map of all preferences; a "LocalGoods.Pgl"
	 * entry is copied from the tablesPath folder when AppState.stopped is false and the file
	 * exists. An exception is kept and shown only after every stream has been closed in the
	 * finally block.
	 */
	private final void exportBackup() {
		byte[] buffer = new byte[2048];
		FileInputStream input = null;
		ZipOutputStream zipOut = null;
		FileOutputStream fileOut = null;
		Exception failure = null;
		try {
			ByteArrayOutputStream settingsMemory = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(settingsMemory);
			objectOut.writeObject(AppState.prefs.getAll());
			objectOut.close();
			File backupFile = new File(AppState.resolveFile(""), "EET_POS_Backup.zip");
			backupFile.delete();
			fileOut = new FileOutputStream(backupFile);
			zipOut = new ZipOutputStream(fileOut);
			ZipEntry settingsEntry = new ZipEntry("settings");
			zipOut.putNextEntry(settingsEntry);
			byte[] settingsBytes = settingsMemory.toByteArray();
			// settings bytes are stored XOR-masked with 0x99
			for (int index = 0; index < settingsBytes.length; ++index) {
				settingsBytes[index] = (byte)(settingsBytes[index] ^ -103);
			}
			zipOut.write(settingsBytes);
			if (!AppState.stopped) {
				File localFile = new File(AppState.resolveFile(AppState.tablesPath), "LocalGoods.Pgl");
				if (localFile.exists()) {
					ZipEntry localEntry = new ZipEntry("LocalGoods.Pgl");
					zipOut.putNextEntry(localEntry);
					input = new FileInputStream(localFile);
					int count;
					while ((count = input.read(buffer)) >= 0) {
						zipOut.write(buffer, 0, count);
					}
				}
			}
			zipOut.finish();
			zipOut.close();
			// Streams closed on the success path are set to null so the finally block does not
			// close them again.
			zipOut = null;
			fileOut.close();
			fileOut = null;
			MessageDialog.showInfo(String.format(
				AppState.getString2(R.string.backup_backupOk), "POSDATA/EET_POS_Backup.zip"));
			return;
		}
		catch (Exception exception) {
			failure = exception;
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (Exception ignored) {}
			}
			if (zipOut != null) {
				try {
					zipOut.close();
				}
				catch (Exception ignored) {}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				}
				catch (Exception ignored) {}
			}
			if (failure != null) {
				MessageDialog.showError(failure);
			}
		}
	}

	/**
	 * Asks for confirmation and then runs exportBackup.
	 */
	private final void requestBackup() {
		MessageDialog.showYesNoDialog(AppState.getString2(R.string.backup_backupRequest), new MessageDialog.DialogCallback() {
			@Override
			void onAlternate() {
				Flags.this.exportBackup();
			}
		});
	}

	/**
	 * Leaves the screen without saving; pageState goes from 0 to 1, so onStop2 reports
	 * onSyncResult(false), while an earlier 2 is kept.
	 */
	private final void onSaveSuccess() {
		if (pageState == 0) {
			pageState = 1;
		}
		removeFromStack();
	}

	/**
	 * Saves the shown pages, reloads every page from the preferences so AppState matches what was
	 * stored, sets pageState to 2 and leaves; a failure shows an error and keeps the screen open.
	 */
	private final void saveAndReload() {
		try {
			savePages();
			loadAllPages();
			pageState = 2;
			removeFromStack();
		}
		catch (Exception failure) {
			MessageDialog.showError(failure);
		}
	}

	/**
	 * Fixes the page order, which also assigns labels: R.array.set_menu entry i titles pages[i],
	 * so it needs one entry per page including hidden ones. savePages and loadAllPages both reach
	 * bSaved through pages[0], here ServerPage with pageId -1, so its key is "0". With
	 * PrinterPage(1) and DockPage hidden, the menu shows nine pages.
	 */
	private final PageEntry[] createPages() {
		ArrayList<PageEntry> entries = new ArrayList<PageEntry>();
		entries.add(new PageEntry(R.layout.settings_server, new ServerPage(), true,
			HelpDialogFragment.HelpPage.SETTINGS_SERVER));
		entries.add(new PageEntry(R.layout.settings_ops, new UsersPage(), true,
			HelpDialogFragment.HelpPage.SETTINGS_OPS));
		entries.add(new PageEntry(R.layout.settings_fserver, new FiscalServerPage(0), true,
			HelpDialogFragment.HelpPage.SETTINGS_FSERVER));
		entries.add(new PageEntry(R.layout.settings_printer0, new PrinterPage(0), true,
			HelpDialogFragment.HelpPage.SETTINGS_PRINTER));
		entries.add(new PageEntry(R.layout.settings_cashless, new CashlessPage(0), true,
			HelpDialogFragment.HelpPage.SETTINGS_CASHLESS));
		entries.add(new PageEntry(R.layout.settings_printer1, new PrinterPage(1), false,
			HelpDialogFragment.HelpPage.SETTINGS_PRINTER));
		entries.add(new PageEntry(R.layout.settings_ggroups, new GoodsGroupsPage(), true,
			HelpDialogFragment.HelpPage.SETTINGS_GGROUPS));
		entries.add(new PageEntry(R.layout.settings_other, new ScalesPage(), true,
			HelpDialogFragment.HelpPage.SETTINGS_OTHER));
		entries.add(new PageEntry(R.layout.settings_dock, new DockPage(), false,
			HelpDialogFragment.HelpPage.SETTINGS_DOCK));
		entries.add(new PageEntry(R.layout.settings_interface, new InterfacePage(), true,
			HelpDialogFragment.HelpPage.SETTINGS_INTERFACE));
		entries.add(new PageEntry(R.layout.settings_backup, new BackupPage(), true,
			HelpDialogFragment.HelpPage.SETTINGS_BACKUP));
		PageEntry[] pageArray = new PageEntry[entries.size()];
		for (int index = 0; index < pageArray.length; ++index) {
			pageArray[index] = entries.get(index);
		}
		return pageArray;
	}

	/**
	 * Lines are split at CR or LF and decoded with AppState.charset, and cells at ';'. Cells are
	 * name, code (parseLong), wideCode (parseMoney), altCode (parseCount), kind and group; lines
	 * with fewer than three cells or an empty name are skipped. The new GoodsList replaces
	 * AppState.profileStore only when it holds at least one item, and the count message is shown
	 * either way.
	 */
	static final void importCsv(byte[] fileData) {
		ArrayList<String> cells = new ArrayList<String>();
		GoodsList importedGoods = new GoodsList();
		importedGoods.clearIndex();
		try {
			int position = 0;
			int length = fileData.length;
			while (position < length) {
				// CR and LF bytes are skipped one at a time, so blank lines and CRLF endings add
				// nothing.
				if (fileData[position] != 13 && fileData[position] != 10) {
					int lineStart = position;
					int lineEnd = lineStart + 1;
					while (lineEnd < length && fileData[lineEnd] != 13 && fileData[lineEnd] != 10) {
						++lineEnd;
					}
					String line = new String(fileData, lineStart, lineEnd - lineStart, AppState.charset);
					position = lineEnd;
					if (!line.isEmpty()) {
						cells.clear();
						char[] chars = line.toCharArray();
						StringBuffer field = new StringBuffer();
						boolean quoted = false;
						boolean escapedQuote = false;
						boolean fieldStarted = false;
						char current;
						// A quote outside quotes opens a quoted part in which ';' stays text until
						// the next quote. Example: the line "Milk; 1L";123;2 gives the cells Milk;
						// 1L, then 123 and 2.
						for (int index = 0, count = chars.length; index < count; ++index) {
							current = chars[index];
							if (quoted) {
								if (current == '"') {
									quoted = false;
									escapedQuote = false;
								}
								else if (current == '"') {
									if (!escapedQuote) {
										field.append(current);
										escapedQuote = true;
									}
								}
								else {
									field.append(current);
								}
								fieldStarted = true;
							}
							else if (current == '"') {
								// If the line does not start with a quote, the opening quote is
								// kept as a literal character, and a quote after an already closed
								// quoted part adds one more.
								if (chars[0] != '"') {
									field.append('"');
								}
								if (fieldStarted) {
									field.append('"');
								}
								quoted = true;
							}
							else if (current == ';') {
								cells.add(field.toString());
								field = new StringBuffer();
								fieldStarted = false;
							}
							else if (current == '\r') {
							}
							else if (current == '\n') {
								break;
							}
							else {
								field.append(current);
							}
						}
						cells.add(field.toString());
						if (cells.size() < 3) {
							continue;
						}
						GoodsList.GoodsItem item = new GoodsList.GoodsItem();
						// id is preset to 1,000,000 before putItem, which returns the id the item
						// is stored under.
						item.id = 1_000_000;
						item.name = cells.get(0);
						if (item.name.isEmpty()) {
							continue;
						}
						item.code = FileUtils.parseLong(cells.get(1));
						item.wideCode = FileUtils.parseMoney(cells.get(2));
						if (cells.size() >= 4) {
							item.altCode = FileUtils.parseCount(cells.get(3));
						}
						if (cells.size() >= 5) {
							// Kind and group are 1-based in the file and stored 0-based,
							// out-of-range values becoming 0. Example: kind 2 becomes 1, kind 9
							// becomes 8 and then 0; group 16 becomes 15, group 17 becomes 0.
							item.kind = (byte)(int)FileUtils.parseLong(cells.get(4));
							if (item.kind > 0) {
								--item.kind;
							}
							if (item.kind > 7) {
								item.kind = 0;
							}
						}
						if (cells.size() >= 6) {
							item.group = (byte)(int)FileUtils.parseLong(cells.get(5));
							if (item.group > 0) {
								--item.group;
							}
							if (item.group > 15) {
								item.group = 0;
							}
						}
						item.id = importedGoods.putItem(item);
						// adjustRecord gets the new id and altCode cut to int.
						importedGoods.adjustRecord(item.id, (int)item.altCode, 0L);
					}
				}
				else {
					++position;
				}
			}
			// Only a non-empty import is saved and becomes the profile store; dataHolder is
			// rebuilt when present.
			if (importedGoods.size() > 0) {
				importedGoods.saveGoods();
				AppState.profileStore = importedGoods;
				if (AppState.dataHolder != null) {
					AppState.dataHolder.rebuild(true);
				}
			}
			MessageDialog.showInfo(String.format(AppState.getString2(R.string.backup_csvimported),
				Integer.valueOf(importedGoods.size())));
		}
		catch (Exception failure) {
			MessageDialog.showError(failure);
		}
	}

	/**
	 * Reads the "settings" and "LocalGoods.Pgl" entries of EET_POS_Backup.zip into memory and
	 * skips any others. The goods file is rewritten in the tablesPath folder when AppState.stopped
	 * is false. Settings bytes are unmasked with the same XOR exportBackup applies, deserialized,
	 * and replace all preferences. Every page is then reloaded, pageState set to 2 and the screen
	 * left; errors are shown after the streams are closed.
	 */
	private final void restoreBackup() {
		byte[] buffer = new byte[2048];
		FileInputStream input = null;
		FileOutputStream output = null;
		ZipInputStream zipIn = null;
		Exception failure = null;
		byte[] settingsData = null;
		byte[] localGoodsData = null;
		try {
			File backupFile = new File(AppState.resolveFile(""), "EET_POS_Backup.zip");
			if (!backupFile.exists()) {
				throw new Exception(
					AppState.getString2(R.string.backup_restoreNotFound) + " - POSDATA/EET_POS_Backup.zip");
			}
			input = new FileInputStream(backupFile);
			zipIn = new ZipInputStream(input);
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				if (!entry.getName().equals("settings")
					&& !entry.getName().equals("LocalGoods.Pgl")) {
					continue;
				}
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				int count;
				// read returns -1 at the end of the current entry, ending this loop; getNextEntry
				// then moves to the next entry.
				while ((count = zipIn.read(buffer)) > 0) {
					data.write(buffer, 0, count);
				}
				if (entry.getName().equals("settings")) {
					settingsData = data.toByteArray();
				}
				else {
					localGoodsData = data.toByteArray();
				}
			}
			if (!AppState.stopped && localGoodsData != null) {
				File localGoodsFile = new File(
					AppState.resolveFile(AppState.tablesPath), "LocalGoods.Pgl");
				localGoodsFile.delete();
				output = new FileOutputStream(localGoodsFile);
				output.write(localGoodsData);
				output.close();
			}
			if (settingsData != null) {
				for (int index = 0; index < settingsData.length; ++index) {
					settingsData[index] = (byte)(settingsData[index] ^ -103);
				}
				ByteArrayInputStream settingsMemory = new ByteArrayInputStream(settingsData);
				// resolveClass refuses any class not named in valueTypes with
				// InvalidClassException, so readObject builds only maps, sets, strings and number
				// wrappers, and anything else ends the restore with an error before the
				// preferences are touched.
				ObjectInputStream objectIn = new ObjectInputStream(settingsMemory) {
					private final java.util.List<String> valueTypes = Arrays.asList(
						"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
						"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number");

					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!valueTypes.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected type in settings");
						}
						return super.resolveClass(desc);
					}
				};
				@SuppressWarnings("unchecked")
				Map<String, Object> values = (Map<String, Object>)objectIn.readObject();
				SharedPreferences.Editor editor = AppState.prefs.edit();
				// Clearing first removes keys missing from the backup. Null and String, Boolean,
				// Integer and Long values are written with the matching put method; other allowed
				// types such as Float or HashSet are not written. onWarning is called for every
				// key.
				editor.clear();
				for (Map.Entry<String, Object> item : values.entrySet()) {
					Object value = item.getValue();
					if (value == null || value instanceof String) {
						editor.putString(item.getKey(), (String)value);
					}
					else if (value instanceof Boolean) {
						editor.putBoolean(item.getKey(), ((Boolean)value).booleanValue());
					}
					else if (value instanceof Integer) {
						editor.putInt(item.getKey(), ((Integer)value).intValue());
					}
					else if (value instanceof Long) {
						editor.putLong(item.getKey(), ((Long)value).longValue());
					}
					AppState.onWarning(item.getKey());
				}
				editor.apply();
			}
			// Pages reload even when the zip had no settings entry; the current preferences then
			// stay as they were.
			loadAllPages();
			saved = true;
			pageState = 2;
			removeFromStack();
			MessageDialog.showInfo(AppState.getString2(R.string.backup_restoreOk));
		}
		catch (Exception exception) {
			failure = exception;
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (Exception ignored) {}
			}
			if (zipIn != null) {
				try {
					zipIn.close();
				}
				catch (Exception ignored) {}
			}
			if (output != null) {
				try {
					output.close();
				}
				catch (Exception ignored) {}
			}
			if (failure != null) {
				MessageDialog.showError(failure);
			}
		}
	}

	/**
	 * Opens one editor, lets each page with an inflated view write its widgets, so pages never
	 * opened keep their stored values, sets bSaved through pages[0] and applies everything
	 * together. Returns false and shows the error if anything throws; most pages catch and log
	 * their own errors, so those do not stop the save. prefsEditor is cleared in every case.
	 */
	private final boolean savePages() {
		try {
			prefsEditor = AppState.prefs.edit();
			for (int index = 0; index < pages.length; ++index) {
				if (pages[index].page.view != null) {
					pages[index].page.saveToPrefs();
				}
			}
			pages[0].page.writePref(SettingKey.bSaved, Boolean.valueOf(true));
			prefsEditor.apply();
			saved = true;
			return true;
		}
		catch (Exception failure) {
			MessageDialog.showError(failure);
			return false;
		}
		finally {
			prefsEditor = null;
		}
	}

	/**
	 * Shows the page at the menu position first and then detaches every other visible page, so the
	 * workspace ends up holding only the chosen view; the chosen page itself is not detached.
	 * Errors are logged.
	 */
	private final void selectPage(int position) {
		try {
			for (int index = 0; index < visiblePages.size(); ++index) {
				if (index == position) {
					visiblePages.get(index).page
						.show((ViewGroup)getView2().findViewById(R.id.setup_workspace));
				}
			}
			for (int index = 0; index < visiblePages.size(); ++index) {
				if (index != position) {
					visiblePages.get(index).page.detach2();
				}
			}
			selectedIndex = position;
		}
		catch (Exception failure) {
			AppState.logError(failure);
		}
	}

	/**
	 * onAlternate leaves through onSaveSuccess; onRetry saves and reloads through saveAndReload.
	 */
	@Override
	final void onBack() {
		MessageDialog.showDateInput(AppState.getString2(R.string.idq_savesettings),
			new MessageDialog.DialogCallback() {
				@Override
				void onAlternate() {
					onSaveSuccess();
				}

				@Override
				void onRetry() {
					saveAndReload();
				}
			});
	}

	@Override
	final boolean onBackPressed() {
		return false;
	}

	@Override
	void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
	}

	@Override
	public final View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, parent, false);
	}

	/**
	 * Detaches every page, visible or not, so their views lose their parent and any PageDialog
	 * closes; pages keep their views and reuse them when this screen's view is created again.
	 */
	@Override
	void onDestroyView() {
		for (int index = 0; index < pages.length; ++index) {
			pages[index].page.detach2();
		}
		super.onDestroyView();
	}

	/**
	 * pageState 1 gives onSyncResult(false), 2 gives onSyncResult(true), and 0 reports nothing.
	 */
	@Override
	public final void onStop2() {
		if (pageState == 1) {
			AppState.onSyncResult(false);
		}
		else if (pageState != 0) {
			AppState.onSyncResult(true);
		}
		super.onStop2();
	}

	/**
	 * Builds visiblePages and titles, wires the menu and picks the layout by width in dp. Example:
	 * 1080 pixels at density 3.0 is 360 dp, below 480, so the menu is centred, the workspace
	 * hidden and pages open in PageDialog, a page being preselected only when unsaved is set. Wide
	 * screens show the workspace and always open the selected page. With unsaved set the selection
	 * is visible position 2, the fiscal server page.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			visiblePages.clear();
			String[] pageLabels = Application.Screen.getAppResources().getStringArray(R.array.set_menu);
			ArrayList<String> menuItems = new ArrayList<String>();
			for (int index = 0; index < pages.length; ++index) {
				if (pages[index].visible) {
					visiblePages.add(pages[index]);
					// Labels are indexed by position in pages, not in visiblePages, so hidden
					// pages still use up their label.
					pages[index].page.title = pageLabels[index];
					menuItems.add(pageLabels[index]);
				}
			}
			super.onViewCreated(view, savedInstanceState);
			ListView pageList = (ListView)view.findViewById(R.id.setlist);
			pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
					selectPage(position);
				}
			});
			DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
			if (unsaved) {
				selectedIndex = 2;
			}
			float widthDp = metrics.widthPixels / metrics.density;
			if (widthDp < 480.0f) {
				pageList.setAdapter(new ArrayAdapter<String>(Application.Screen.getCurrentActivity(),
					R.layout.settings__list_center, android.R.id.text1, menuItems));
				getView2().findViewById(R.id.setup_workspace).setVisibility(View.GONE);
				needsSelection |= unsaved;
			}
			else {
				pageList.setAdapter(new ArrayAdapter<String>(Application.Screen.getCurrentActivity(),
					R.layout.settings__list_left, android.R.id.text1, menuItems));
				needsSelection = true;
			}
			if (needsSelection) {
				unsaved = false;
				// Checking the list item is posted to the main thread, while selectPage shows the
				// page at once.
				AppState2.runOnMain(new Runnable() {
					@Override
					public void run() {
						((ListView)getView2().findViewById(R.id.setlist)).setItemChecked(selectedIndex, true);
					}
				});
				selectPage(selectedIndex);
			}
			view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					HelpDialogFragment.HelpPage page = HelpDialogFragment.HelpPage.MAIN;
					new HelpDialogFragment(page,
						((TextView)getView2().findViewById(R.id.header_txt)).getText());
				}
			});
			view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					// While the workspace is visible it opens the selected page's help, if it has
					// one; on the narrow layout it opens the general settings help.
					HelpDialogFragment.HelpPage page = null;
					try {
						if (getView2().findViewById(R.id.setup_workspace).getVisibility()
							== View.VISIBLE) {
							if (selectedIndex >= 0 && selectedIndex < visiblePages.size()) {
								page = visiblePages.get(selectedIndex).page.screen;
							}
						}
						else {
							page = HelpDialogFragment.HelpPage.SETTINGS;
						}
						if (page != null) {
							new HelpDialogFragment(page,
								((TextView)getView2().findViewById(R.id.header_txt)).getText());
						}
					}
					catch (Exception failure) {
						MessageDialog.showError(failure);
					}
				}
			});
		}
		catch (Exception failure) {
			AppState.logError(failure);
		}
	}

	/**
	 * Resets all pages first so every readPref fallback is a default, then takes the snapshot,
	 * reads bSaved through pages[0] into saved and unsaved, and lets each page load. Errors show a
	 * dialog; prefsSnapshot is cleared whatever happens.
	 */
	final void loadAllPages() {
		try {
			try {
				for (int index = 0; index < pages.length; ++index) {
					pages[index].page.resetDefaults();
				}
				prefsSnapshot = AppState.prefs.getAll();
				saved = ((Boolean)pages[0].page.readPref(
					SettingKey.bSaved, Boolean.valueOf(false))).booleanValue();
				unsaved = !saved;
				for (int index = 0; index < pages.length; ++index) {
					pages[index].page.loadFromPrefs();
				}
			}
			catch (Exception failure) {
				MessageDialog.showError(failure);
			}
		}
		finally {
			prefsSnapshot = null;
		}
	}
}

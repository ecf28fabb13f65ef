/*
 * A DialogFragment that builds modal message boxes from a message, an icon kind, up to three
 * buttons and optional input kinds, list items or a file browser. The static show helpers build an
 * instance and pass it to Application.showOrQueueDialog. onCreateDialog creates a DialogWindow
 * with a key listener, and onCreateView inflates msg_box and reveals only the widgets the input
 * kinds and buttons ask for. Button presses, list taps, keys and cancels all end in the shared
 * DialogCallback, where the pressed position (0, 1 or 2) picks onConfirm, onAlternate or onRetry,
 * and OK or Yes first copies the input values into value and secondValue. In progress mode the
 * inputs are replaced by a text and a bar whose setters repost themselves to the main thread when
 * called from elsewhere.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeSet;

/**
 * Modal message dialog with optional inputs, item list, file chooser or
 * progress display.
 */
@SuppressLint("ValidFragment")
public class MessageDialog extends DialogFragment {
	// input domains
	private final static int INPUT_TEXT = 0;
	private final static int INPUT_PASSWORD = 1;
	private final static int INPUT_LONG = 2;
	private final static int INPUT_PIN = 3;
	private final static int INPUT_DECIMAL = 4;
	private final static int INPUT_DATEPICKER = 5;
	private final static int INPUT_SELECTOR = 6;
	/**
	 * The input kinds pick the widgets shown in onCreateView and the parsing done in saveInputs;
	 * only onCreateView handles the selector and the file picker, and saveInputs leaves value
	 * untouched for both.
	 */
	private final static int INPUT_FILEPICKER = 10;
	private final static int INPUT_PHONE = 8;
	private final static int INPUT_EMAIL = 9;

	// button mapping
	private final static int BUTTON_OK = 0;
	/**
	 * A button kind picks only the label and the role (OK/Yes saves inputs, Cancel/No takes
	 * Escape). The callback method that runs depends on the button's position in the array, not on
	 * its kind.
	 */
	private final static int BUTTON_CANCEL = 1;
	private final static int BUTTON_RETRY = 2;
	private final static int BUTTON_IGNORE = 3;
	private final static int BUTTON_YES = 4;
	private final static int BUTTON_NO = 5;

	// icon mapping
	private final static int ICON_OK = 0;
	/**
	 * ICON_HELP and ICON_QUESTION both draw the icon_help theme attribute, while ICON_NONE and any
	 * unlisted value leave the message without an icon.
	 */
	private final static int ICON_HELP = 1;
	private final static int ICON_QUESTION = 2; // shown with the help icon
	private final static int ICON_ERROR = 3;
	private final static int ICON_NONE = 4;

	// receives the button, list and input results of the dialog
	static class DialogCallback {
		/**
		 * onButtonPressed and the file chooser set this to true before calling a handler. A
		 * handler that clears it keeps the dialog open.
		 */
		boolean dismissRequested;

		/**
		 * When true, onPause closes the dialog first and then calls onPause3.
		 */
		boolean dismissOnPause = false;

		/**
		 * Only stored by the constructors and never read by this class.
		 */
		Object tag;

		/**
		 * Carries the preset for the first input in, and carries out its parsed result, the tapped
		 * list row, or the chosen file name or path.
		 */
		Object value;

		/**
		 * Same role as value, but for the second input; pickFileContent stores the file bytes
		 * here.
		 */
		Object secondValue;

		DialogCallback() {
		}

		DialogCallback(Object tag) {
			this.tag = tag;
		}

		DialogCallback(Object tag, Object value) {
			this.tag = tag;
			this.value = value;
		}

		DialogCallback(Object tag, Object value, Object secondValue) {
			this.tag = tag;
			this.value = value;
			this.secondValue = secondValue;
		}

		/**
		 * Called by DialogWindow.cancel, in addition to the handler that cancelDialog picks.
		 */
		void onCancel2() {
		}

		/**
		 * Runs for the button at position 0 and for a cancel mapped to position 0. pickFileContent
		 * also calls it when the picker returns no data.
		 */
		void onConfirm() {
		}

		/**
		 * Runs for the button at position 1, a list tap, a chosen file and a successful
		 * pickFileContent.
		 */
		void onAlternate() {
		}

		/**
		 * Runs for the button at position 2 and for a long tap on a list row.
		 */
		void onRetry() {
		}

		/**
		 * Called from onPause after the dialog is closed, and only when dismissOnPause is set.
		 */
		void onPause3() {
		}
	}

	/**
	 * Shown in windowText, or in progressText for progress dialogs. The progress setters overwrite
	 * it, so a rebuilt window shows the latest text.
	 */
	private String message;

	/**
	 * Same length as buttons and filled by init; null when buttons is null.
	 */
	private String buttonLabels[];

	/**
	 * Rows of the selector list, bound with an ArrayAdapter in onCreateView.
	 */
	private String listItems[];

	// callback for the buttons, list items and inputs
	private DialogCallback callback = null;

	/**
	 * Read only in onCreateView, where it picks a themed drawable for the left side of the
	 * message.
	 */
	private int iconKind = 0;

	/**
	 * Only the first three entries are rendered, on btn_msgbox_0 to btn_msgbox_2. It is null for
	 * list dialogs, which then show no buttons.
	 */
	private int buttons[];

	/**
	 * Entry 0 drives input1, inDate1 or the list, and entry 1 drives input2 or inDate2. Any later
	 * entries are ignored.
	 */
	private int inputKinds[] = null;

	/**
	 * -1 means indeterminate with the bar hidden; 0 or more is the bar value restored when the
	 * window content is set.
	 */
	private int progress;

	/**
	 * Compared without the leading dot; when it is null, the file chooser lists files of every
	 * extension.
	 */
	private String extension; // file extension

	/**
	 * Set by the progress helpers before showing, so that onCreateView builds the progress layout
	 * instead of the inputs.
	 */
	private boolean progressMode = false;

	// allow long tap on list item
	private boolean longPressEnabled = false;

	// inline image
	private Bitmap image = null;

	public MessageDialog()
	{ // an instance without content closes itself
		// Fragment restoration goes through this public no-argument constructor, so a restored
		// instance has none of the fields init sets and is closed with a dismiss queued through
		// AppState2.runOnMain.
		AppState2.runOnMain(new Runnable() {

			@Override
			public void run() {
				MessageDialog.this.dismiss();
			}

		});
	}

	/**
	 * Every other constructor also goes through init. The buttons and labels must be settled
	 * before onCreateView reads them.
	 */
	MessageDialog(String message, int iconKind, DialogCallback callback,
			int[] buttons, String[] buttonLabels) {
		init(message, iconKind, callback, buttons, buttonLabels);
	}

	// convenience constructor for a message with inputs
	MessageDialog(String message, DialogCallback callback, int[] inputKinds) {
		// Input dialogs always have Cancel at position 0 and OK at position 1. So Cancel calls
		// onConfirm, while OK saves the inputs and then calls onAlternate.
		init(message, ICON_NONE, callback, new int[] { BUTTON_CANCEL, BUTTON_OK },
				null);
		this.inputKinds = inputKinds;
	}

	// convenience constructor for a message with a list of items
	MessageDialog(String message, DialogCallback callback, int[] inputKinds,
			String[] listItems, boolean longPress) {
		this.longPressEnabled = longPress;
		// Null buttons make init return early, so buttonLabels stays null and the list shows no
		// buttons. A cancel then maps to position 0, which is onConfirm.
		init(message, ICON_NONE, callback, null, null);
		this.inputKinds = inputKinds;
		this.listItems = listItems;
	}

	/**
	 * Uses the phone keyboard, so callback.value comes back as a String rather than a number.
	 */
	static final void showNumberInput(String message, DialogCallback callback) {
		final int[] kinds = new int[] { INPUT_PHONE };
		new MessageDialog(message, callback, kinds).showDialogNotCancelable();
	}

	static final void showTextInput(String message, DialogCallback callback) {
		final int[] kinds = new int[] { INPUT_TEXT };
		new MessageDialog(message, callback, kinds).showDialogNotCancelable();
	}

	// handle long click on a setlist item
	private final void onItemLongSelected(long millis) {
		try {
			if (callback != null) {
				// An ArrayAdapter returns the row position as the item id, so this holds the index
				// of the row that was long-tapped.
				callback.value = millis;
				// A long tap reports through onRetry, while a plain tap reports through
				// onAlternate.
				callback.onRetry();
			}
			dismiss();
		} catch (Exception ex) {
			AppState.logError(ex);
		}
	}

	static final void showLabeledInputs(String message, String label1,
			String label2, DialogCallback callback) {
		// Shows no input fields. The buttons Cancel, No and Yes map to onConfirm, onAlternate and
		// onRetry, and the null first label falls back to the Cancel string.
		final int[] buttons = new int[] { BUTTON_CANCEL, BUTTON_NO, BUTTON_YES };
		final String[] labels = new String[] { null, label1, label2 };
		new MessageDialog(message, ICON_HELP, callback, buttons, labels)
				.showDialogNotCancelable();
	}

	/**
	 * Shows no input field, only Cancel and Ignore, which reach onConfirm and onAlternate.
	 */
	static final void showLongInput(String message, DialogCallback callback) {
		new MessageDialog(message, ICON_QUESTION, callback, new int[] { BUTTON_CANCEL,
				BUTTON_IGNORE }, null).showDialogNotCancelable();
	}

	/**
	 * Same as showLongInput, plus a Retry button at position 2 that reaches onRetry.
	 */
	static final void showLongInputs(String message, DialogCallback callback) {
		new MessageDialog(message, ICON_QUESTION, callback, new int[] { BUTTON_CANCEL,
				BUTTON_IGNORE, BUTTON_RETRY }, null).showDialogNotCancelable();
	}

	/**
	 * Shows no date picker. It only offers Cancel, No and Yes with the help icon; showDateDialog
	 * is the helper that shows a picker.
	 */
	static final void showDateInput(String message, DialogCallback callback) {
		new MessageDialog(message, ICON_HELP, callback, new int[] { BUTTON_CANCEL,
				BUTTON_NO, BUTTON_YES }, null).showDialogNotCancelable();
	}

	/**
	 * Cancel and OK, with no input field; OK at position 1 reaches onAlternate.
	 */
	static final void showTextPrompt(String message, DialogCallback callback) {
		new MessageDialog(message, ICON_HELP, callback, new int[] { BUTTON_CANCEL,
				BUTTON_OK }, null).showDialogNotCancelable();
	}

	/**
	 * Cancel and Retry, with no input field; Retry at position 1 reaches onAlternate.
	 */
	static final void showLongPrompt(String message, DialogCallback callback) {
		new MessageDialog(message, ICON_QUESTION, callback, new int[] { BUTTON_CANCEL,
				BUTTON_RETRY }, null).showDialogNotCancelable();
	}

	// show named buttons, with provided labels
	static final void showCustomButtons(String message, String label1,
			String label2, String label3, DialogCallback callback) {
		// Uses showDialog, so unlike most helpers it stays cancelable. But the back key then finds
		// no Cancel or No among three buttons, and cancelDialog leaves the dialog open.
		final int[] buttons = new int[] { BUTTON_RETRY, BUTTON_IGNORE,
				BUTTON_YES };
		final String[] labels = new String[] { label1, label2, label3 };
		new MessageDialog(message, ICON_HELP, callback, buttons, labels)
				.showDialog();
	}

	static final void showError(Exception ex) {
		// The message text is whatever FileUtils.errorText makes of the exception.
		final String msg = FileUtils.errorText(ex);
		showMessage(msg);
	}

	static final void showErrorWithCallback(Exception ex, DialogCallback callback) {
		final String msg = FileUtils.errorText(ex);
		showErrorMessage(msg, callback);
	}

	static final void showMessage(String msg) {
		// Uses the error icon and an OK button, with no callback to notify.
		showErrorMessage(msg, null);
	}

	static final void showErrorMessage(String msg, DialogCallback callback) {
		final int[] buttons = new int[] { BUTTON_OK };
		new MessageDialog(msg, ICON_ERROR, callback, buttons, null)
				.showDialogNotCancelable();
	}

	static final void showHelpDialog(String message, DialogCallback callback) {
		// Ignore sits at position 0 and reaches onConfirm, while Retry sits at position 1 and
		// reaches onAlternate.
		final int[] buttons = new int[] { BUTTON_IGNORE, BUTTON_RETRY };
		new MessageDialog(message, ICON_QUESTION, callback, buttons, null)
				.showDialogNotCancelable();
	}

	static final void showOkDialog(String message, DialogCallback callback) {
		final int[] buttons = new int[] { BUTTON_OK };
		new MessageDialog(message, ICON_NONE, callback, buttons, null)
				.showDialogNotCancelable();
	}

	static final void showYesNoDialog(String message, DialogCallback callback) {
		final int[] buttons = new int[] { BUTTON_NO, BUTTON_YES };
		new MessageDialog(message, ICON_HELP, callback, buttons, null)
				.showDialogNotCancelable();
	}

	static final void showInfo(String message) {
		showOkWithCallback(message, null);
	}

	static final void showOkWithCallback(String message, DialogCallback callback) {
		final int buttons[] = new int[] { BUTTON_OK };
		new MessageDialog(message, ICON_OK, callback, buttons, null).showDialogNotCancelable();
	}

	/**
	 * Reuses msg_box, hiding the input scroll view and showing the progress block. Only the first
	 * button is wired, so progress dialogs need at least one button. The text and bar values are
	 * filled in later by DialogWindow.setContentView.
	 */
	private final View buildProgressView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.msg_box, container, false);
		v.findViewById(R.id.editsv).setVisibility(View.GONE);
		v.findViewById(R.id.progressll).setVisibility(View.VISIBLE);
		Button button = (Button) v.findViewById(R.id.btn_msgbox_0);
		button.setText(buttonLabels[0]);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonPressed(0);
			}
		});
		return v;
	}

	// Dialog callback for any key event. Some keys are disabled, and a few are
	// allowed to manipulate button focus in an Android-specific way.
	private final boolean handleKeyEvent(KeyEvent event) {
		try {
			// A list dialog handles only Escape and Delete. Every other key returns false, so the
			// list's own key handling applies.
			if (inputKinds != null && inputKinds.length == 1
					&& inputKinds[0] == INPUT_SELECTOR) {
				return handleBackKey(event);
			}
			// only key-down events are handled
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}
			// dir is the focus direction to move in; 0 marks a key with modifiers, which is passed
			// on unhandled.
			int dir = View.FOCUS_FORWARD;
			boolean enter = false;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_TAB:
				// Plain Tab moves forward and Shift+Tab moves backward; any other modifier
				// combination passes the key on.
				if (!event.hasNoModifiers()) {
					if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
						dir = View.FOCUS_BACKWARD;
					} else {
						dir = 0;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (event.hasNoModifiers()) {
					dir = View.FOCUS_UP;
				} else {
					dir = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.hasNoModifiers()) {
					dir = View.FOCUS_DOWN;
				} else {
					dir = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (event.hasNoModifiers()) {
					dir = View.FOCUS_LEFT;
				} else {
					dir = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.hasNoModifiers()) {
					dir = View.FOCUS_RIGHT;
				} else {
					dir = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Enter keeps dir at FOCUS_FORWARD, so the code below can both find the next
				// control and tell when the last field was reached.
				enter = true;
				break;
			case KeyEvent.KEYCODE_ESCAPE:
				// Escape presses the first Cancel or No button. With neither, the key is
				// swallowed, and with no buttons at all it is passed on.
				if (buttons == null) {
					return false;
				}
				int pos = 0;
				for (; pos < buttons.length; pos++) {
					if (buttons[pos] == BUTTON_CANCEL
							|| buttons[pos] == BUTTON_NO) {
						break;
					}
				}
				if (pos >= buttons.length) {
					return true;
				}
				// For example, with buttons {No, Yes} the loop stops at 0, and the press runs
				// onConfirm.
				return onButtonPressed(pos);
			default:
				return false;
			}
			if (dir == 0) {
				return false;
			}
			// get the current focus
			Dialog dlg = getDialog();
			View v = dlg.getCurrentFocus();
			if (v == null) {
				return false;
			}
			// the enter key on a button is an explicit user choice
			if (v instanceof Button && enter) {
				return onButtonClicked(v);
			}
			// if the focus is on a wheel, display and focus its numeric edit
			if (v instanceof NumberPicker) {
				NumberPicker wheel = (NumberPicker) v;
				// Child 0 of the NumberPicker is treated as its numeric edit.
				int wheelChildId = 0;
				v = wheel.getChildAt(wheelChildId);
				// if already shown, look for a sibling wheel whose edit is not
				if (v.getVisibility() == View.VISIBLE) {
					// Each sibling of the wheel is treated as a group whose child 0 is another
					// edit. The first hidden one is shown and focused; if all are visible, this
					// wheel's own edit is refocused.
					ViewGroup grandParent = (ViewGroup) wheel
							.getParent();
					for (int i = 0; i < grandParent.getChildCount(); i++) {
						v = ((ViewGroup) grandParent
								.getChildAt(i)).getChildAt(wheelChildId);
						if (v.getVisibility() != View.VISIBLE) {
							break;
						}
					}
					if (v.getVisibility() == View.VISIBLE) {
						v = wheel.getChildAt(wheelChildId);
					}
				}
				v.setVisibility(View.VISIBLE);
				v.requestFocus();
				return true;
			}
			// if the focus is in the numeric edit, up and down roll the
			// number
			if (dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) {
				if (v instanceof EditText) {
					ViewParent parent = v.getParent();
					if (parent instanceof NumberPicker) {
						NumberPicker wheel = (NumberPicker) parent;
						// Up adds one and Down subtracts one, so value 5 becomes 6 or 4.
						// NumberPicker.setValue applies its own range and wrapping.
						wheel.setValue(wheel.getValue()
								+ (dir == View.FOCUS_UP ? 1 : -1));
						return true;
					}
				}
			}
			// cycle through the dialog's controls
			View v2 = v.focusSearch(dir);
			// for inputs, don't let the click wrap around to beginning
			if (enter && v instanceof EditText && v2 != null
					&& (v == v2 || v2.getId() == R.id.msgbox_input1)) {
				// Enter in an edit whose next focus is itself or the first input means the last
				// field was reached, so the form counts as complete.
				v2 = null;
			}
			// check for completed editor
			if (enter && (v2 == null || v2 instanceof Button)) {
				// find the default button (if any) for this dialog
				int pos = 0;
				// A completed form presses the first OK or Yes button. If there is none, the code
				// falls through and only moves focus.
				for (; pos < buttons.length; pos++) {
					if (buttons[pos] == BUTTON_OK
							|| buttons[pos] == BUTTON_YES) {
						return onButtonPressed(pos);
					}
				}
			}
			// Any key that reaches here in an input dialog makes the hidden day, month and year
			// fields of both date pickers visible again.
			if (inputKinds != null) {
				{
					final DatePicker dp = (DatePicker) dlg
							.findViewById(R.id.msgbox_inDate1);
					showDatePickerDays(dp);
				}
				{
					final DatePicker dp = (DatePicker) dlg
							.findViewById(R.id.msgbox_inDate2);
					showDatePickerDays(dp);
				}
			}
			// NumberPicker will process its own focus events, so it must
			// called like this
			if (v2 == null) {
				// Returning true consumes the key even when no control follows.
				return true;
			}
			if (v2 instanceof NumberPicker) {
				// Focus goes to the wheel's child 0, so the numeric edit rather than the wheel
				// receives later keys.
				View child = ((NumberPicker) v2).getChildAt(0);
				child.requestFocus();
				return true;
			}
			v2.requestFocus();
			return true;
		} catch (Exception ex) {
			// On any error the key returns false, so it reaches the default handling.
			AppState.logError(ex);
			return false;
		}
	}

	// handle Escape and Delete keys (list dialog only)
	private final boolean handleBackKey(KeyEvent event) {
		// Only Escape and Delete are consumed; all other keys fall back to the list's handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_DEL:
			break;
		default:
			return false;
		}
		// cancelDialog does nothing when the dialog is not cancelable, but the key is consumed
		// either way.
		cancelDialog();
		return true;
	}

	// set the on-editor-event callback for an edittext in the dialog
	private final void bindEditorAction(EditText et) {
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent ev) {
				// Key-up events from a hardware Enter are ignored; IME actions can arrive with a
				// null event and pass.
				if (ev != null && ev.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				// Every editor action is replayed as a plain Enter key-down, so it follows the
				// same focus-or-confirm logic as a hardware key.
				final KeyEvent ev2 = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_ENTER);
				handleKeyEvent(ev2);
				return true;
			}
		});
	}

	// copy the input values into the callback
	private final boolean saveInputs(boolean logErrors) {
		try {
			Dialog dlg = getDialog();
			// Nothing to save counts as success, so the button press goes on.
			if (inputKinds == null || callback == null) {
				return true;
			}
			if (inputKinds.length > 0) {
				// Number parsing throws on empty or malformed text, such as "" or "1,5". The catch
				// then returns false, and onButtonPressed keeps the dialog open.
				switch (inputKinds[0]) {
				case INPUT_TEXT:
				case INPUT_PASSWORD:
					callback.value = ((EditText) dlg
							.findViewById(R.id.msgbox_input1)).getText()
							.toString();
					break;
				case INPUT_DECIMAL:
					callback.value = Double
							.valueOf(((EditText) dlg
									.findViewById(R.id.msgbox_input1)).getText()
									.toString());
					break;
				case INPUT_LONG:
				case INPUT_PIN:
					callback.value = Long.valueOf(((EditText) dlg
							.findViewById(R.id.msgbox_input1)).getText()
							.toString());
					break;
				case INPUT_DATEPICKER:
					final Calendar tm = Calendar.getInstance();
					final DatePicker dp = (DatePicker) dlg
							.findViewById(R.id.msgbox_inDate1);
					// Clearing to 0 first zeroes the milliseconds, which set() leaves untouched.
					// So any picked day yields its local midnight with 0 ms.
					tm.setTimeInMillis(0L);
					tm.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0,
							0);
					callback.value = tm.getTimeInMillis();
					break;
				case INPUT_EMAIL:
				case INPUT_PHONE:
					callback.value = ((EditText) dlg
							.findViewById(R.id.msgbox_input1)).getText()
							.toString();
					break;
				}
			}
			// The second slot is parsed the same way into secondValue, using input2 and inDate2.
			if (inputKinds.length > 1) {
				switch (inputKinds[1]) {
				case INPUT_TEXT:
				case INPUT_PASSWORD:
					callback.secondValue = ((EditText) dlg
							.findViewById(R.id.msgbox_input2)).getText()
							.toString();
					break;
				case INPUT_DECIMAL:
					callback.secondValue = Double.valueOf(
							((EditText) dlg.findViewById(R.id.msgbox_input2))
									.getText().toString());
					break;
				case INPUT_LONG:
				case INPUT_PIN:
					callback.secondValue = Long.valueOf(((EditText) dlg
							.findViewById(R.id.msgbox_input2)).getText()
							.toString());
					break;
				case INPUT_DATEPICKER:
					final Calendar tm = Calendar.getInstance();
					final DatePicker dp = (DatePicker) dlg
							.findViewById(R.id.msgbox_inDate2);
					tm.setTimeInMillis(0L);
					tm.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0,
							0, 0);
					callback.secondValue = tm.getTimeInMillis();
					break;
				case INPUT_EMAIL:
				case INPUT_PHONE:
					callback.secondValue = ((EditText) dlg
							.findViewById(R.id.msgbox_input2)).getText()
							.toString();
					break;
				}
			}
			return true;
		} catch (Exception ex) {
			if (logErrors) {
				AppState.logError(ex);
			}
			return false;
		}
	}

	// get the name and binary content of a file picked by the user
	static final void pickFileContent(String selector, final DialogCallback callback) {
		try {
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(selector);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// skipCheck stays true while the external picker runs. It is reset in the result
			// callback or when the launch throws.
			AppState.skipCheck = true;
			AppState.application.startActivityWithCallback(intent,
					new Application.ResultCallback() {
						@Override
						public void onResult(int resultCode, Intent resultData) {
							InputStream istm = null;
							try {
								AppState.skipCheck = false;
								// No data or a result other than RESULT_OK reports through
								// onConfirm; success reports through onAlternate.
								if (resultData == null
										|| resultCode != Activity.RESULT_OK) {
									// cancelled
									callback.onConfirm();
									return;
								}
								final Uri uri = resultData.getData();
								AppState.onWarning(uri.getEncodedPath());
								final ContentResolver resolver = AppState.application
										.getContentResolver();
								// The name is the last path segment, cut after the last encoded
								// slash. For example, /document/primary%3ADocs%2Fa.txt first gives
								// primary%3ADocs%2Fa.txt and then a.txt.
								String name = uri.getEncodedPath();
								int pos = name.lastIndexOf("/");
								if (pos >= 0) {
									name = name.substring(pos + 1);
								}
								pos = name.lastIndexOf("%2F");
								if (pos >= 0 && name.length() > 3) {
									name = name.substring(pos + 3);
								}
								callback.value = name;
								// The name is set in value before the read, so it is already there
								// if the read fails.
								istm = resolver.openInputStream(uri);
								final ByteArrayOutputStream bufs = new ByteArrayOutputStream();
								// The buffer starts at 1024 bytes and doubles after each
								// completely filled read until it reaches 1048576 (1024, 2048, …
								// 524288, 1048576), so large files need fewer reads.
								int n = 1024;
								while (true) {
									final byte buf[] = new byte[n];
									final int len = istm.read(buf);
									// read returns -1 at end of stream, and a 0-byte read also
									// ends the loop.
									if (len <= 0) {
										break;
									}
									bufs.write(buf, 0, len);
									if (len == n && n < 1000000) {
										n *= 2;
									}
								}
								istm.close();
								// The whole content is held in memory as one byte array, next to
								// the name already in value.
								callback.secondValue = bufs.toByteArray();
								callback.onAlternate();
							} catch (Exception ex) {
								// On failure an error box is shown and no callback method runs.
								showError(ex);
								if (istm != null) {
									try {
										istm.close();
									} catch (Exception ignore) {
									}
								}
							}
						}
					});
		} catch (Exception ex) {
			// The launch failed, so no result callback will reset the flag; it is reset here.
			AppState.skipCheck = false;
			showError(ex);
		}
	}

	/**
	 * Has no buttons and stays cancelable, so Escape, Delete or back map to onConfirm through
	 * cancelDialog.
	 */
	static final void showListDialog(String message, String[] items,
			DialogCallback callback) {
		final int[] kinds = new int[] { INPUT_SELECTOR };
		new MessageDialog(message, callback, kinds, items, false)
				.showDialog();
	}

	/**
	 * Not cancelable, so Escape, Delete and back are ignored, and only a row tap closes the list.
	 */
	static final void showListAndOk(String message, String[] items,
			DialogCallback callback) {
		final int[] kinds = new int[] { INPUT_SELECTOR };
		new MessageDialog(message, callback, kinds, items, false)
				.showDialogNotCancelable();
	}

	// adds support for select and long select of list items
	static final void showListWithLongPress(String message, String[] items,
			DialogCallback callback) {
		// Same as showListDialog, but a long tap reports the row through onRetry.
		final int[] kinds = new int[] { INPUT_SELECTOR };
		new MessageDialog(message, callback, kinds, items, true)
				.showDialog();
	}

	private final void styleDatePicker(ViewGroup dp) {
	}

	// make the hidden fields of the date picker visible
	private final void showDatePickerDays(DatePicker dp) {
		// Expects the picker's first child to hold a row whose entries are groups; child 0 of each
		// group is made visible.
		final ViewGroup row = (ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			final View item = ((ViewGroup) row.getChildAt(i)).getChildAt(0);
			if (item.getVisibility() != View.VISIBLE) {
				item.setVisibility(View.VISIBLE);
			}
		}
	}

	// handle a button press
	private final boolean onButtonClicked(View button) {
		// Maps the focused button's view id back to its position in buttons.
		int index = 0;
		switch (button.getId()) {
		case R.id.btn_msgbox_0:
			index = 0;
			break;
		case R.id.btn_msgbox_1:
			index = 1;
			break;
		case R.id.btn_msgbox_2:
			index = 2;
			break;
		default:
			// Any other view is consumed with no action.
			return true;
		}
		onButtonPressed(index);
		return true;
	}

	// Respond to the back key or a cancel
	private final void cancelDialog() {
		try {
			// A dialog that is not cancelable ignores back, Escape and Delete entirely.
			if (!this.isCancelable()) {
				return;
			}
			// map the cancel to the Cancel button, else to No (if there is one)
			int ix = 0;
			// The cancel target is the first Cancel; failing that, No when there are exactly two
			// buttons; failing that, the only button. For example, {No, Yes} gives 0, {OK} gives
			// 0, and {Retry, Ignore, Yes} gives no target.
			if (buttons != null) {
				for (ix = 0; ix < buttons.length; ix++) {
					if (buttons[ix] == BUTTON_CANCEL) {
						break;
					}
				}
				if (ix >= buttons.length && buttons.length == 2) {
					for (ix = 0; ix < buttons.length; ix++) {
						if (buttons[ix] == BUTTON_NO) {
							break;
						}
					}
				}
				if (ix >= buttons.length && buttons.length == 1) {
					ix = 0;
				}
				// no button to map the cancel to
				if (ix >= buttons.length) {
					return;
				}
			}
			// Unlike onButtonPressed, no inputs are saved and dismissRequested is not checked, so
			// the dialog closes after the handler. With null buttons, ix stays 0, which is
			// onConfirm.
			if (callback != null) {
				switch (ix) {
				case 0:
					callback.onConfirm();
					break;
				case 1:
					callback.onAlternate();
					break;
				case 2:
					callback.onRetry();
					break;
				}
			}
		} catch (Exception ex) {
			AppState.logError(ex);
		}
		// Kept in its own try, so the dialog closes even if the handler threw.
		try {
			this.dismiss();
		} catch (Exception ex) {
			AppState.logError(ex);
		}
	}

	// handle the result of a button press
	private final boolean onButtonPressed(int index) {
		// Lists have no buttons, so Enter or Escape there return false and the key is passed on.
		if (buttons == null) {
			return false;
		}
		// A position with no button, such as Enter on a missing third button, also returns false.
		if (buttons.length <= index) {
			return false;
		}
		// Only OK and Yes save the inputs. If a value fails to parse, the press is swallowed and
		// the dialog stays open for correction.
		final boolean isOk = buttons[index] == BUTTON_OK || buttons[index] == BUTTON_YES;
		if (isOk && !saveInputs(true)) {
			return true;
		}
		if (callback != null) {
			// Reset to true before every handler, so a handler can set it false to keep the dialog
			// open, for example after rejecting a value.
			callback.dismissRequested = true;
			// The handler is chosen by position (0 onConfirm, 1 onAlternate, 2 onRetry), whatever
			// the button kind.
			switch (index) {
			case 0:
				try {
					callback.onConfirm();
				} catch (Exception ex) {
					AppState.logError(ex);
				}
				break;
			case 1:
				try {
					callback.onAlternate();
				} catch (Exception ex) {
					AppState.logError(ex);
				}
				break;
			case 2:
				try {
					callback.onRetry();
				} catch (Exception ex) {
					AppState.logError(ex);
				}
				break;
			}
		}
		// With no callback, the dialog always closes; otherwise the handler's final
		// dismissRequested decides.
		if (callback == null || callback.dismissRequested) {
			dismiss();
		}
		return true;
	}

	// handle click on a setlist item
	private final void onItemSelected(final long millis) {
		try {
			if (callback != null) {
				// The id is the row position, reported through onAlternate for a plain tap.
				callback.value = millis;
				callback.onAlternate();
			}
			dismiss();
		} catch (Exception ex) {
			AppState.logError(ex);
		}
	}

	/* Progress indicator - on the Android message box */

	static final MessageDialog showProgressDialog(String message, DialogCallback callback) {
		final int[] buttons = new int[] { MessageDialog.BUTTON_CANCEL };
		MessageDialog dlg = new MessageDialog(message, ICON_NONE, callback, buttons, null);
		// Set before showing, because onCreateView and DialogWindow.setContentView read the mode
		// and value when the window is built.
		dlg.progressMode = true;
		// Starts indeterminate; call showProgressMessage to reveal the bar at 0, then
		// setProgressValue.
		dlg.progress = -1;
		dlg.showDialogNotCancelable();
		return dlg;
	}

	static final MessageDialog showProgressIndeterminate(String message, DialogCallback callback) {
		// Same as showProgressDialog, but its single button is labelled OK. Pressing it saves no
		// inputs, because none exist, and then runs onConfirm.
		final int[] buttons = new int[] { MessageDialog.BUTTON_OK };
		MessageDialog dlg = new MessageDialog(message, ICON_NONE, callback, buttons, null);
		dlg.progressMode = true;
		dlg.progress = -1;
		dlg.showDialogNotCancelable();
		return dlg;
	}

	/* Initialization */

	// get the label for the given button kind
	private final String buttonLabel(int buttonId) {
		int key = R.string.key_ok;
		switch (buttonId) {
		case BUTTON_OK:
			key = R.string.key_ok;
			break;
		case BUTTON_YES:
			key = R.string.key_yes;
			break;
		case BUTTON_NO:
			key = R.string.key_no;
			break;
		case BUTTON_IGNORE:
			key = R.string.key_ignore;
			break;
		case BUTTON_CANCEL:
			key = R.string.key_cancel;
			break;
		case BUTTON_RETRY:
			key = R.string.key_retry;
			break;
		default:
			// Unknown kinds get a placeholder label instead of a string resource.
			return "??";
		}
		// getString2 turns the resource id into the text shown on the button.
		return AppState.getString2(key);
	}

	// initialize this dialog
	private final void init(String message, int iconKind, DialogCallback callback,
			int[] buttons, String[] buttonLabels) {
		try {
			this.message = message;
			this.iconKind = iconKind;
			this.callback = callback;
			this.buttons = buttons;
			// Without buttons, buttonLabels stays null; onCreateView checks buttons first, so it
			// never reads it.
			if (buttons == null) {
				return;
			}
			this.buttonLabels = new String[buttons.length];
			for (int i = 0; i < this.buttons.length; i++) {
				// A caller label is used only when it is present and non-null at the same index;
				// otherwise the kind's default applies. For example, {null, "Keep"} with {Cancel,
				// No, Yes} gives Cancel, Keep, Yes.
				final boolean haveLabel = buttonLabels != null && i < buttonLabels.length
						&& buttonLabels[i] != null;
				this.buttonLabels[i] = haveLabel ? buttonLabels[i]
						: buttonLabel(this.buttons[i]);
			}
		} catch (Exception ex) {
			AppState.logError(ex);
		}
	}

	// show the date picker
	static final void showDateDialog(String message, DialogCallback callback) {
		// The result is local midnight in epoch millis in callback.value, and a Long preset in
		// value sets the picker's starting day.
		final int[] kinds = new int[] { INPUT_DATEPICKER };
		new MessageDialog(message, callback, kinds).showDialogNotCancelable();
	}

	// show 2 date pickers
	static final void showTwoDates(String message, DialogCallback callback) {
		// The two pickers fill value and secondValue, and on a portrait screen they stack
		// vertically if side by side they would be too wide.
		new MessageDialog(message, callback, new int[] {INPUT_DATEPICKER, INPUT_DATEPICKER}).showDialogNotCancelable();
	}

	// show 1 e-mail input
	static final void showEmailInput(String message, DialogCallback callback) {
		// The result is the raw text in callback.value, and a String preset fills the field with
		// all of it selected.
		final int[] kinds = new int[] { INPUT_EMAIL };
		new MessageDialog(message, callback, kinds).showDialogNotCancelable();
	}

	// show 1 numeric input only
	static final void showLongOnlyInput(String message, DialogCallback callback) {
		// The text is parsed with Long.valueOf, so an empty field keeps the dialog open on OK.
		final int[] kinds = new int[] { INPUT_LONG };
		new MessageDialog(message, callback, kinds).showDialogNotCancelable();
	}

	// show 2 int64 inputs
	static final void showTwoLongInputs(String message, DialogCallback callback) {
		// Both fields parse as Long; Long presets in value and secondValue fill them.
		new MessageDialog(message, callback, new int[] {INPUT_LONG, INPUT_LONG}).showDialogNotCancelable();
	}

	/**
	 * Stays cancelable, so back and Escape go through cancelDialog.
	 */
	final void showDialog() {
		Application.showOrQueueDialog(this);
	}

	final void showDialogNotCancelable() {
		// Set before showing, so the Dialog created later is built with cancel disabled.
		setCancelable(false);
		Application.showOrQueueDialog(this);
	}

	/* Overrides */

	// hide the soft keyboard before closing
	@Override
	public void dismiss() {
		// Every exception is swallowed, so this can be called on a detached or already closed
		// fragment without failing.
		try {
			View view = getView();
			if (view != null) {
				final InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden using the fragment view's window token before the
				// window goes away.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			super.dismiss();
		} catch (Exception ignore) {
		}
	}

	// execute the callbacks as needed
	@Override
	public void onCancel(DialogInterface dlg) {
		// A cancel at the Dialog level ends in cancelDialog, just like the back key.
		super.onCancel(dlg);
		cancelDialog();
	}

	// create an Activity-specific holder for the dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// Retaining the instance keeps message, buttons and callback across activity
			// recreation.
			this.setRetainInstance(true);
			final Dialog dlg = new DialogWindow(this.getActivity());
			class BackKeyListener implements DialogInterface.OnKeyListener {
				@Override
				public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
					return handleKeyEvent(event);
				}
			}
			;
			// Every key reaching the window goes to handleKeyEvent first; returning false gives
			// the default handling.
			dlg.setOnKeyListener(new BackKeyListener());
			// Cleared for each new window, so that window can be dismissed once.
			dismissed = false;
			return dlg;
		} catch (Exception ex) {
			AppState.logError(ex);
			// If creation fails, null is returned and the error is only logged.
			return null;
		}
	}

	// create the view for the inflator
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedConfig) {
		View view = null;
		try {
			// Progress dialogs skip the icons, inputs and extra buttons entirely.
			if (progressMode) {
				return buildProgressView(inflater, container, savedConfig);
			}
			view = inflater.inflate(R.layout.msg_box, container, false);
			// lay out the dialog
			switch (iconKind) {
			case ICON_OK:
				// The icon comes from a theme attribute, so it follows the activity's theme; the
				// TypedArray is recycled after use.
				final TypedArray a = (TypedArray) this.getActivity().obtainStyledAttributes(
						new int[] { R.attr.icon_ok });
				final Drawable icon = a.getDrawable(0);
				((TextView) view.findViewById(R.id.windowText))
						.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				a.recycle();
				break;

			case ICON_HELP:
			case ICON_QUESTION:
				final TypedArray a2 = (TypedArray) this.getActivity().obtainStyledAttributes(
						new int[] { R.attr.icon_help });
				final Drawable icon2 = a2.getDrawable(0);
				((TextView) view.findViewById(R.id.windowText))
						.setCompoundDrawablesWithIntrinsicBounds(icon2, null, null, null);
				a2.recycle();
				break;

			case ICON_ERROR:
				final TypedArray a3 = (TypedArray) this.getActivity().obtainStyledAttributes(
						new int[] { R.attr.icon_error });
				final Drawable icon3 = a3.getDrawable(0);
				((TextView) view.findViewById(R.id.windowText))
						.setCompoundDrawablesWithIntrinsicBounds(icon3, null, null, null);
				a3.recycle();
				break;
			}
			// show image if any
			if (image != null) {
				final ImageView iv = (ImageView) view.findViewById(R.id.msgbox_imageview);
				iv.setVisibility(View.VISIBLE);
				iv.setImageBitmap(image);
			}
			((TextView) view.findViewById(R.id.windowText)).setText(message);
			// Only the inputs matching inputKinds[0] become visible; the rest of msg_box stays
			// hidden.
			if (inputKinds != null && inputKinds.length > 0) {
				// show and initialize the data input fields
				EditText et;
				switch (inputKinds[0]) {
				case INPUT_TEXT:
					et = (EditText) view.findViewById(R.id.msgbox_input1);
					et.setInputType(
							InputType.TYPE_CLASS_TEXT |
									InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					et.setVisibility(View.VISIBLE);
					// -1 is MATCH_PARENT, so the text field spans the dialog width.
					et.getLayoutParams().width = -1;
					this.bindEditorAction(et);
					// A preset is used only when its type matches the input kind, and the whole
					// text is selected so typing replaces it.
					if (callback != null && callback.value != null
							&& callback.value instanceof String) {
						et.setText("" + callback.value);
						final int len = et.getText().toString().length();
						et.setSelection(0, len);
					}
					break;
				case INPUT_PASSWORD:
					et = (EditText) view.findViewById(R.id.msgbox_input1);
					et.setInputType(
							InputType.TYPE_CLASS_TEXT |
									InputType.TYPE_TEXT_VARIATION_PASSWORD);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					this.bindEditorAction(et);
					if (callback != null && callback.value != null
							&& callback.value instanceof String) {
						et.setText("" + callback.value);
						final int len = et.getText().toString().length();
						et.setSelection(0, len);
					}
					break;
				case INPUT_LONG:
					et = (EditText) view.findViewById(R.id.msgbox_input1);
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					this.bindEditorAction(et);
					if (callback != null && callback.value != null
							&& callback.value instanceof Long) {
						et.setText("" + callback.value);
						final int len = et.getText().toString().length();
						et.setSelection(0, len);
					}
					break;
				case INPUT_PIN:
					et = (EditText) view.findViewById(R.id.msgbox_input1);
					et.setInputType(
							InputType.TYPE_CLASS_NUMBER |
									InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					this.bindEditorAction(et);
					if (callback != null && callback.value != null
							&& callback.value instanceof Long) {
						et.setText("" + callback.value);
						final int len = et.getText().toString().length();
						et.setSelection(0, len);
					}
					break;
				case INPUT_DECIMAL:
					et = (EditText) view.findViewById(R.id.msgbox_input1);
					et.setInputType(
							InputType.TYPE_CLASS_NUMBER |
									InputType.TYPE_NUMBER_FLAG_DECIMAL);
					view.findViewById(R.id.msgbox_input1).setVisibility(View.VISIBLE);
					bindEditorAction(et);
					if (callback != null && callback.value != null
							&& callback.value instanceof Double) {
						et.setText("" + callback.value);
						final int len = et.getText().toString().length();
						et.setSelection(0, len);
					}
					break;
				case INPUT_DATEPICKER:
					DatePicker dp = (DatePicker) view.findViewById(R.id.msgbox_inDate1);
					styleDatePicker(dp);
					dp.setVisibility(View.VISIBLE);
					// A Long preset is read as epoch millis and shown in the device's local
					// calendar.
					if (callback != null && callback.value != null
							&& callback.value instanceof Long) {
						final Calendar when = Calendar.getInstance();
						when.setTimeInMillis((Long) callback.value);
						dp.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
								when.get(Calendar.DAY_OF_MONTH));
					}
					break;
				case INPUT_SELECTOR:
					// hide the input fields
					final ScrollView sv = (ScrollView) view.findViewById(R.id.editsv);
					sv.setVisibility(View.GONE);
					// show the list
					final ListView lv = (ListView) view.findViewById(R.id.setlist);
					lv.setVisibility(View.VISIBLE);
					// move the message text above the list
					TextView tv = (TextView) view.findViewById(R.id.windowText);
					((ViewGroup) tv.getParent()).removeView(tv);
					((ViewGroup) lv.getParent()).addView(tv, 0);
					// creating an array adapter to store the list in the listview
					final int simple_list_item = R.layout.msg_box_listtext;
					final int text1 = android.R.id.text1;
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getActivity(), simple_list_item, text1, listItems);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int index, long id) {
							// ArrayAdapter ids equal positions, so the tapped row index is passed
							// on.
							onItemSelected(id);
						}

					});
					// can also handle long click
					if (this.longPressEnabled) {
						lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View itemView,
									int index, long id) {
								onItemLongSelected(id);
								return true;
							}

						});
					}
					break;
				case INPUT_PHONE:
				case INPUT_EMAIL:
					et = (EditText) view.findViewById(R.id.msgbox_input1);
					// The same input1 field serves both kinds, and only its keyboard type differs.
					et.setInputType(inputKinds[0] == INPUT_PHONE ?
							InputType.TYPE_CLASS_PHONE
							: InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
					et.setVisibility(View.VISIBLE);
					et.getLayoutParams().width = -1;
					this.bindEditorAction(et);
					if (callback != null && callback.value != null
							&& callback.value instanceof String) {
						et.setText("" + callback.value);
						final int len = et.getText().toString().length();
						et.setSelection(0, len);
					}
					break;
				case INPUT_FILEPICKER:
					// hide the input fields
					view.findViewById(R.id.editsv).setVisibility(View.GONE);
					// show the list
					final ListView lv2 = (ListView) view.findViewById(R.id.setlist);
					lv2.setVisibility(View.VISIBLE);
					// move the message text above the list
					TextView tv2 = (TextView) view.findViewById(R.id.windowText);
					((ViewGroup) tv2.getParent()).removeView(tv2);
					((ViewGroup) lv2.getParent()).addView(tv2, 0);
					// list the storage roots first
					final BaseAdapter adapter2 = new FileChooserAdapter();
					// Starts at the list of storage roots, because the no-argument adapter loads
					// an empty root.
					lv2.setAdapter(adapter2);
					lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int pos, long id) {
							final FileChooserAdapter chooser = (FileChooserAdapter) parent
									.getAdapter();
							// getItemId returns the position, so id is the row index. A directory
							// tap replaces the adapter on this ListView.
							chooser.onItemSelected(parent, (int) id);
						}

					});
					break;
				}
			}
			if (inputKinds != null) {
				// For lists the second slot is skipped, and the selector and file picker are not
				// offered there.
				if (inputKinds.length > 1 && inputKinds[0] != INPUT_SELECTOR) {
					// show and initialize the second input (not for a list)
					EditText et;
					switch (inputKinds[1]) {
					case INPUT_TEXT:
						et = (EditText) view.findViewById(R.id.msgbox_input2);
						et.setInputType(
								InputType.TYPE_CLASS_TEXT |
										InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
						this.bindEditorAction(et);
						if (callback != null && callback.secondValue != null
								&& callback.secondValue instanceof String) {
							et.setText("" + callback.secondValue);
							final int len = et.getText().toString().length();
							et.setSelection(0, len);
						}
						break;
					case INPUT_PASSWORD:
						et = (EditText) view.findViewById(R.id.msgbox_input2);
						et.setInputType(
								InputType.TYPE_CLASS_TEXT |
										InputType.TYPE_TEXT_VARIATION_PASSWORD);
						view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
						this.bindEditorAction(et);
						if (callback != null && callback.secondValue != null
								&& callback.secondValue instanceof String) {
							et.setText("" + callback.secondValue);
							final int len = et.getText().toString().length();
							et.setSelection(0, len);
						}
						break;
					case INPUT_DECIMAL:
						et = (EditText) view.findViewById(R.id.msgbox_input2);
						et.setInputType(
								InputType.TYPE_CLASS_NUMBER |
										InputType.TYPE_NUMBER_FLAG_DECIMAL);
						view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
						bindEditorAction(et);
						if (callback != null && callback.secondValue != null
								&& callback.secondValue instanceof Double) {
							et.setText("" + callback.secondValue);
							final int len = et.getText().toString().length();
							et.setSelection(0, len);
						}
						break;
					case INPUT_LONG:
						et = (EditText) view.findViewById(R.id.msgbox_input2);
						et.setInputType(InputType.TYPE_CLASS_NUMBER);
						view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
						this.bindEditorAction(et);
						if (callback != null && callback.secondValue != null
								&& callback.secondValue instanceof Long) {
							et.setText("" + callback.secondValue);
							final int len = et.getText().toString().length();
							et.setSelection(0, len);
						}
						break;
					case INPUT_PIN:
						et = (EditText) view.findViewById(R.id.msgbox_input2);
						et.setInputType(
								InputType.TYPE_CLASS_NUMBER |
										InputType.TYPE_NUMBER_VARIATION_PASSWORD);
						view.findViewById(R.id.msgbox_input2).setVisibility(View.VISIBLE);
						this.bindEditorAction(et);
						if (callback != null && callback.secondValue != null
								&& callback.secondValue instanceof Long) {
							et.setText("" + callback.secondValue);
							final int len = et.getText().toString().length();
							et.setSelection(0, len);
						}
						break;
					case INPUT_DATEPICKER:
						DatePicker dp = (DatePicker) view.findViewById(R.id.msgbox_inDate2);
						styleDatePicker(dp);
						dp.setVisibility(View.VISIBLE);
						if (callback != null && callback.secondValue != null
								&& callback.secondValue instanceof Long) {
							final Calendar when = Calendar.getInstance();
							when.setTimeInMillis((Long) callback.secondValue);
							dp.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
									when.get(Calendar.DAY_OF_MONTH));
						}
						break;
					}
				}
			}
			// style the buttons
			final TableLayout btnll = (TableLayout) view.findViewById(R.id.btnll);
			if (buttons != null && buttons.length > 0) {
				// Shrinkable columns let long labels wrap instead of pushing buttons off the
				// dialog.
				btnll.setColumnShrinkable(0, true);
				Button b = (Button) view.findViewById(R.id.btn_msgbox_0);
				b.setText(buttonLabels[0]);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPressed(0);
					}
				});
			}
			if (buttons != null && buttons.length > 1) {
				btnll.setColumnShrinkable(1, true);
				Button b = (Button) view.findViewById(R.id.btn_msgbox_1);
				b.setText(buttonLabels[1]);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPressed(1);
					}
				});
			}
			if (buttons != null && buttons.length > 2) {
				btnll.setColumnShrinkable(2, true);
				Button b = (Button) view.findViewById(R.id.btn_msgbox_2);
				b.setText(buttonLabels[2]);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPressed(2);
					}
				});
			}
		} catch (Exception ex) {
			// On failure, whatever was built so far is returned, or null if the inflate itself
			// failed.
			AppState.logError(ex);
		}
		// The view is handed to the Dialog, whose setContentView in DialogWindow does the sizing.
		return view;
	}

	// set once the dialog window has been dismissed
	private boolean dismissed;

	@Override
	public void onDismiss(DialogInterface dlg) {
		// DialogFragment.onDismiss runs only after DialogWindow.dismiss has set the flag; other
		// dismiss events are dropped here.
		if (dismissed) {
			super.onDismiss(dlg);
		}
	}

	@Override
	public void onPause() {
		try {
			// The dialog closes before onPause3 runs, so the handler sees it already gone.
			if (callback != null && callback.dismissOnPause) {
				dismiss();
				callback.onPause3();
			}
		} catch (Exception ex) {
			AppState.logError(ex);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// dialog window with special handling
	private final class DialogWindow extends Dialog {
		DialogWindow(Context context) {
			super(context);
			// Must be requested before any content is set on the window.
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		@Override
		public void cancel() {
			// onCancel2 is called in addition to the cancel path that ends in cancelDialog.
			super.cancel();
			if (callback != null) {
				callback.onCancel2();
			}
		}

		// dismiss the window only once
		@Override
		public void dismiss() {
			// A second dismiss of the same window returns at once.
			if (dismissed) {
				return;
			}
			dismissed = true;
			super.dismiss();
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return super.dispatchKeyEvent(event);
		}

		/**
		 * Replaces Dialog's default back handling, so back never cancels the window directly;
		 * cancelDialog decides.
		 */
		@Override
		public void onBackPressed() {
			// process the back key
			cancelDialog();
		}

		// handler for the dialog content
		@Override
		public void setContentView(View inside) {
			// The screen size is used for the portrait check and for the 5% width margin.
			final DisplayMetrics m = inside.getContext().getResources().getDisplayMetrics();
			// only applies to progress dialogs
			if (progressMode) {
				// A negative value shows the text only; otherwise the bar is shown and the saved
				// value is restored.
				if (progress < 0) {
					showIndeterminateMessage(message);
				} else {
					// Copied first, because showProgressMessage resets progress to 0.
					final int p = progress;
					showProgressMessage(message);
					if (p > 0) {
						setProgressValue(p);
					}
				}
			} else {
				// a second date picker too wide for a portrait screen forces a
				// vertical stack
				final View v = inside.findViewById(R.id.msgbox_inDate2);
				// Checked only in portrait, when the second date picker is showing.
				if (v != null && v.getVisibility() != View.GONE
						&& m.heightPixels > m.widthPixels) {
					final View edits = inside.findViewById(R.id.editll);
					// measure(0, 0) is an unspecified measure, so it gives the natural width of
					// the side-by-side inputs.
					edits.measure(0, 0);
					if (edits.getMeasuredWidth() > m.widthPixels) {
						((LinearLayout) edits).setOrientation(LinearLayout.VERTICAL);
					}
				}
			}
			// will now occupy as much width as message requires
			inside.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The content is measured at its natural width, so the window is only as wide as the
			// message needs.
			inside.measure(0, 0);
			int w = inside.getMeasuredWidth();
			// mw is a 5% margin, so on a 1080-pixel-wide screen mw is 54 and the width is capped
			// at 1026.
			final int mw = m.widthPixels / 20;
			if (w > m.widthPixels - mw) {
				w = m.widthPixels - mw;
			}
			// Wrap-content height with the computed width overrides Dialog's default window size.
			super.setContentView(inside, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	// set the first button's label to the label of the given button kind
	final void setButtonLabel(int index) {
		// index is a button kind, not a position; BUTTON_OK relabels the first button with the OK
		// string. Off the main thread the call reposts itself through AppState2.runOnMain.
		if (AppState2.isOffMainThread()) {
			AppState2.runOnMain(new Runnable() {
				@Override
				public void run() {
					setButtonLabel(index);
				}
			});
			return;
		}
		View view = getView();
		// Before the view exists, the call does nothing and the label is not remembered.
		if (view == null) {
			return;
		}
		final Button btn = (Button) view.findViewById(R.id.btn_msgbox_0);
		btn.setText(buttonLabel(index));
	}

	// set message text and show progress bar at 0
	final void showProgressMessage(final String text) {
		try {
			if (AppState2.isOffMainThread()) {
				AppState2.runOnMain(new Runnable() {
					@Override
					public void run() {
						showProgressMessage(text);
					}
				});
				return;
			}
			// Stored before the view check, so a window built later picks up the text and the 0
			// value in setContentView.
			message = text;
			progress = 0;
			View view = getView();
			if (view == null) {
				return;
			}
			final TextView tv = (TextView) view.findViewById(R.id.progressText);
			tv.setText(text);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(0);
		} catch (Exception ex) {
		}
	}

	// set message text and hide progress bar
	final void showIndeterminateMessage(final String text) {
		try {
			if (AppState2.isOffMainThread()) {
				AppState2.runOnMain(new Runnable() {
					@Override
					public void run() {
						showIndeterminateMessage(text);
					}
				});
				return;
			}
			message = text;
			// Stored even without a view, so a later setContentView shows the text alone.
			progress = -1;
			View view = getView();
			if (view == null) {
				return;
			}
			final TextView tv = (TextView) view.findViewById(R.id.progressText);
			tv.setText(text);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
			pb.setVisibility(View.GONE);
		} catch (Exception ex) {}
	}

	// set the given progress value
	final void setProgressValue(final int value) {
		try {
			if (AppState2.isOffMainThread()) {
				AppState2.runOnMain(new Runnable() {
					@Override
					public void run() {
						setProgressValue(value);
					}
				});
				return;
			}
			// Stored even without a view, and restored by setContentView only when it is above 0.
			progress = value;
			final View view = getView();
			if (view == null) {
				return;
			}
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
			pb.setProgress(value);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Rows are directory names first and then file names, with the position indexing both lists
	 * together. An empty currentPath means the list of storage roots, and each directory tap
	 * replaces this adapter with a new one for the next path.
	 */
	private final class FileChooserAdapter extends BaseAdapter {
		/**
		 * Empty for the storage-root list; otherwise the root the browse started from, which
		 * limits how far "<-" goes up.
		 */
		String rootPath; // file root
		/**
		 * The directory being listed; it is empty at the storage-root list and gains a separator
		 * and a name on each step down.
		 */
		String currentPath;

		/**
		 * Canonical external storage path, filled only by findStorageRoots; it is the fallback for
		 * any root row.
		 */
		private String primaryStorage = null;
		private String secondaryStorage = null;
		private String usbStorage = null;

		/**
		 * At a directory, row 0 is always "<-", followed by readable subdirectories in sorted
		 * order.
		 */
		ArrayList<String> directoryNames = new ArrayList<String>();

		ArrayList<String> fileNames = new ArrayList<String>();

		// default constructor
		FileChooserAdapter() {
			// An empty root loads the storage-root list.
			this.loadDirectory("", "");
		}

		// retrieve file directory
		FileChooserAdapter(String rootPath, String currentPath) {
			loadDirectory(rootPath, currentPath);
		}

		// set up the initial directory name (the root for the enclosed
		// directory list)
		private final void loadDirectory(String rootPath, String currentPath) {
			this.rootPath = rootPath;
			this.currentPath = currentPath;
			try {
				// special case - create the drive selector
				if (rootPath.isEmpty()) {
					// The root list has "Internal memory", then "SD card" if one was found, then
					// "USB Flash". onItemSelected maps row 1 to USB when no SD card exists.
					this.findStorageRoots();
					this.directoryNames.add("Internal memory");
					if (this.secondaryStorage != null) {
						this.directoryNames.add("SD card");
					}
					if (this.usbStorage != null) {
						this.directoryNames.add("USB Flash");
					}
					return;
				}
				// one and only change directory element
				this.directoryNames.add("<-");
				// pick up the current directory names
				File f = new File(currentPath);
				// list returns null for a path that cannot be listed, and then no entries are
				// added.
				String names[] = f.list();
				if (names != null) {
					// A TreeSet sorts names in String order and drops duplicates.
					final TreeSet<String> list = new TreeSet<String>();
					for (String name : names) {
						final File entry = new File(f, name);
						if (entry.isDirectory()) {
							if (entry.canRead()) {
								list.add(name);
							}
						}
					}
					for (String s : list) {
						this.directoryNames.add(s);
					}
				}
				// and file names
				class ExtensionFilter implements FilenameFilter {
					@Override
					public boolean accept(File file, String name) {
						// A null extension accepts every name, including directories, which the
						// isDirectory check below removes.
						if (extension == null) { // any extension
							return true;
						}
						name.toLowerCase();
						return name.endsWith("." + extension);
					}
				};
				// Listed a second time with the filter; only readable plain files are kept, also
				// in sorted order.
				names = f.list(new ExtensionFilter());
				if (names != null) {
					final TreeSet<String> list = new TreeSet<String>();
					for (String name : names) {
						final File entry = new File(f, name);
						if (!entry.isDirectory()) {
							if (entry.canRead()) {
								list.add(name);
							}
						}
					}
					for (String s : list) {
						this.fileNames.add(s);
					}
				}
			} catch (Exception ex) {
				MessageDialog.showError(ex);
			}
		}

		// searches for an SD card
		private final void findStorageRoots() {
			// get the default sd card pathname
			try {
				// The canonical path resolves links; the absolute path is used if that fails.
				primaryStorage = Environment.getExternalStorageDirectory().getCanonicalPath();
			} catch (Exception ex) {
				primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			// check the environment for variations of secondary storage
			final Map<String, String> env = System.getenv();
			// The environment variables, when set, are taken as is and validated at the end.
			if (env != null) {
				try {
					if (env.containsKey("SECONDARY_STORAGE")) {
						this.secondaryStorage = env.get("SECONDARY_STORAGE");
					}
					if (env.containsKey("USBOTG_STORAGE")) {
						this.usbStorage = env.get("USBOTG_STORAGE");
					}
				} catch (Exception ignore) {
				}
			}
			int index;
			// if direct querying fails, look in storage root if there is one
			if (this.secondaryStorage == null || this.usbStorage == null) {
				// return the containing folder
				index = this.primaryStorage.indexOf(File.separatorChar, 1);
				// The parent of the primary root is scanned first; for example,
				// /storage/emulated/0 gives /storage. index must exceed 1, so a one-segment path
				// like /x is skipped.
				if (index > 1) {
					this.scanStorage(this.primaryStorage.substring(0, index));
				}
			}
			// check all known locations
			if (this.secondaryStorage == null || this.usbStorage == null) {
				// The fixed folders are scanned only while one of the two roots is still unknown.
				this.scanStorage("/storage");
			}
			if (this.secondaryStorage == null || this.usbStorage == null) {
				this.scanStorage("/mnt");
			}
			// A root that is not a readable directory is dropped, so its row is not offered.
			if (this.secondaryStorage != null) {
				try {
					final File f = new File(this.secondaryStorage);
					if (!f.isDirectory() || !f.canRead()) {
						this.secondaryStorage = null;
					}
				} catch (Exception ignore) {
				}
			}
			if (this.usbStorage != null) {
				try {
					final File f = new File(this.usbStorage);
					if (!f.isDirectory() || !f.canRead()) {
						this.usbStorage = null;
					}
				} catch (Exception ignore) {
				}
			}
		}

		// scan for SD and USB storage locations
		private final void scanStorage(String storage) {
			try {
				final File dir = new File(storage);
				if (!dir.isDirectory()) {
					return;
				}
				// The scan ends as soon as both roots are known, and the first matching name in
				// list order wins.
				for (String name : dir.list()) {
					if (this.secondaryStorage != null && this.usbStorage != null) {
						break;
					}
					final File item = new File(dir, name);
					if (!item.isDirectory() || !item.canRead()) {
						continue;
					}
					if (this.secondaryStorage == null) {
						// Names starting with extsd or sdcard1 count as SD cards, and names
						// starting with usb count as USB storage.
						if (name.startsWith("extsd") || name.startsWith("sdcard1")) {
							this.secondaryStorage = item.getAbsolutePath();
						}
					}
					if (this.usbStorage == null) {
						if (name.startsWith("usb")) {
							this.usbStorage = item.getAbsolutePath();
						}
					}
				}
			} catch (Exception ignore) {
			}
		}

		// select item and either set directory name or return file name
		final void onItemSelected(AdapterView<?> parent, int index) {
			try {
				String rootPath = this.rootPath;
				String currentPath = this.currentPath;
				if (index < directoryNames.size()) {
					// handle the magic directories
					if (currentPath.isEmpty()) {
						// At the root list, row 0 is internal memory, row 1 is SD (or USB if there
						// is no SD), and row 2 is USB. Any row without a root falls back to
						// primary storage.
						rootPath = null;
						if (index == 1) {
							rootPath = this.secondaryStorage;
							if (rootPath == null) {
								rootPath = this.usbStorage;
							}
						}
						if (index == 2) {
							rootPath = this.usbStorage;
						}
						if (rootPath == null) {
							rootPath = this.primaryStorage;
						}
						currentPath = rootPath;
					} else if (index != 0) {
						// down a directory
						currentPath = currentPath + File.separator
								+ directoryNames.get(index);
					} else if (currentPath.equals(rootPath)) {
						// up a directory - from a root directory
						rootPath = "";
						// "<-" at the storage root goes back to the root list by emptying both
						// paths.
						currentPath = rootPath;
					} else {
						// up a directory - not from the first container
						final int pos = currentPath.lastIndexOf(File.separatorChar);
						// The last segment is dropped, but never above rootPath. For example, root
						// /storage/extsd and current /storage/extsd/a/b give /storage/extsd/a.
						currentPath = currentPath.substring(0, pos > 0 ? pos : 0);
						if (currentPath.length() <= rootPath.length()) {
							currentPath = rootPath;
						}
					}
					((ListView) parent).setAdapter(new FileChooserAdapter(rootPath,
							currentPath));
					// This adapter is discarded, and the ListView now shows the new one.
					return;
				}
				// File rows follow the directory rows, so subtracting the directory count gives
				// the file index.
				index = index - directoryNames.size();
				if (callback != null) {
					callback.value = currentPath + File.separator
							+ fileNames.get(index);
					// Same contract as onButtonPressed: the handler can clear the flag to keep the
					// chooser open.
					callback.dismissRequested = true;
					callback.onAlternate();
					if (!callback.dismissRequested) {
						return;
					}
				}
				// With no callback, the dialog still closes after a file is chosen.
				dismiss();
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		public int getCount() {
			return directoryNames.size() + fileNames.size();
		}

		@Override
		public Object getItem(int pos) {
			return null; // not used
		}

		@Override
		public long getItemId(int pos) {
			// The position is the id, which the item click listener turns back into the row index.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			view = getActivity().getLayoutInflater().inflate(
					R.layout.msg_box_listtext, parent, false);
			// show by appropriate heading
			boolean isDirectory = pos < directoryNames.size();
			// File rows are shifted down by the directory count to index fileNames.
			if (!isDirectory) {
				pos -= directoryNames.size();
			}
			final TextView tv = (TextView) view.findViewById(android.R.id.text1);
			final ArrayList<String> sourceList = isDirectory ? this.directoryNames
					: this.fileNames;
			// Directories, including "<-", are shown in bold, and files in normal type.
			if (isDirectory) {
				tv.setTypeface(null, Typeface.BOLD);
			} else {
				tv.setTypeface(null, Typeface.NORMAL);
			}
			tv.setText(sourceList.get(pos));
			return view;
		}
	}
}

/*
 * Dialog that shows an item's current quantity and accepts a new count; when the count changes it
 * passes the difference, not the new value, to the screen with the item id and unit price. The
 * Enter keys and the dialog button both go through submitCount, while Escape and pausing dismiss
 * it. The dismissed flag, shared by the fragment and its dialog subclass, makes dismiss act once
 * per opening and lets onDismiss reach the superclass only after that.
 */
package com.DorteNex.cloud;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.DorteNex.cloud.TransactionLog.Record;

public class CountDialogFragment extends DialogFragment
{
	// Dialog dismissal state flag
	private boolean dismissed = false;

	// Item for counting
	private Record counter;

	// Constructor
	CountDialogFragment(Record r)
	{
		counter = r;
	}

	// Confirmation handler
	private final void submitCount()
	{
		Dialog d = getDialog();
		final EditText e = (EditText) d.findViewById(R.id.count_dialog_et);
		final TextView tw = (TextView) d.findViewById(R.id.count_dialog_tw);
		String s = e.getText().toString();

		// Validate input
		if (s.length() > 0)
		{
			// For a quantity of 5 and an entry of 8, onRange receives a change of 3.
			final long l = FileUtils.parseCount(e.getText().toString());
			// Negative values are only permitted when signed input is enabled
			if (AppState.hidden ? false : l < 0) return;

			// Changes not permitted
			if (FileUtils.readOnly) return;

			// No change - prompt again
			if (l == counter.quantity)
			{
				s = getResources().getString(R.string.count_same);
			}
			else // Do it for real
			{
				AppState.screen.onRange(counter.itemId, l - counter.quantity, counter.unitPrice);
				// Quit
				dismiss();
				return;
			}
		}
		// No input - prompt again
		else s = getResources().getString(R.string.count_input);
		tw.setText(s);
	}

	// Key event handler
	private final boolean handleKey(KeyEvent k)
	{
		try
		{
			// Only key-down is handled, so one press submits once rather than again on release.
			if (k.getAction() != KeyEvent.ACTION_DOWN) return false;

			switch (k.getKeyCode())
			{
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
				case KeyEvent.KEYCODE_ENTER:
					submitCount();
					return true;
				case KeyEvent.KEYCODE_ESCAPE:
					dismiss();
					return true;
				default:
					return false;
			}
		}
		catch (Exception e)
		{
			AppState.logError(e);
		}
		return false;
	}

	// Dialog dismissal handler
	@Override
	public void onDismiss(DialogInterface d)
	{
		// The superclass is reached only after WidthLimitedDialog.dismiss has set the flag.
		if (dismissed) super.onDismiss(d);
	}

	// Normal dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setRetainInstance(true);
		setCancelable(true);

		// Prepare dialog window
		Dialog d = new WidthLimitedDialog(getActivity());

		// Dialog key event hook
		class DialogKeyListener implements Dialog.OnKeyListener
		{
			public boolean onKey(DialogInterface d, int key, KeyEvent e)
			{
				return handleKey(e);
			}
		}

		// Key handler
		d.setOnKeyListener(new DialogKeyListener());
		// Reset dismiss flag - dialog will be opened
		dismissed = false;
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup v, Bundle b)
	{
		View r = i.inflate(R.layout.dlg_count, v, false);

		final EditText e = (EditText) r.findViewById(R.id.count_dialog_et);
		// Allow signed decimal input
		if (AppState.hidden)
		{
			// Signed decimal input is enabled only when the hidden setting is on, matching the
			// negative check in submitCount.
			e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		e.setHint(getResources().getString(R.string.count_cur) + " " + FileUtils.formatQuantity(counter.quantity));

		((TextView) r.findViewById(R.id.count_dialog_tw)).setText(counter.text + "\n" + getResources().getString(R.string.count_name));
		return r;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		dismiss();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog d = getDialog();
		if (d != null)
		{
			// The button is wired here because the dialog's views exist only once it is started.
			Button btn = (Button) d.findViewById(R.id.btn_countbox);
			// Item changer
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					try
					{
						submitCount();
					}
					catch (Exception e)
					{
						AppState.logError(e);
					}
				}
			});
		}
	}

	private final class WidthLimitedDialog extends Dialog
	{
		WidthLimitedDialog(Context c)
		{
			super(c);
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		@Override
		public void dismiss()
		{
			// Guards against a second dismissal, such as Escape followed by onPause.
			if (dismissed) return;
			dismissed = true;
			super.dismiss();
		}

		@Override
		public void setContentView(View v)
		{
			Context c = v.getContext();
			Resources r = c.getResources();
			DisplayMetrics m = r.getDisplayMetrics();

			// Fill parent width, wrap content height
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Measure view dimensions
			v.measure(0, 0);
			int width = v.getMeasuredWidth();
			// Limit width to the display
			int display = m.widthPixels;
			// On a 1080-pixel display breadth is 54, so the width is capped at 1026 pixels.
			int breadth = display / 20;
			if (width > display - breadth) width = display - breadth;

			// Set window size - fixed width and variable height
			super.setContentView(v, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}

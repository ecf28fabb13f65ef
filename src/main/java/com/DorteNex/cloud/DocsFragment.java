/*
 * Shows the payee, reference, memo, document type and date of the shared document in
 * AppState.sessionState on a settings screen. createView fills the inputs and only then attaches
 * the change watchers, so the static changed flag is set only by later edits. onBack either leaves
 * at once or asks first; only readInputsAndSave copies the inputs back into the document. rootView
 * and changed are static, so they belong to the most recent view and screen.
 */
package com.DorteNex.cloud;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class DocsFragment extends Application.Screen {
    private static View rootView;
    private static boolean changed;
    /**
     * Shared by every input: any text change sets changed, and each '|' is removed because
     * DocEditor.save joins these fields with that character. Deleting inside afterTextChanged
     * fires the watcher again, so repeated pipes are removed one per call.
     */
    private static TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().indexOf("|") != -1) {
                s.delete(s.toString().indexOf("|"), s.toString().indexOf("|") + 1);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if (!changed) changed = true;
        }
    };

    private void showDate(long milis) {
        Button dateButton = (Button) rootView.findViewById(R.id.docs_datebutton);
        dateButton.setText(FileUtils.formatDate(milis));
    }

    /**
     * changed is static, so each new screen clears it.
     */
    DocsFragment() {
        super();
        changed = false;
    }

    @Override
    void onBack() {
        // With changes, the dialog's alternate choice leaves without copying the inputs, and its
        // retry choice copies them and then leaves.
        if (changed)
            MessageDialog.showDateInput(AppState.getString2(R.string.idq_savesettings),
                new MessageDialog.DialogCallback() {
                    @Override
                    void onAlternate() {
                        performSave();
                    }

                    @Override
                    void onRetry() {
                        readInputsAndSave();
                    }
                });
        else {
            performSave();
        }
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        try {
            result = inflater.inflate(R.layout.docs_params, container, false);
            View btnBack = result.findViewById(R.id.header_btn_go);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onBack();
                }
            });
            ((EditText) result.findViewById(R.id.docs_edit1)).setText(AppState.sessionState.payee);
            ((EditText) result.findViewById(R.id.docs_edit1)).addTextChangedListener(changeWatcher);
            ((EditText) result.findViewById(R.id.docs_edit2)).setText(AppState.sessionState.reference);
            ((EditText) result.findViewById(R.id.docs_edit2)).addTextChangedListener(changeWatcher);
            ((EditText) result.findViewById(R.id.docs_edit3)).setText(AppState.sessionState.memo);
            ((EditText) result.findViewById(R.id.docs_edit3)).addTextChangedListener(changeWatcher);

            final Spinner doctypes = (Spinner) result.findViewById(R.id.docs_doctypes);
            // Posted so that the selection is set after the spinner is laid out; flags other than
            // 4 are used as positions directly.
            doctypes.post(new Runnable() {  //set doctype after spinner is created
                @Override
                public void run() {
                    byte x = AppState.sessionState.header.flags;
                    // Flags 4 is shown at position 3, the reverse of onItemSelected's mapping.
                    doctypes.setSelection(x == 4 ? 3 : x);
                }
            });
            ((Spinner) result.findViewById(R.id.docs_doctypes)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the position back to the stored value before comparing, so reselecting
                    // the current type is not a change.
                    if (position == 3) position = 4;
                    if (position != AppState.sessionState.header.flags)
                        changed = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            ((Button) result.findViewById(R.id.docs_datebutton)).
                    setText(FileUtils.formatDate(AppState.sessionState.header.timestamp));
            ((Button) result.findViewById(R.id.docs_datebutton)).addTextChangedListener(changeWatcher);
            ((Button) result.findViewById(R.id.docs_datebutton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen date is only shown on the button; that text change marks the
                    // screen changed, and readInputsAndSave later parses the text into the header.
                    MessageDialog.showDateDialog("Select new date", new MessageDialog.DialogCallback(null, AppState.sessionState.header.timestamp) {
                        @Override
                        void onAlternate() {
                            showDate((Long) value);
                        }
                    });
                }
            });

            // Each successful view creation marks the document dirty, whether or not anything is
            // edited.
            AppState.sessionState.dirty = true;
            rootView = result;
            return result;
        } catch (Exception e) {
            MessageDialog.showError(e);
            return result;
        }
    }

    /**
     * Leaves the screen without copying any input into the document.
     */
    void performSave() {
        super.onBack();
    }

    /**
     * The date is parsed back from the button text with the date_format_notime pattern, so the
     * header keeps only what that format holds. Fields are set in order, so if parsing fails,
     * payee, reference and memo are already updated while timestamp and flags are not; the error
     * message shows and the screen stays open.
     */
    void readInputsAndSave() {
        try {
            DocEditor sessionState = AppState.sessionState;
            TransactionLog.Record header = sessionState.header;
            sessionState.payee = ((EditText) rootView.findViewById(R.id.docs_edit1)).getText().toString();
            AppState.sessionState.reference = ((EditText) rootView.findViewById(R.id.docs_edit2)).getText().toString();
            AppState.sessionState.memo = ((EditText) rootView.findViewById(R.id.docs_edit3)).getText().toString();
            String dateStr = ((Button) rootView.findViewById(R.id.docs_datebutton)).getText().toString();
            SimpleDateFormat sdf = new SimpleDateFormat(AppState.getString2(R.string.date_format_notime), Locale.getDefault());
            header.timestamp = sdf.parse(dateStr).getTime();
            int ftype = ((Spinner) rootView.findViewById(R.id.docs_doctypes)).getSelectedItemPosition();
            // Position 3 is stored as flags 4, the same mapping used when the screen opens.
            if (ftype == 3) ftype = 4;
            header.flags = (byte) ftype;
            AppState2.updateDoc();
            super.onBack();
        } catch (Exception e) {
            MessageDialog.showMessage(Application.Screen.getString3(R.string.e_inputerror));
        }
    }
}

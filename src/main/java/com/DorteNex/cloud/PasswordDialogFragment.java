/*
 * Asks the user to pick a profile from a spinner and type its password, then acts on a match
 * according to dialogMode. onCreateView fills the spinner with active profiles (only admins in
 * modes -2 and -3) and records in allowedIndices which AppState.profileList index each spinner row
 * stands for. onStart wires the OK button, which compares the typed text with that profile's
 * password. On a match the dialog makes the profile current, or ends for an admin (opening a table
 * in mode -2), or runs onConfirm under the chosen profile when its rights hold the bit numbered by
 * dialogMode. The dismissing flag, shared by the inner dialog and onDismiss, decides whether a
 * dismissal reaches DialogFragment.
 */
package com.DorteNex.cloud;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class PasswordDialogFragment extends DialogFragment
{
    /**
     * Chooses the behaviour: 0 or above names the bit of UserRecord.rights the chosen user must
     * hold for onConfirm to run, while -2 and -3 list only admin profiles and -2 also opens a
     * table for the admin.
     */
    private int dialogMode = 0;

    /**
     * Set by the caller before showing; when non-null, the OK button demands the rights bit
     * instead of just making the profile current.
     */
    Runnable onConfirm = null;
    /**
     * Runs on every dismissal, and also just before onConfirm in the rights path, where it is
     * cleared first so it cannot run twice.
     */
    Runnable onDismissed = null;

    /**
     * Maps spinner position to profileList index, e.g. profiles [A active, B inactive, C active]
     * give rows A, C and indices [0, 2].
     */
    private ArrayList<Integer> allowedIndices = new ArrayList<Integer>();

    /**
     * Set by PasswordDialog.dismiss and cleared in onCreateDialog; onDismiss only forwards to
     * DialogFragment while it is true.
     */
    private boolean dismissing = false;

    public PasswordDialogFragment()
    {
        dialogMode = 0;

        // Hands AppState2.runOnMain a task that dismisses this fragment, so an instance built with
        // the no-argument constructor closes itself once that task runs; any exception from
        // dismiss is ignored.
        AppState2.runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PasswordDialogFragment.this.dismiss();
                }
                catch (Exception e) {}
            }
        });
    }

    PasswordDialogFragment(int type)
    {
        dialogMode = type;
    }

    /**
     * Title-less dialog whose dismiss goes through at most once until onCreateDialog resets the
     * flag, and whose content width is capped to the screen.
     */
    private final class PasswordDialog extends Dialog
    {
        PasswordDialog(Context context)
        {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        public void dismiss()
        {
            // A second call while already dismissing returns here, so super.dismiss is not
            // repeated.
            if (dismissing) return;

            dismissing = true;

            super.dismiss();
        }

        @Override
        public void setContentView(View view)
        {
            DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();

            view.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Measuring with no limits yields the view's natural width.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            int desiredWidth = view.getMeasuredWidth();
            int screenWidth = metrics.widthPixels;
            // maxWidth is used as a margin of one twentieth of the screen: on a 1080 px screen it
            // is 54, so any wider content is cut to 1026 px.
            int maxWidth = screenWidth / 20;

            if (desiredWidth > (screenWidth - maxWidth)) desiredWidth = screenWidth - maxWidth;

            super.setContentView(view, new ViewGroup.LayoutParams(desiredWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Retaining the instance keeps dialogMode, the callbacks and allowedIndices across
        // configuration changes.
        setRetainInstance(true);

        // Back and outside touches may cancel in modes 0 and above and in -2; -1, -3 and other
        // negatives cannot be cancelled.
        setCancelable(dialogMode >= 0 || dialogMode == -2);

        PasswordDialog b = new PasswordDialog(getActivity());

        // Each new dialog starts out not dismissing, so its first dismiss goes through.
        dismissing = false;

        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.dlg_password, container, false);
        LinearLayout l = (LinearLayout)layout.findViewById(R.id.anchorID);
        // The spinner is taken here as the second child of the anchor layout, while onStart looks
        // it up by R.id.spinner1.
        Spinner sp = (Spinner)(l.getChildAt(1));

        ArrayList x = new ArrayList();
        int anchorPos = -1;

        // the view is rebuilt on a retained instance, so start the mapping afresh
        allowedIndices.clear();

        for (int i = 0; i < AppState.profileList.size(); i++)
        {
            Flags.UserRecord r2 = (Flags.UserRecord)(AppState.profileList.get(i));

            if (r2.active)
            {
                if ((dialogMode == -2 || dialogMode == -3) && !(r2.admin)) continue;
                x.add(r2.name);
                // anchorPos is the row of AppState.pendingIndex among the listed profiles; it
                // stays -1 if that profile is filtered out, and the spinner then keeps its default
                // row.
                if (AppState.pendingIndex == i) anchorPos = allowedIndices.size();

                allowedIndices.add(new Integer(i));
            }
        }

        ArrayAdapter a = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, x);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp.setAdapter(a);
        if (anchorPos >= 0) try { sp.setSelection(anchorPos); } catch (Exception e) {}

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The callback runs even when the flag keeps the call from reaching super.
        if (onDismissed != null) onDismissed.run();

        if (dismissing) super.onDismiss(dialog);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final Dialog d = getDialog();

        if (d != null)
        {
            // The OK listener is set on every start, replacing any earlier one.
            Button b = (Button)d.findViewById(R.id.btn_msgbox_0);

            b.setText(AppState.appContext.getResources().getString(R.string.key_ok));
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Spinner sp = (Spinner)(d.findViewById(R.id.spinner1));
                        TextView tw = (TextView)(d.findViewById(R.id.pass_dialog_tw));
                        EditText et = (EditText)(d.findViewById(R.id.pass_dialog_et));
                        // Turns the spinner row back into a profile through allowedIndices; with
                        // an empty list the position is invalid, the lookup throws and the catch
                        // below logs it.
                        Flags.UserRecord r = (Flags.UserRecord)(AppState.profileList.get(allowedIndices.get(sp.getSelectedItemPosition())));

                        if (et.getText().toString().equals(r.password))
                        {
                            // Plain mode (no onConfirm, not -2 or -3) takes the else branch, which
                            // only dismisses and makes the profile current.
                            if (onConfirm != null || dialogMode == -2 || dialogMode == -3)
                            {
                                // Without onConfirm an admin is enough: -2 opens that profile's
                                // table after dismissing, -3 only dismisses.
                                if (onConfirm == null && r.admin)
                                {
                                    PasswordDialogFragment.this.dismiss();

                                    if (dialogMode == -2) AppState.openTable(allowedIndices.get(sp.getSelectedItemPosition()));

                                    return;
                                }

                                // run the action as the selected user, then restore the previous one
                                if(onConfirm!=null && dialogMode>=0 && (r.rights & (1<<dialogMode))!=0l)
                                {
                                    // Saves the current selection so the finally block restores it
                                    // and reloads its data even if a callback throws.
                                    int u=AppState.selectedIndex;

                                    try
                                    {
                                        AppState.selectedIndex=allowedIndices.get(sp.getSelectedItemPosition());
                                        AppState.dataHolder.loadItem(allowedIndices.get(sp.getSelectedItemPosition()));

                                        Runnable od=onDismissed;
                                        onDismissed=null;
                                        if(od!=null) od.run();

                                        onConfirm.run();
                                    }
                                    finally
                                    {
                                        AppState.selectedIndex=u;
                                        AppState.dataHolder.loadItem(AppState.selectedIndex);
                                    }
                                    // Dismissal comes only after the previous selection has been
                                    // restored.
                                    PasswordDialogFragment.this.dismiss();

                                    return;
                                }

                                // Reached when the password matched but no branch above applied,
                                // e.g. dialogMode 3 tests mask 8, so rights 0b0101 land here.
                                tw.setText(R.string.authorization_norights);
                            }
                            else
                            {
                                PasswordDialogFragment.this.dismiss();

                                AppState.selectIndex(allowedIndices.get(sp.getSelectedItemPosition()));
                            }
                        }
                        else
                        {
                            tw.setText(R.string.authorization_badpassword);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure, such as a missing view or an invalid row, is logged and the
                        // dialog stays open.
                        AppState.logError(e);
                    }
                }
            });
        }
    }
}

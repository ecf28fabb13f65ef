package com.DorteNex.cloud;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: starts it, reads and answers its dialogs. */
final class UiDriver {
    Application act;
    org.robolectric.android.controller.ActivityController<Application> ctrl;

    /** The folder the app keeps its data in (AppState.getBaseDir on API 30+). */
    static File base() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static int key(String name) throws Exception {
        Class c = Class.forName("com.DorteNex.cloud.Flags$SettingKey");
        return Enum.valueOf(c, name).ordinal();
    }

    /** A user as Flags' Users page saves it: keys "<user index>_<setting ordinal>". */
    static void putUser(SharedPreferences.Editor e, int i, String name, String pwd, boolean admin, long rights) throws Exception {
        e.putString(i + "_" + key("sUserName"), name);
        e.putBoolean(i + "_" + key("bActive"), true);
        e.putBoolean(i + "_" + key("bAdmin"), admin);
        e.putString(i + "_" + key("sUserPassword"), pwd);
        e.putLong(i + "_" + key("lUserParams"), rights);
        e.putInt(i + "_" + key("iUserEcrId"), 0);
        e.putLong(i + "_" + key("lUserEcrPassword"), 0L);
    }

    UiDriver start() {
        base();
        ctrl = Robolectric.buildActivity(Application.class).setup();
        act = ctrl.get();
        ShadowLooper.idleMainLooper();
        return this;
    }

    List<DialogFragment> dialogs(Class<?> type) {
        ShadowLooper.idleMainLooper();
        List<DialogFragment> out = new ArrayList<>();
        for (Fragment f : act.getFragmentManager().getFragments())
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                out.add((DialogFragment) f);
        return out;
    }

    /** The open message dialog whose text contains the given text, or null. */
    Dialog message(String text) {
        for (DialogFragment f : dialogs(MessageDialog.class))
            if (((TextView) f.getDialog().findViewById(R.id.windowText)).getText().toString().contains(text))
                return f.getDialog();
        return null;
    }

    void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    void pickListItem(Dialog d, int pos) {
        ListView lv = d.findViewById(R.id.setlist);
        lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
        ShadowLooper.idleMainLooper();
    }

    Dialog passwordDialog() {
        List<DialogFragment> l = dialogs(PasswordDialogFragment.class);
        return l.isEmpty() ? null : l.get(0).getDialog();
    }

    /** Picks the spinner entry and types the password; returns the dialog's remark line. */
    String authorise(Dialog d, int pos, String password) {
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(pos);
        ((EditText) d.findViewById(R.id.pass_dialog_et)).setText(password);
        click(d, R.id.btn_msgbox_0);
        return ((TextView) d.findViewById(R.id.pass_dialog_tw)).getText().toString();
    }

    View view(int id) {
        return act.findViewById(id);
    }

    /** Kinds and codes of the records in a journal file: {kind, last body byte} per record. */
    static List<int[]> journal(File f) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        List<int[]> out = new ArrayList<>();
        for (int p = 16; p + 1 < b.length; ) {
            int len = b[p + 1] & 0xFF;
            if (len < 2 || p + len > b.length) break;
            out.add(new int[] {b[p] & 0xFF, b[p + len - 1] & 0xFF});
            p += len;
        }
        return out;
    }
}

/*
 * Shows help pages stored as text files under assets/help/<language>/ in a retained dialog
 * fragment. Links inside a page open further pages, and the back key steps through the pages shown
 * before. A page is loaded in the constructor through showHelp and loadHelp, which pick a
 * language, decode the file, parse it as HTML with HelpImageGetter supplying images, and reroute
 * every link to HelpLinkHandler. The fragment is queued for display only after a successful load.
 * currentHelp holds the page on screen and history the earlier pages, while the dismissed flag,
 * shared by HelpDialog.dismiss, onCreateDialog and onDismiss, keeps the dialog from closing twice.
 */
package com.DorteNex.cloud;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public class HelpDialogFragment extends DialogFragment
{
    /**
     * Each constant carries the asset name that showHelp receives as the page id;
     * SETTINGS_CASHLESS and SETTINGS_GGROUPS both load the settings page.
     */
    enum HelpPage
    {
        WORK_START("work_start"),
        MAIN("main"),
        MAIN_CHECK_CLOSED("main_check_closed"),
        MAIN_CHECK_OPENED("main_check_opened"),
        MAIN_CHECK_INPAY("main_check_inpay"),
        MAIN_CHECKS("main_checks"),
        MAIN_DOC("main_doc"),
        MAIN_SERVICE("main_service"),
        MAIN_SERVICE_PROC("main_service_proc"),
        MAIN_SERVICE_UNPROC("main_service_unproc"),
        PROTOCOL_INFO("protocol_info"),
        PROTOCOL_DATA("protocol_data"),
        PROTOCOL_CHECKS("protocol_checks"),
        PROTOCOL_SALES("protocol_sales"),
        GOODS_SELECT("goods_select"),
        GOODS_INFO("goods_info"),
        GOODS_INFO_PBC("goods_info_pbc"),
        SETTINGS("settings"),
        SETTINGS_SERVER("settings_server"),
        SETTINGS_OPS("settings_ops"),
        SETTINGS_FSERVER("settings_fiscalserver"),
        SETTINGS_PRINTER("settings_printer"),
        SETTINGS_CASHLESS("settings"),
        SETTINGS_GGROUPS("settings"),
        SETTINGS_OTHER("settings_other"),
        SETTINGS_DOCK("settings_dock"),
        SETTINGS_INTERFACE("settings_interface"),
        SETTINGS_BACKUP("settings_backup");

        /**
         * Despite its name, this is the file name loaded under help/<language>/, without the .txt
         * extension.
         */
        CharSequence title;

        HelpPage(CharSequence title)
        {
            this.title = title;
        }

        final CharSequence getTitle()
        {
            return title;
        }
    }
    /**
     * Page currently shown; it is null until the first successful load, and loadHelp uses that to
     * tell whether a view already exists to update.
     */
    private CharSequence currentHelp = null;
    private CharSequence title = null;
    /**
     * Stack of earlier pages, newest at the end; goBack pops from here.
     */
    private ArrayList<CharSequence> history = new ArrayList<>();
    /**
     * Set once the dialog has been dismissed so that a second dismiss does nothing; reset each
     * time onCreateDialog builds a dialog.
     */
    private boolean dismissed = false;

    /**
     * Loads the MAIN page and uses help as the header text.
     */
    HelpDialogFragment(CharSequence help)
    {
        showHelp(HelpPage.MAIN.getTitle(), help);
    }

    HelpDialogFragment(HelpPage helpPage, CharSequence help)
    {
        showHelp(helpPage.getTitle(), help);
    }

    /**
     * Loads the page named by id, for example "settings_printer", with help as the header text;
     * the language chooser uses this to load the page again.
     */
    HelpDialogFragment(CharSequence id, CharSequence help)
    {
        showHelp(id, help);
    }

    /**
     * An instance made this way has no page loaded and asks AppState2.runOnMain to run dismiss on
     * it.
     */
    public HelpDialogFragment()
    {
        AppState2.runOnMain(new Runnable() {
            @Override
            public void run()
            {
                dismiss();
            }
        });
    }


    /**
     * Called for the back key; restores the newest history entry without pushing the current page,
     * then re-runs HelpDialog.setContentView to scroll to the top and resize. With empty history,
     * or if getView or the dialog cast throws, the dialog closes instead.
     */
    private final void goBack()
    {
        try
        {
            CharSequence lastHelp;
            if (history.size() > 0)
            {
                int pos = history.size() - 1;
                lastHelp = history.get(pos); // save
                // пробуем восстановить из истории
                // переустановить без добавления в историю
                currentHelp = lastHelp;
                // remove the last
                history.remove(pos);
                TextView textView = ((TextView)getView().findViewById(R.id.helpText));
                textView.setText(currentHelp,TextView.BufferType.SPANNABLE);
                ((HelpDialog)getDialog()).setContentView(getView());
                return;
            }
        }
        catch (Exception e)
        {
        }
        dismiss();
    }


    /**
     * Returns true in every case after dismissing.
     */
    private final boolean closeHelp()
    {
        dismiss();
        return true;
    }


    /**
     * Resolves the src of each img tag in a help page to a drawable resource of the application's
     * package by name.
     */
    private final static class HelpImageGetter implements Html.ImageGetter
    {
        @Override
        public Drawable getDrawable(String source)
        {
            try
            {
                Resources resources = AppState.application.getResources();
                int    id;
                boolean colorized = false;
                // A "key:" prefix is stripped and marks the image for tinting; for example
                // "key:enter" looks up "enter" and is colorized.
                if (source.startsWith("key:"))
                {
                    source = source.substring("key:".length());
                    colorized = true;
                }
                else if (source.startsWith("header_icon_info"))
                    colorized = true;
                // With toggleState 1, a variant with "_graymetal" appended is tried first, and the
                // plain name is used when that variant does not exist (identifier 0).
                if (AppState.toggleState == 1)
                {
                    // try graymetal version
                    id = resources.getIdentifier(source + "_graymetal", "drawable", AppState.application.getPackageName());
                }
                else
                    id = 0;
                if (id == 0)
                    id = resources.getIdentifier(source, "drawable", AppState.application.getPackageName());
                // With no resource under either name the getter returns null instead of an image.
                if (id == 0)
                    return null;
                Drawable drawable = resources.getDrawable(id);
                if (drawable == null)
                    return null;
                if (colorized)
                {
                    // mutate gives this drawable its own state, so the color filter does not carry
                    // over to other uses of the same resource.
                    drawable.mutate();
                    // The tint depends on toggleState in the same way as the resource choice
                    // above.
                    if (AppState.toggleState == 1)
                        drawable.setColorFilter(0xffcccccc, PorterDuff.Mode.SRC_IN);
                    else
                        drawable.setColorFilter(0xff777777, PorterDuff.Mode.SRC_IN);
                }
                // Html needs explicit bounds to size the image; the intrinsic size keeps it at its
                // natural pixel dimensions.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
            catch (Exception ignored) {}
            // Any lookup error also ends here with null.
            return null;
        }
    }


    /**
     * Receives clicks from the UrlClickSpan objects that loadHelp puts in place of the page's
     * links; the return value reports whether the URL was handled here.
     */
    final class HelpLinkHandler
    {
        final boolean handleUrl(String url)
        {
            // проверяем наличие префикса
            if (url.startsWith("help:"))
            {
                // выделяем анкор
                
                url = url.substring(5);
                // "help:" is five characters, so "help:goods_info" loads the page goods_info and
                // pushes the current page onto history.
                loadHelp(url);
                return true;
            }
            else if (url.startsWith("runsetup"))
            {
                // Closes help before setting Flags.unsaved and calling AppState.openTable(0).
                dismiss();
                Flags.unsaved = true;
                AppState.openTable(0);
                return true;
            }
            else
                return false;
        }
    }


    /**
     * Returns true only when the page was read and parsed. On the first call currentHelp is still
     * null, so the text is only kept for onCreateView; later calls push the old page onto history
     * and redraw the open dialog.
     */
    private final boolean loadHelp(CharSequence helpId)
    {
        String result = "Sorry, help not available";
        InputStream textStream = null;
        
        try
        {
            {
                AssetManager manager = AppState.application.getAssets();
                // Language choice: the device language when assets/help has a folder of that name
                // (case ignored), otherwise preferredLanguage if such a folder exists, otherwise
                // the user is asked.
                String currentLanguage = Locale.getDefault().getLanguage();
                boolean hasDefault = false;
                final String[] helpLocales = manager.list("help");
                for (int i = 0; i < helpLocales.length; i++)
                {
                    if (helpLocales[i].equalsIgnoreCase(currentLanguage))
                    {
                        hasDefault = true;
                        break;
                    }
                }
                if (!hasDefault)
                {
                    // try preferred
                    if (preferredLanguage != null)
                    {
                        boolean hasPreferred = false;
                        for (int i = 0; i < helpLocales.length; i++)
                            if (helpLocales[i].equalsIgnoreCase(preferredLanguage))
                            {
                                hasPreferred = true;
                                break;
                            }
                        if (hasPreferred)
                        {
                            currentLanguage = preferredLanguage;
                            hasDefault = true;
                        }
                    }
                    if (!hasDefault)
                    {
                        // получаем список все локалей
                        final Locale[] locales = Locale.getAvailableLocales();
                        // A display name is found only for a folder whose name equals the language
                        // code of some available Locale; other folders get null and are left out
                        // of the list.
                        String[] namesList = new String[helpLocales.length];
                        for (int i = 0; i < helpLocales.length; i++)
                        {
                            int l;
                            for (l = 0; l < locales.length; l++)
                                if (helpLocales[i].equalsIgnoreCase(locales[l].getLanguage()))
                                    break;
                            if (l < locales.length)
                                namesList[i] = locales[l].getDisplayLanguage();
                            else
                                namesList[i] = null;
                        }
                        int ldcnt = 0;
                        for (int i = 0; i < namesList.length; i++)
                            if (namesList[i] != null)
                                ldcnt++;
                        // When no folder matches any locale, help cannot be offered in any
                        // language.
                        if (ldcnt == 0)
                        {
                            MessageDialog.showMessage("Sorry, help not available");
                            return false;
                        }
                        String[] array = new String[ldcnt];
                        // Compacts helpLocales in place so that index c in both helpLocales and
                        // array refers to the same language.
                        for (int i = 0, c = 0; i < helpLocales.length; i++)
                            if (namesList[i] != null)
                            {
                                helpLocales[c] = helpLocales[i];
                                array[c++] = namesList[i];
                            }
                        final String[] languages = helpLocales;
                        MessageDialog.showListDialog("Choose help language", array,
                                new MessageDialog.DialogCallback()
                                {
                                    @Override
                                    void onAlternate()
                                    {
                                        try
                                        {
                                            // The callback's value, read as a Long, is the chosen
                                            // row. The language is remembered in the static field,
                                            // and a new fragment reloads the same page with it,
                                            // because this instance returns false and is never
                                            // shown.
                                            preferredLanguage = languages[((Long)value).intValue()];
                                            // new help instance
                                            new HelpDialogFragment(helpId, HelpDialogFragment.this.title);
                                        }
                                        catch (Exception e)
                                        {
                                            MessageDialog.showError(e);
                                        }
                                    }
                                });
                        return false;
                    }
                }
                try
                {
                    // Example: with language "en" and id "main_doc" this opens
                    // help/en/main_doc.txt.
                    textStream = manager.open("help/" + currentLanguage + "/" + helpId + ".txt");
                }
                catch (Exception e)
                {
                    // that means not found or failed to load
                    result = "Sorry, help not available - " + FileUtils.errorText(e);
                }
                // Falls back to the part before the first underscore, so "main_check_closed" tries
                // main.txt; an id with no underscore, or one starting with '_', gets no fallback.
                if (textStream == null)
                {
                    String idStr = helpId.toString();
                    int idx = idStr.indexOf('_');
                    if (idx > 0)
                    {
                        // try short version
                        String basePageId = idStr.substring(0, idx);
                        try
                        {
                            textStream = manager.open("help/" + currentLanguage + "/" + basePageId + ".txt");
                        }
                        catch (Exception ignored) {}
                    }
                    // The exception carries the message from the first failed open and is shown by
                    // the catch block below.
                    if (textStream == null)
                        throw new Exception(result);
                }
            }
            // loads help
            final int read = textStream.available();
            byte[] data = new byte[read];
            textStream.read(data);
            textStream.close();
            textStream = null;
            // converts as UNICODE
            String htmlString;
            // A leading FF FE byte pair selects UTF-16, whose decoder uses that mark for byte
            // order; EF BB selects UTF-8; any other start is decoded as Windows-1251.
            if ((read > 2) && (data[0] == (byte)0xFF) && (data[1] == (byte)0xFE))
            {
                // UTF-16 ?
                htmlString = new String(data, Charset.forName("UTF-16"));
            }
            else if ((read > 3) && (data[0] == (byte)0xEF) && (data[1] == (byte)0xBB))
            {
                // UTF-8 ?
                htmlString = new String(data, Charset.forName("UTF-8"));
            }
            else
                // try русский
                htmlString = new String(data, 0, read, Charset.forName("Windows-1251"));
            // проверяет наличие специальных рисунков
            Spanned htmlSpanned = Html.fromHtml(htmlString, new HelpImageGetter(), null);
            // установить текст
            // переопределить обработку нажатий на ссылки
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlSpanned);
            // Each link span is replaced by a UrlClickSpan over the same range and with the same
            // flags, so clicks go to a new HelpLinkHandler rather than to URLSpan's own handling.
            URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
            for (URLSpan span : urls)
            {
                int start = strBuilder.getSpanStart(span);
                int end = strBuilder.getSpanEnd(span);
                int flags = strBuilder.getSpanFlags(span);
                strBuilder.removeSpan(span);
                strBuilder.setSpan(new UrlClickSpan(span.getURL(), new HelpLinkHandler()), start, end, flags);
            }
            // A non-null currentHelp means a page is already on screen, so the view exists and can
            // be updated here.
            if (currentHelp != null)
            {
                // очередную страницу помещаем в историю
                history.add(currentHelp);
                TextView textView = ((TextView)getView().findViewById(R.id.helpText));
                textView.setText(strBuilder,TextView.BufferType.SPANNABLE);
                ((HelpDialog)getDialog()).setContentView(getView());
            }
            // Assigned after the history push, so history receives the previous page and not this
            // one.
            currentHelp = strBuilder;
            return true;
        }
        catch (Exception e)
        {
            // Closes the stream if the failure came before it was closed, then shows the error and
            // returns false.
            try
            {
                if (textStream != null)
                    textStream.close();
            }
            catch (Exception ignored) {}
            MessageDialog.showError(e);
        }
        return false;
    }


    /**
     * Acts only on a key-down ESCAPE, which closes help; false is returned in every case, so the
     * dialog still handles the key itself, and BACK still reaches onBackPressed.
     */
    private final boolean handleKey(KeyEvent key)
    {
        try
        {
            if (key.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            switch (key.getKeyCode())
            {
                case KeyEvent.KEYCODE_ESCAPE:
                {
                    closeHelp();
                } break;
            }
        }
        catch (Exception e)
        {
            AppState.logError(e);
        }
        return false;
    }

    private final void showHelp(CharSequence helpId, CharSequence titlePage)
    {
        try
        {
            // The title is stored before loading so that onCreateView and the language chooser can
            // use it.
            this.title = titlePage;

            // The fragment is queued for display only after a successful load; after a failure
            // nothing is shown.
            if (loadHelp(helpId)) {
                registerFragment();
            };
        }
        catch (Exception e)
        {
            MessageDialog.showError(e);
        }
    }

    private final void registerFragment()
    {
        Application.showOrQueueDialog(this);
    }


    /**
     * Dialog without a title bar that closes at most once, maps the back key to goBack and sizes
     * its window to the help view.
     */
    private final class HelpDialog extends Dialog
    {

        HelpDialog(Context parent)
        {
            super(parent);
            // requestFeature must run before any content is set, hence its place in the
            // constructor.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        public void dismiss()
        {
            // Uses the fragment's dismissed flag, so repeated dismiss calls reach super.dismiss
            // only once.
            if (dismissed)
                return;
            dismissed = true;
            super.dismiss();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent key)
        {
            return super.dispatchKeyEvent(key);
        }

        @Override
        public void onBackPressed()
        {
            // Back steps to the previous page instead of closing; goBack closes only when history
            // is empty.
            goBack();
        }

        @Override
        public void setContentView(View view)
        {

            // Scrolls the fragment's ScrollView back to the top so that a newly shown page starts
            // at its beginning.
            ScrollView scrollView = ((ScrollView)HelpDialogFragment.this.getView().findViewById(R.id.anchorID));
            scrollView.scrollTo(0,0);

            // correct the window size
            DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measuring with 0, 0 (unspecified) gives the width the content wants, with no limit.
            view.measure(0, 0);
            int width = view.getMeasuredWidth();
            // Width is capped at the screen width minus 5 percent and at the screen width minus 20
            // pixels, whichever is smaller. On a 1080-pixel screen the caps are 1026 and 1060, so
            // 1026 applies; on a 300-pixel screen they are 285 and 280, so 280 applies.
            int border = metrics.widthPixels / 20; // 5% border
            if (width > metrics.widthPixels - border)
                width = metrics.widthPixels - border;
            int fullBorder = 20; // minimal border
            if (width > metrics.widthPixels - fullBorder)
                width = metrics.widthPixels - fullBorder;
            super.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }


    /**
     * Hides the soft keyboard for the fragment's view before closing; any exception, such as one
     * from a null activity, is ignored and skips super.dismiss.
     */
    @Override
    public void dismiss()
    {
        try
        {
            View currentFocus = getView();
            if (currentFocus != null)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive())
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            super.dismiss();
        }
        catch (Exception ignored) {}
    }


    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // closeHelp goes through dismiss, where the dismissed flag keeps the dialog from closing
        // twice.
        closeHelp();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        try
        {
            // Keeps this instance, with currentHelp and history, across activity re-creation.
            setRetainInstance(true);
            Dialog result = new HelpDialog(getActivity());
            class KeyListener implements DialogInterface.OnKeyListener
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent key)
                {
                    return handleKey(key);
                }
            }
            // Routes raw keys to handleKey before the dialog's own handling.
            result.setOnKeyListener(new KeyListener());
            // A new dialog starts as not dismissed, so the guard in HelpDialog.dismiss applies
            // again to it.
            dismissed = false;
            return result;
        }
        catch (Exception e)
        {
            AppState.logError(e);
        }
        // Returns null if building the dialog fails.
        return null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        try
        {
            view = inflater.inflate(R.layout.help, container, false);
            // устанавливаем заголовок
            final TextView content = ((TextView)view.findViewById(R.id.helpText));
            // Shows the page loaded before the view existed; LinkMovementMethod makes the
            // UrlClickSpan links respond to taps.
            content.setText(currentHelp,TextView.BufferType.SPANNABLE);
            content.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView titleBar = ((TextView)view.findViewById(R.id.header_txt_go));
            titleBar.setText(title);
            // Tapping the header text closes help.
            titleBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeHelp();
                }
            });
        }
        catch (Exception e)
        {
            AppState.logError(e);
        }
        // Null if inflation or setup threw.
        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Passes the dismissal on only after HelpDialog.dismiss has set the flag; other dismiss
        // notifications are dropped.
        if (dismissed)
            super.onDismiss(dialog);
    }


    /**
     * Static, so a language picked in the chooser applies to every later help page for as long as
     * the class stays loaded.
     */
    private static String preferredLanguage;
}

/*
 * Keeps the last UI state in static fields and passes each change to the one attached Listener, so
 * a view that detaches and re-attaches can be brought back to what was last shown. Most setters
 * store their value first, then call the listener if one is attached, catching exceptions and
 * sending them to AppState.logError. Several methods check isOffMainThread and re-post themselves
 * to mainHandler, so their listener calls and state changes run on the main looper's thread.
 * attachListener replays the stored screen, screen data, header or text, status text and busy
 * state to the new listener. Busy state nests, so calls to beginBusy and endBusy must come in
 * pairs.
 */
package com.DorteNex.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

final class AppState2 {
    /**
     * One slot per Screen constant, indexed by ordinal; setScreenData fills the slot of the screen
     * current at that moment and attachListener reads the slot of the restored screen.
     */
    private static byte[][] screenData = new byte[Screen.values().length][];
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by setHeader and setPageIndex and cleared by applyText; attachListener uses it to choose
     * between replaying header plus page index and replaying text.
     */
    private static boolean headerSent = false;
    private static Screen state = Screen.UNKNOWN;
    private static String headerText;
    private static int headerValue = 0;
    private static int pageIndex = 0;
    /**
     * Temporary text from showTemporaryText; while set, it is shown instead of defaultText until
     * its 20-second timer clears it.
     */
    private static String pendingText = null;
    private static String defaultText = null;
    private static String statusText;
    /**
     * Last summary given to setDocument, kept so it can be sent again when MAIN becomes current or
     * flushDocument runs.
     */
    private static TransactionLog.Summary pendingDocument = null;

    private static Listener listener = null;
    /**
     * Depth of beginBusy calls not yet matched by endBusy; both methods change it only on the main
     * thread.
     */
    private static int busyCount = 0;
    /**
     * Title kept by setTitle when busy with no listener attached, and replayed by attachListener.
     */
    private static String pendingTitle = null;

    static final void runOnMain(Runnable action) {
        mainHandler.post(action);
    }

    static final void runDelayed(Runnable action, long delayMs) {
        mainHandler.postDelayed(action, delayMs);
    }

    /**
     * Sends the stored document again through setDocument on the main thread, re-posting itself
     * when called from another thread; with no stored document it does nothing.
     */
    static final void flushDocument() {
        if (pendingDocument != null) {
            if (isOffMainThread()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flushDocument();
                    }});
            } else {
                try {
                    setDocument(pendingDocument);
                } catch (Exception e) {
                    AppState.logError(e);
                }
            }
        }
    }

    /**
     * Clears the listener only if the given one is still the attached one, so a late detach from
     * an old view cannot drop a newer listener.
     */
    static final void detachListener(Listener l) {
        if (listener == l) listener = null;
    }

    /**
     * Returns the listener's answer, or false when no listener is attached or the listener throws.
     */
    static final boolean tryHandle(Callback callback) {
        try {
            Listener l = listener;
            if (l != null) return l.handleCallback(callback);
        } catch (Exception e) {
            AppState.logError(e);
        }
        return false;
    }

    interface Callback {
        void onResult(Object result);
    }

    static final void attachListener(Listener l) {
        listener = l;
        // Resetting state to UNKNOWN first makes setScreen see a change, so the new listener gets
        // onScreenChanged; a stored UNKNOWN becomes MAIN. Example: stored CHECKS, state becomes
        // UNKNOWN, setScreen(CHECKS) reports CHECKS and runs updateChecks.
        Screen filler = state;
        state = Screen.UNKNOWN;
        setScreen(filler == state ? Screen.MAIN : filler);
        l.setScreenData(screenData[state.ordinal()]);
        // The rest of the replay is posted and runs after the current main-thread work, so it
        // checks the listener again in case it was detached in between.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                try {
                    if (headerSent) {
                        listener.setHeader(headerText, headerValue);
                        listener.setPageIndex(pageIndex);
                    } else {
                        // With no header sent, temporary text wins over the default text, the same
                        // choice applyText makes.
                        listener.setText2(pendingText != null ? pendingText : defaultText);
                    }
                    setStatusText(statusText);
                    listener.updateView();
                    // A busy state that is still open is shown again, and a title kept while no
                    // listener was attached is replayed with it.
                    if (busyCount > 0) {
                        listener.beginBusy();
                        if (pendingTitle != null) {
                            listener.setTitle(pendingTitle);
                        }
                    }
                } catch (Exception ignored) {}
            }});
    }

    static final void forwardMessage(GoodsList msg) {
        try {
            Listener l = listener;
            if (l != null) l.forwardMessage(msg);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    enum Screen {UNKNOWN, MAIN, CHECKS, DOC, TABLES}

    /**
     * The listener is told only when the screen actually changes, but the refresh for the target
     * screen runs on every call, so passing the current screen re-sends its content; UNKNOWN has
     * no refresh.
     */
    static final void setScreen(Screen s) {
        if (state != s) {
            state = s;
            try {
                Listener l = listener;
                if (l != null) {
                    l.onScreenChanged(state);
                }
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
        switch (s) {
            case MAIN:
                if (pendingDocument != null) setDocument(pendingDocument);
                break;
            case CHECKS:
                updateChecks();
                break;
            case DOC:
                updateDoc();
                break;
            case TABLES:
                updateTables();
                break;
        }
    }

    /**
     * The timer compares by reference, so only the newest call clears pendingText. Example: text
     * A, then B five seconds later; A's timer at 20 s sees B and does nothing, and B's timer at 25
     * s clears it.
     */
    static final void showTemporaryText(final String text) {
        pendingText = text;
        // Applies the current default again so the listener receives the new pendingText, which
        // applyText prefers over the default.
        applyText(defaultText);
        runDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingText == text) {
                    pendingText = null;
                    applyText(defaultText);
                }
            }
        }, 20000);
    }

    /**
     * Stores the text as the default and clears headerSent, so a later attach replays text rather
     * than the header.
     */
    static final void applyText(final String text) {
        if (isOffMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyText(text);
                }
            });
        } else {
            defaultText = text;
            headerSent = false;
            try {
                Listener l = listener;
                if (l != null) l.setText2(pendingText != null ? pendingText : text);
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    static final void updateView() {
        if (isOffMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }});
        } else {
            try {
                Listener l = listener;
                if (l != null) l.updateView();
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    /**
     * On the first call after text was applied, the stored header is pushed before the page index
     * and headerSent is set; an exception skips the remaining calls and is logged.
     */
    static final void setPageIndex(int index) {
        pageIndex = index;
        try {
            if (!headerSent) {
                listener.setHeader(headerText, headerValue);
                headerSent = true;
            }
            Listener l = listener;
            if (l != null) l.setPageIndex(pageIndex);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * Ignored unless busy; with no listener attached, the title is kept for attachListener to
     * show.
     */
    static final void setTitle(final String title) {
        if (isOffMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            });
        } else {
            if (busyCount == 0) return;
            try {
                Listener l = listener;
                if (l != null) {
                    l.setTitle(title);
                } else {
                    pendingTitle = title;
                }
            } catch (Exception ignored) {}
        }
    }

    static final void beginBusy() {
        if (isOffMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    beginBusy();
                }});
        } else {
            // Post-increment tests the old value, so only the step from 0 to 1 tells the listener;
            // nested calls only raise the count.
            if (busyCount++ != 0) return;
            try {
                Listener l = listener;
                if (l != null) l.beginBusy();
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    /**
     * Only the final matching call (1 to 0) ends busy on the listener and calls
     * AppState.shutdownIfRunning. Extra calls at zero are ignored, so the count never goes negative.
     */
    static final void endBusy() {
        try {
            if (isOffMainThread()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        endBusy();
                    }
                });
            } else {
                if (busyCount <= 0) return;
                if (--busyCount == 0) {
                    Listener l = listener;
                    if (l != null) l.endBusy();
                    AppState.shutdownIfRunning();
                }
            }
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    static final boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Data is filed under the screen current at call time; a later setScreen does not move it to
     * another slot.
     */
    static final void setScreenData(byte[] data) {
        screenData[state.ordinal()] = data;
        try {
            Listener l = listener;
            if (l != null) l.setScreenData(data);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    static final void clearView() {
        try {
            Listener l = listener;
            if (l != null) l.clearView();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * The summary is always stored but sent only while MAIN is current and AppState.dataHolder is
     * non-null; otherwise setScreen(MAIN) or flushDocument sends it later.
     */
    static final void setDocument(TransactionLog.Summary summary) {
        pendingDocument = summary;
        if (state == Screen.MAIN) {
            if (AppState.dataHolder != null) {
                try {
                    Listener l = listener;
                    if (l != null) l.setDocument(pendingDocument);
                } catch (Exception e) {
                    AppState.logError(e);
                }
            }
        }
    }

    /**
     * The refresh reaches the listener only while CHECKS is current and the data holder has
     * groups; calls made while another screen is shown are dropped.
     */
    static final void updateChecks() {
        if (state == Screen.CHECKS && AppState.dataHolder != null && AppState.dataHolder.groups != null) {
            try {
                Listener l = listener;
                if (l != null) l.updateChecks();
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    static final void updateDoc() {
        // Needs the DOC screen and session items; otherwise the call does nothing.
        if (state == Screen.DOC && AppState.sessionState != null && AppState.sessionState.items != null) {
            try {
                Listener l = listener;
                if (l != null) l.updateDoc();
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    static final void updateTables() {
        if (state == Screen.TABLES && AppState.dataHolder != null && AppState.dataHolder.groups != null) {
            try {
                Listener l = listener;
                if (l != null) l.updateTables();
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    /**
     * Marks the header as sent, so attachListener replays header and page index instead of text.
     */
    static final void setHeader(String text, int value) {
        headerSent = true;
        headerText = text;
        headerValue = value;
        try {
            Listener l = listener;
            if (l != null) l.setHeader(headerText, headerValue);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    static final void dismissView() {
        try {
            Listener l = listener;
            if (l != null) l.dismissView();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * Compares the main looper's thread with the caller's thread; the self-reposting methods use
     * it to move their work onto the main thread.
     */
    static final boolean isOffMainThread() {
        return Looper.getMainLooper().getThread() != Thread.currentThread();
    }

    /**
     * Re-posts itself when called off the main thread; any exception, including one from a null
     * message, is swallowed.
     */
    static final void showToast(String msg) {
        try {
            if (isOffMainThread()) {
                final String txt = msg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(txt);
                    }
                });
            } else {
                // A bare language code is shown as the language's display name
                for (Locale l : Locale.getAvailableLocales()) {
                    // Example: "fr" matches a locale whose language code is fr and is shown as its
                    // display name, such as "French" in an English default locale.
                    if (msg.equalsIgnoreCase(l.getLanguage())) {
                        msg = l.getDisplayLanguage();
                        break;
                    }
                }
                Toast.makeText(AppState.application, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    static final void resetState() {
        try {
            Listener l = listener;
            if (l != null) l.resetState();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * The text is stored even without a listener so attachListener can replay it.
     */
    static final void setStatusText(String text) {
        statusText = text;
        try {
            Listener l = listener;
            if (l != null) l.setStatusText(text);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    static final void refreshTotals() {
        if (isOffMainThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshTotals();
                }
            });
        } else {
            try {
                Listener l = listener;
                if (l != null) l.refreshTotals();
            } catch (Exception e) {
                AppState.logError(e);
            }
        }
    }

    static final void refreshFooter() {
        try {
            Listener l = listener;
            if (l != null) l.refreshFooter();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * Implemented by the view side; AppState2 wraps most of its calls in try/catch, so exceptions
     * from a listener are logged rather than passed up.
     */
    static abstract class Listener {
        abstract void setScreenData(byte[] data);
        abstract void clearView();
        abstract void setText2(String text);
        abstract void setDocument(TransactionLog.Summary summary);
        abstract void updateChecks();
        abstract void updateDoc();
        abstract void updateTables();
        abstract void setHeader(String text, int value);
        abstract void dismissView();
        abstract void resetState();
        abstract void setStatusText(String text);
        abstract void refreshTotals();
        abstract void refreshFooter();
        abstract boolean handleCallback(Callback callback);
        abstract void forwardMessage(GoodsList msg);
        abstract void onScreenChanged(Screen screen);
        abstract void updateView();
        abstract void setPageIndex(int index);
        abstract void endBusy();
        abstract void setTitle(String title);
        abstract void beginBusy();
    }
}

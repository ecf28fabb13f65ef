/*
 * Base key handler whose methods are mostly empty defaults for subclasses, plus guardAction, which
 * checks a rights bit of the selected profile for an action code. When the bit is missing it opens
 * a password dialog that runs the given action on confirm, and actionPending blocks further
 * guarded actions until that dialog is dismissed.
 */
package com.DorteNex.cloud;

import android.view.KeyEvent;

class KeyHandler {

    /**
     * True while a password dialog opened by guardAction is open; resetPending or an exception
     * clears it.
     */
    private boolean actionPending = false;

    boolean canHandle() {
        return false;
    }

    boolean onKey(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Returns true when the caller must stop (dialog open, rights missing, or error) and false
     * when it may carry on.
     */
    final boolean guardAction(int keyCode, Runnable onConfirm) {
        try {
            if (actionPending) {
                return true;
            }
            // With one profile or none, no rights check is made.
            if (AppState.profileList.size() <= 1) {
                return false;
            }
            if (AppState.selectedIndex < 0) {
                throw new Exception(AppState.getString2(R.string.e_unexpected));
            }
            // Action not allowed for the current profile: ask for a password first
            if ((AppState.profileList.get(AppState.selectedIndex).rights & 1 << keyCode) == 0L) {
                if (onConfirm != null) {
                    actionPending = true;
                    PasswordDialogFragment dialog = new PasswordDialogFragment(keyCode);
                    dialog.onConfirm = onConfirm;
                    dialog.onDismissed = resetPending;
                    Application.showOrQueueDialog(dialog);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            AppState.logError(e);
            actionPending = false;
            return true;
        }
    }

    /**
     * Passed to the dialog as onDismissed, so closing it allows new guarded actions.
     */
    private Runnable resetPending = new Runnable() {
        @Override
        public void run() {
            actionPending = false;
        }
    };

    boolean onKeyCode(int id) {
        return true;
    }

    void onPause() {}

    void onResume() {}

    void typeChar(char c) {
        throw null;
    }

    HelpDialogFragment.HelpPage createMenu() {
        return null;
    }

    void onKeyUp(int keyCode) {}

    boolean isKeyAllowed(int keyCode) {
        return false;
    }

    void onRange(int keyCode, long min, long max) {}

    void onSelect(int selected) {}

    void onKeyRelease(int keyCode) {}

    void showNext() {
        SaleInput.startNew();
    }

    void onStart() {}

    void onStop() {}
}

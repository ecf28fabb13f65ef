/*
 * Keypad screen for choosing the current check by number (1 to 100) or by stepping left and right,
 * and for attaching a comment to the open transaction. Typed digits are kept in digits and
 * validated on every keystroke, so the buffer only ever holds a number in range. Enter, a
 * selection or an arrow key hands a one-based number to applyCheckCount, which selects the
 * zero-based slot in AppState.dataHolder and moves on to sale input. Esc and Back unwind toward
 * exitScreen, which deals with unsaved table changes before leaving. Most handlers catch and log
 * their exceptions.
 */
package com.DorteNex.cloud;

final class CheckEntryScreen extends KeypadHandler {
    /**
     * Digits typed so far. It is null rather than empty when nothing is typed, which makes the
     * prompt show instead.
     */
    private String digits = null;

    /**
     * Leaves for sale input. When the table view is loaded with unsaved changes, it opens a dialog
     * and returns, and the dialog callbacks finish the exit.
     */
    private final void exitScreen() {
        try {
            if (AppState.tableLoaded) {
                if (AppState.tableDirtyFlag) {
                    MessageDialog.showDateInput(AppState.getString2(R.string.idq_savesettings), new MessageDialog.DialogCallback() {
                        // Discards the in-memory table entries and reloads the tables map before
                        // leaving.
                        @Override   // com.PRIDATIA.DorteNex.MessageDialog$DialogCallback
                        void onAlternate() {
                            try {
                                AppState2.setScreenData(new byte[]{});
                                AppState.tableLoaded = false;
                                AppState.tableEntries = null;
                                AppState.loadTablesMap();
                                SaleInput.startNew();
                            } catch (Exception e) {
                                AppState.logError(e);
                            }
                        }

                        // Saves the tables map first, keeping the edited entries, then leaves.
                        @Override   // com.PRIDATIA.DorteNex.MessageDialog$DialogCallback
                        void onRetry() {
                            try {
                                AppState.saveTablesMap();
                                AppState2.setScreenData(new byte[]{});
                                AppState.tableLoaded = false;
                                SaleInput.startNew();
                            } catch (Exception e) {
                                AppState.logError(e);
                            }
                        }
                    });
                    return;
                }
                AppState2.setScreenData(new byte[]{});
                AppState.tableLoaded = false;
            }
            SaleInput.startNew();
        } catch (Exception e2) {
            AppState.logError(e2);
        }
    }

    /**
     * A comment is only offered while a transaction is open, not busy, and storage is ready;
     * otherwise the screen is just redrawn.
     */
    private final void enterComment() {
        TransactionLog transactionLog = AppState.dataHolder;
        if (!transactionLog.inTransaction || transactionLog.busy || !AppState.storageReady) {
            showNext();
        } else {
            MessageDialog.showTextInput(AppState.getString2(R.string.idq_enter_comment), new MessageDialog.DialogCallback() {
                @Override   // com.PRIDATIA.DorteNex.MessageDialog$DialogCallback
                void onAlternate() {
                    try {
                        // Only a non-empty string is stored, as a note of type 0. An empty or
                        // missing value, or a failed add, redraws this screen instead of leaving.
                        if (value != null && (value instanceof String) && !((String) value).isEmpty()) {
                            if (AppState.dataHolder.addNote((byte) 0, (String) value)) {
                                SaleInput.startNew();
                            } else {
                                CheckEntryScreen.this.showNext();
                            }
                        } else {
                            CheckEntryScreen.this.showNext();
                        }
                    } catch (Exception e) {
                        AppState.logError(e);
                    }
                }
            });
        }
    }

    /**
     * slot is zero-based while applyCheckCount takes a one-based number, so slot + 2 is the next
     * check. For example, slot 3 (check 4) gives 5, which selects slot 4. Slot 99 is check 100,
     * the last one.
     */
    private final void moveRightCheck() {
        try {
            int i = AppState.dataHolder.slot;
            if (i == 99) {
                setTextResource(R.string.checks_limit_reached);
            } else {
                applyCheckCount((long) (i + 2));
            }
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * With the same offset, the slot itself is the previous check's number: slot 3 gives 3, which
     * selects slot 2.
     */
    private final void moveLeftCheck() {
        try {
            if (AppState.dataHolder.slot == 0) {
                setTextResource(R.string.checks_limit_reached);
            } else {
                applyCheckCount((long) AppState.dataHolder.slot);
            }
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * Accepts check numbers 1 to 100 and selects slot j - 1. If the selection fails, the screen is
     * redrawn rather than left.
     */
    private final void applyCheckCount(long j) {
        try {
            if (j <= 0 || j > 100) {
                setTextResource(R.string.bsd_curcheck_number);
            } else if (AppState.dataHolder.selectSlot(((int) j) - 1)) {
                SaleInput.startNew();
            } else {
                showNext();
            }
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    /**
     * Drops the last digit, and removing the only digit sets the buffer back to null. With nothing
     * typed, it acts like Esc.
     */
    private final void backspace() {
        String str = this.digits;
        if (str != null) {
            this.digits = str.length() > 1 ? this.digits.substring(0, this.digits.length() - 1) : null;
            showDigits();
            return;
        }
        clearDigits();
    }

    private final void submitNumber() {
        long parseNumber = FileUtils.parseLong(this.digits);
        // A parse failure and an out-of-range number show the same message, and the slot is left
        // untouched.
        if (FileUtils.parseFailed || parseNumber <= 0 || parseNumber > 100) {
            setTextResource(R.string.bsd_curcheck_number);
        } else {
            applyCheckCount(parseNumber);
        }
    }

    /**
     * Esc unwinds one stage per press: first the typed digits, then the shown text, and with
     * neither it leaves the screen.
     */
    private final void clearDigits() {
        if (this.digits != null) {
            this.digits = null;
            showDigits();
        } else if (this.fallbackText != null) {
            setFallbackText(null);
        } else if (this.digits == null) {
            exitScreen();
        }
    }

    private final void showDigits() {
        try {
            String str = this.digits;
            if (str == null) {
                str = "";
            }
            // An empty buffer shows the prompt, because setFallbackText substitutes it for null.
            setFallbackText(str.length() == 0 ? null : this.digits);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    @Override
    // com.PRIDATIA.DorteNex.KeypadHandler
    protected void setFallbackText(String str) {
        // Here null always stands for the check-number prompt.
        if (str == null) {
            str = AppState.getString2(R.string.idq_enter_checknumber);
        }
        super.setFallbackText(str);
    }

    @Override   // com.PRIDATIA.DorteNex.KeypadHandler
    boolean onKeyCode(int i) {
        try {
            // Back exits at once, whatever is typed or shown.
            if (i == R.id.key_back) {
                exitScreen();
                return true;
            } else if (this.currentText != null && (i == R.id.key_bs || i == R.id.key_comment || i == R.id.key_doc || i == R.id.key_enter || i == R.id.key_esc || i == R.id.key_toleft || i == R.id.key_toright)) {
                // While a message is shown, these keys only dismiss it
                this.currentText = null;
                setFallbackText(this.fallbackText);
                return true;
            }
            if (i == R.id.key_bs) {
                backspace();
                return true;
            } else if (i == R.id.key_comment) {
                enterComment();
                return true;
            } else if (i == R.id.key_doc) {
                SaleScreen.selectDoc();
                return true;
            } else if (i == R.id.key_enter) {
                submitNumber();
                return true;
            } else if (i == R.id.key_esc) {
                clearDigits();
                return true;
            } else if (i == R.id.key_toleft) {
                moveLeftCheck();
                return true;
            } else if (i != R.id.key_toright) {
                return super.onKeyCode(i);
            } else {
                moveRightCheck();
                return true;
            }
        } catch (Exception e) {
            // Errors are logged, and the key still counts as handled.
            AppState.logError(e);
            return true;
        }
    }

    @Override   // com.PRIDATIA.DorteNex.KeypadHandler
    HelpDialogFragment.HelpPage createMenu() {
        return HelpDialogFragment.HelpPage.MAIN_CHECKS;
    }

    @Override   // com.PRIDATIA.DorteNex.KeypadHandler
    final void typeChar(char c) {
        String str;
        try {
            // Typing over a shown message also discards the earlier digits, so the new character
            // starts a fresh number.
            if (this.currentText != null) {
                this.currentText = null;
                setFallbackText(this.fallbackText);
                this.digits = null;
                showDigits();
            }
            String str2 = new String(new char[]{c});
            if (this.digits != null) {
                String str3 = this.digits + str2;
                str = str3;
            } else {
                str = str2;
            }
            // Each keystroke is checked against the whole candidate number. With "10" typed, '1'
            // gives 101 and is refused with the message, and a first '0' is refused the same way.
            long parseNumber = FileUtils.parseLong(str);
            if (FileUtils.parseFailed || parseNumber <= 0 || parseNumber > 100) {
                setTextResource(R.string.bsd_curcheck_number);
                return;
            }
            this.digits = str;
            showDigits();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    @Override   // com.PRIDATIA.DorteNex.KeypadHandler
    void onSelect(int i) {
        // i is used directly as a one-based check number.
        applyCheckCount((long) i);
    }

    @Override   // com.PRIDATIA.DorteNex.KeypadHandler
    void showNext() {
        try {
            // When a table bitmap exists, the tables screen replaces the checks list. Either way,
            // an empty byte array is set when no transaction is open for editing, and null
            // otherwise.
            if (AppState.tableBitmap == null) {
                AppState2.setScreen(AppState2.Screen.CHECKS);
                TransactionLog transactionLog = AppState.dataHolder;
                if (transactionLog == null || !transactionLog.inTransaction || transactionLog.busy || !AppState.storageReady) {
                    AppState2.setScreenData(new byte[0]);
                } else {
                    AppState2.setScreenData(null);
                }
            } else {
                AppState2.setScreen(AppState2.Screen.TABLES);
                TransactionLog transactionLog2 = AppState.dataHolder;
                if (transactionLog2 == null || !transactionLog2.inTransaction || transactionLog2.busy || !AppState.storageReady) {
                    AppState2.setScreenData(new byte[0]);
                } else {
                    AppState2.setScreenData(null);
                }
            }
            showDigits();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    @Override   // com.PRIDATIA.DorteNex.KeypadHandler
    void onStop() {
        // Stopping marks the table view as loaded and clears the screen data.
        AppState.tableLoaded = true;
        AppState2.setScreenData(new byte[0]);
    }
}

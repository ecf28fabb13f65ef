package com.DorteNex.cloud;

/**
 * Keypad-driven sale entry screen. Typed text builds a pending line from three parts, an optional
 * prefix, an operator and the input, and Enter (or a scanned or chosen code) turns that line into
 * a quantity change on the current document.
 */
final class SaleScreen extends KeypadHandler {

    enum Operator {
        MUL,
        MINUS,
        CHNG_COUNT,
        WEIGHT;

        final String label() {
            switch (this) {
                case MUL:
                    return "*";
                case MINUS:
                    return "-";
                case CHNG_COUNT:
                    return AppState.getString2(R.string.count_short);
                case WEIGHT:
                    return AppState.getString2(R.string.in_weighting) + ":";
                default:
                    return "#";
            }
        }
    }

    private String input = null;
    private Operator operator = null;
    private String prefix = null;
    private boolean weighing = false;
    private boolean busy = false;
    private boolean opening;
    private String docName;

    private final void checkProtection() {
        try {
            String msg = AppState.sessionState.save();
            if (msg != null) {
                MessageDialog.showMessage(msg);
                return;
            }
            proceedOpen();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    private final void confirmSave(final boolean openDoc) {
        // The 500 ms busy latch drops repeated presses while the save dialog opens.
        if (busy) return;
        busy = true;
        AppState2.runDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 500L);
        this.opening = openDoc;

        // Unsaved changes are offered for saving under a name before the protection prompt.
        // Otherwise the flow goes straight to the protection prompt.
        if (AppState.sessionState.dirty) {
            MessageDialog.showDateInput(AppState.getString2(R.string.doc_save),
                    new MessageDialog.DialogCallback() {
                        @Override
                        void onConfirm() {
                        }

                        @Override
                        void onAlternate() {
                            confirmProtect();
                        }

                        @Override
                        void onRetry() {
                            if (AppState.sessionState.checkPrices())
                                promptName();
                        }
                    });
        } else {
            confirmProtect();
        }
    }

    private final void showDocType() {
        new DocsFragment().show();
    }

    private final void proceedOpen() {
        try {
            if (opening) {
                selectDoc();
                return;
            }
            AppState2.applyText(null);
            SaleInput.startNew();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    private final void promptName() {
        MessageDialog.showTextInput(AppState.getString2(R.string.doc_name),
                new MessageDialog.DialogCallback(null, AppState.sessionState.fileName) {
                    @Override
                    void onAlternate() {
                        docName = (String) value;
                        checkName();
                    }
                });
    }

    private final void cancelDoc() {
        try {
            if (!AppState.sessionState.undo()) {
                clearText();
                return;
            }
            if (AppState.sessionState.lastEntry() != null)
                showMessage(R.string.cancelled);
            else
                showMessage(R.string.cancelled_all);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    private final void addItem(final long qty, final String code, boolean saved) {
        try {
            if (code == null) {
                clearText();
                return;
            }
            // Goods lookups and the extra dialogs run only on a fresh entry. The re-entry from the
            // queued save passes saved=true, so it cannot queue the same save again.
            if (!AppState.stopped && !saved) {
                GoodsList.GoodsItem goods = AppState.profileStore.findByCodeText(code);
                if (goods != null && (goods.status & 1) != 0) {
                    new GoodsInfoFragment(AppState.profileStore,
                            AppState.getString2(R.string.to_checks_input), true,
                            goods.id).show();
                    return;
                }
                // Items in group 15 are first handed to DocEditor.queueSaveEntry. The quantity is
                // applied afterwards from its callback, with the same qty and code.
                if (goods != null && goods.group == 15) {
                    DocEditor.queueSaveEntry(goods, new Runnable() {
                        @Override
                        public void run() {
                            addItem(qty, code, true);
                        }
                    });
                    return;
                }
            }
            // A zero result means nothing was applied and the line is just cleared. A positive
            // result with a known unit price shows the line total, for example qty and price
            // formatted by formatTotal.
            int result = AppState.sessionState.adjustQuantity(qty, code);
            if (result == 0) {
                clearText();
                return;
            }
            TransactionLog.Record tail = AppState.sessionState.lastEntry();
            long amount = tail != null ? tail.unitPrice : 0L;
            if (result > 0 && amount > 0) {
                showAndReset(FileUtils.formatTotal(qty, amount));
            } else {
                showAndReset(null);
            }
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    private final void addByCode(String qtyStr, String code) {
        try {
            if (code == null) {
                clearText();
                return;
            }
            long q = FileUtils.parseCount(qtyStr);
            if (FileUtils.parseFailed) {
                clearText();
                return;
            }
            // A quantity of exactly one or minus one lets a code matching the mask be expanded
            // into its own amount and id. The amount is negated for minus one, so "- 123" still
            // takes the embedded value off. Any other multiplier goes through unchanged.
            if ((q == FileUtils.parseCount("1")
                    || q == FileUtils.parseCount("-1"))
                    && matchMask(code, AppState.prefsName)) {
                if (q < 0)
                    centsValue = -centsValue;
                addItem(centsValue, String.valueOf(wholeValue), false);
            } else
                addItem(q, code, false);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    private final void checkName() {
        if (docName == null || docName.isEmpty()) {
            promptName();
            return;
        }
        // A non-null result from saveAs means the name is already taken. The user can then pick
        // another name or replace the existing document and retry.
        String dup = AppState.sessionState.saveAs(docName);
        if (dup == null) {
            confirmProtect();
            return;
        }

        MessageDialog.showYesNoDialog(AppState.getString2(R.string.doc_exists),
                new MessageDialog.DialogCallback() {
                    @Override
                    void onConfirm() {
                        promptName();
                    }

                    @Override
                    void onAlternate() {
                        DocEditor.deleteDoc(docName);
                        checkName();
                    }
                });
    }

    private final void showSummary() {
        showAndReset(AppState.getString2(R.string.summ) + " "
                + FileUtils.formatAmount(AppState.sessionState.total()));
    }

    static final void confirmDelete(long index, final String[] names) {
        final String name = names[(int) index];
        MessageDialog.showYesNoDialog(
                AppState.getString2(R.string.doc_delete) + " " + name + "?",
                new MessageDialog.DialogCallback() {
                    @Override
                    void onConfirm() {
                        selectDoc();
                    }

                    @Override
                    void onAlternate() {
                        DocEditor.deleteDoc(name);
                    }
                });
    }

    static final void startDoc(long index, String[] files) {
        DocEditor doc = new DocEditor();
        AppState.sessionState = doc;
        // Index 0 starts an empty document. Other indexes load the matching file.
        if (index != 0)
            doc.load(files[(int) index]);
        AppState.screen = new SaleScreen();
        AppState.screen.showNext();
    }

    private final void confirmProtect() {
        if (AppState.sessionState.items.size() > 0) {
            MessageDialog.showDateInput(AppState.getString2(R.string.doc_prot),
                    new MessageDialog.DialogCallback() {
                        @Override
                        void onConfirm() {
                        }

                        @Override
                        void onAlternate() {
                            proceedOpen();
                        }

                        @Override
                        void onRetry() {
                            if (AppState.sessionState.checkPrices())
                                checkProtection();
                        }
                    });
            return;
        }
        proceedOpen();
    }

    private final void backspace() {
        if (weighing) {
            clearEntry();
            return;
        }
        if (input != null) {
            input = (input.length() > 1)
                    ? input.substring(0, input.length() - 1) : null;
            updateDisplay();
            return;
        }
        clearEntry();
    }

    private final void submitEntry() {
        TransactionLog.Record tail = AppState.sessionState.lastEntry();

        // While weighing, input holds the goods id that was set when weighing began. The scale
        // reading becomes the quantity, and a "-" prefix from a minus before the weight key turns
        // it into a return.
        if (weighing) {
            if (AppState.syncTask == null || AppState.modeIndex == 0) {
                clearText();
                return;
            }
            int count = 0;
            try {
                count = Integer.valueOf(input);
            } catch (Exception e) {
            }
            if (count == 0) {
                clearText();
                return;
            }
            long w = AppState.syncTask.readWeight();
            // A zero or negative reading keeps weighing mode active so the user can press Enter
            // again once the scale settles.
            if (w <= 0)
                return;
            if (prefix != null && prefix.startsWith("-"))
                w = -w;
            weighing = false;
            AppState2.setScreenData(null);
            addItem(w, String.valueOf(count), false);
            return;
        }

        // Code entered after the weight operator is resolved to goods and checked by the scale
        // task. Only then does weighing mode start, and input is replaced by the goods id.
        if (operator == Operator.WEIGHT && input != null
                && AppState.syncTask != null && AppState.modeIndex != 0) {
            if (input.equals("0")) {
                input = null;
                updateDisplay();
                showGoodsInput();
                return;
            }
            GoodsList.GoodsItem goods = AppState.profileStore.findByCodeText(input);
            if (goods == null) {
                setTextResource(R.string.good_not_found);
                return;
            }
            if (!AppState.syncTask.writeValue(goods))
                return;
            input = String.valueOf(goods.id);
            updateDisplay();
            weighing = true;
            AppState2.setScreenData(new byte[]{1, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
            return;
        }

        // Changing the count of the last item (kind 70) adds the difference. For example, if the
        // last quantity is 3 and 5 is entered, 2 is added. A negative value or an unchanged count
        // clears the line instead.
        if (operator == Operator.CHNG_COUNT && tail != null
                && tail.kind == 70) {
            long q = FileUtils.parseCount(input);
            if (FileUtils.parseFailed || q < 0 || q == tail.quantity) {
                clearText();
                return;
            }
            addItem(q - tail.quantity, String.valueOf(tail.itemId), false);
            return;
        }
        // A bare minus followed by Enter cancels the last entry instead of starting a return.
        if (operator == Operator.MINUS && prefix == null && input == null
                && tail != null) {
            handleReject();
            return;
        }
        // Only a plain entry, a multiplier, or a minus without a prefix may reach the goods code
        // below. Every other operator state is rejected here.
        if (operator != null && operator != Operator.MUL
                && (operator != Operator.MINUS || prefix != null)) {
            clearText();
            return;
        }
        if (input == null) {
            clearText();
            return;
        }
        // Entering code 0 opens the goods picker instead of looking up an item.
        if (input.equals("0")) {
            input = null;
            updateDisplay();
            showGoodsInput();
            return;
        }
        // The multiplier prefix may already carry "- " from applyMultiply. A bare minus means -1,
        // and no operator means 1.
        String mult = operator == Operator.MUL ? prefix
                : operator == Operator.MINUS ? "-1" : "1";
        addByCode(mult, input);
    }

    private final void clearEntry() {
        if (weighing) {
            weighing = false;
            AppState2.setScreenData(null);
            return;
        }
        if (input != null) {
            input = null;
            updateDisplay();
            return;
        }
        // Esc steps back one level: pending input first, then the operator, whose prefix is
        // restored as input. A stored "- " prefix becomes the MINUS operator again, so the minus
        // is not lost.
        if (operator != null) {
            input = prefix;
            operator = null;
            prefix = null;
            if (input != null && input.startsWith("- ")) {
                input = input.substring(2);
                if (input.isEmpty()) input = null;
                operator = Operator.MINUS;
            }
            updateDisplay();
            return;
        }
        if (fallbackText != null)
            setFallbackText(null);
    }

    private final void showGoodsInput() {
        if (weighing) {
            clearText();
            return;
        }
        try {
            if (operator != null && operator != Operator.MUL
                    && operator != Operator.WEIGHT
                    && (operator != Operator.MINUS || prefix != null)) {
                clearText();
                return;
            }
            new GoodsInfoFragment(AppState.profileStore,
                    AppState.getString2(R.string.to_doc_input), true, 0).show();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    private final void applyMinus() {
        if (weighing) {
            clearText();
            return;
        }
        TransactionLog.Record tail = AppState.sessionState.lastEntry();
        if (operator == Operator.CHNG_COUNT && tail != null
                && tail.kind == 70) {
            long q = FileUtils.parseCount(input);
            // Removing a count from the last item must lie between 1 and its current quantity, so
            // the line can never go below zero.
            if (FileUtils.parseFailed || q <= 0 || q > tail.quantity) {
                clearText();
                return;
            }
            addItem(-q, String.valueOf(tail.itemId), false);
            return;
        }
        if (operator == null && input == null) {
            operator = Operator.MINUS;
            updateDisplay();
        } else
            clearText();
    }

    private final void applyMultiply() {
        if (weighing) {
            clearText();
            return;
        }
        if (operator == null && input == null) {
            TransactionLog.Record tail = AppState.sessionState.lastEntry();
            if (tail != null && tail.kind == 70) {
                operator = Operator.CHNG_COUNT;
                updateDisplay();
                return;
            }
        }
        if ((operator != Operator.MINUS && operator != null)
                || prefix != null || !FileUtils.isNumber(input)) {
            clearText();
            return;
        }

        long value = FileUtils.parseCount(input);
        if (FileUtils.parseFailed) {
            clearText();
            return;
        }

        // The typed number is normalised through parseCount and formatQuantity before being kept as
        // the multiplier prefix. Any preceding minus is folded into the prefix as "- ".
        input = FileUtils.formatQuantity(value);
        prefix = (operator != null) ? ("- " + input) : input;
        operator = Operator.MUL;
        input = null;

        // A multiplier of zero switches to weighing entry, and only when a scale task exists and
        // the mode is non-zero. The sign of the prefix is kept and the amount is dropped.
        if (value == 0) {
            if (AppState.syncTask == null || AppState.modeIndex == 0) {
                clearText();
                return;
            }
            prefix = prefix.startsWith("- ") ? "- " : null;
            operator = Operator.WEIGHT;
        }
        updateDisplay();
    }

    private final void applyWeight() {
        if (weighing) {
            clearText();
            return;
        }
        if ((operator == Operator.MINUS || operator == null)
                && prefix == null && input == null) {
            if (AppState.syncTask != null && AppState.modeIndex != 0) {
                prefix = operator != null ? "- " : null;
                operator = Operator.WEIGHT;
            } else {
                clearText();
                return;
            }
        } else {
            clearText();
            return;
        }
        updateDisplay();
    }

    private final void applyPlus() {
        if (weighing) {
            clearText();
            return;
        }
        TransactionLog.Record tail = AppState.sessionState.lastEntry();
        if (operator == Operator.CHNG_COUNT && tail != null
                && tail.kind == 70) {
            long q = FileUtils.parseCount(input);
            if (FileUtils.parseFailed || q <= 0) {
                clearText();
                return;
            }
            addItem(q, String.valueOf(tail.itemId), false);
            return;
        }
        if (operator == null && input == null) {
            showSummary();
            return;
        }
        clearText();
    }

    private final void handleReject() {
        if (weighing) {
            clearText();
            return;
        }
        cancelDoc();
    }

    private final void showSubtotal() {
        if (weighing) {
            clearText();
            return;
        }
        showSummary();
    }

    private final void showMessage(int res) {
        showAndReset(AppState.getString2(res));
    }

    /**
     * The message replaces the pending line, and the entry state is reset so the next key starts a
     * new line.
     */
    private final void showAndReset(String text) {
        setFallbackText(text);
        AppState2.updateDoc();
        input = null;
        operator = null;
        prefix = null;
    }

    static final void selectDoc() {
        final String[] files = DocEditor.listDocFiles();
        MessageDialog.showListWithLongPress(AppState.getString2(
                R.string.doc_select), files, new MessageDialog.DialogCallback(files) {
            @Override
            void onAlternate() {
                try {
                    startDoc((Long) value, (String[]) tag);
                } catch (Exception e) {
                    AppState.logError(e);
                }
            }

            @Override
            void onRetry() {
                try {
                    // The entry at index 0 cannot be deleted by long press.
                    if ((Long) value != 0)
                        confirmDelete((Long) value, (String[]) tag);
                } catch (Exception e) {
                    AppState.logError(e);
                }
            }
        });
    }

    private final void updateDisplay() {
        try {
            String line = "";
            if (input != null)
                line = input;
            if (operator != null)
                line = operator.label() + " " + line;
            // The display is built in the order prefix, operator label, input. For example, "2 *
            // 123" or "- 1 * 45".
            if (prefix != null)
                line = prefix + " " + line;
            setFallbackText(line.length() == 0 ? null : line);
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    @Override
    protected void setFallbackText(String text) {
        // An empty display falls back to the prompt that asks for a code or count.
        super.setFallbackText(text != null
                ? text : AppState.getString2(R.string.idq_enter_codeorcount));
    }

    @Override
    boolean onKeyCode(int id) {
        try {
            // While a transient message is shown, the first function key only dismisses it. The
            // key's own action does not run.
            if (currentText != null) {
                switch (id) {
                    case R.id.key_back:
                    case R.id.key_doctype:
                    case R.id.key_opendoc:
                    case R.id.key_bs:
                    case R.id.key_esc:
                    case R.id.key_minus:
                    case R.id.key_plus:
                    case R.id.key_mul:
                    case R.id.key_subtotal:
                    case R.id.key_enter:
                    case R.id.key_perc:
                    case R.id.key_reject:
                    case R.id.key_goods:
                        currentText = null;
                        setFallbackText(fallbackText);
                        return true;
                }
            }
            switch (id) {
                case R.id.key_back:
                    confirmSave(false);
                    return true;
                case R.id.key_opendoc:
                    confirmSave(true);
                    return true;
                case R.id.key_doctype:
                    showDocType();
                    // Unlike the other keys, this one also falls through to the base handler.
                    break;
                case R.id.key_bs:
                    backspace();
                    return true;
                case R.id.key_reject:
                    handleReject();
                    return true;
                case R.id.key_esc:
                    clearEntry();
                    return true;
                case R.id.key_plus:
                    applyPlus();
                    return true;
                case R.id.key_minus:
                    applyMinus();
                    return true;
                case R.id.key_mul:
                    applyMultiply();
                    return true;
                case R.id.key_subtotal:
                    showSubtotal();
                    return true;
                case R.id.key_enter:
                    submitEntry();
                    return true;
                case R.id.key_perc:
                    applyWeight();
                    return true;
                case R.id.key_goods:
                    showGoodsInput();
                    return true;
                default:
                    break;
            }
            return super.onKeyCode(id);
        } catch (Exception e) {
            AppState.logError(e);
        }
        return true;
    }

    @Override
    final void onKeyUp(int hex) {
        if (weighing) {
            clearText();
            return;
        }
        if (operator != null && operator != Operator.MUL
                && operator != Operator.WEIGHT
                && (operator != Operator.MINUS || prefix != null)) {
            clearText();
            return;
        }
        // A key code is shown as decimal input and submitted at once, as if it had been typed and
        // Enter pressed.
        input = Integer.toString(hex);
        updateDisplay();
        submitEntry();
    }

    @Override
    HelpDialogFragment.HelpPage createMenu() {
        return HelpDialogFragment.HelpPage.MAIN_DOC;
    }

    @Override
    final void typeChar(char ch) {
        try {
            if (weighing) {
                clearText();
                return;
            }
            if (currentText != null) {
                currentText = null;
                setFallbackText(fallbackText);
                input = null;
                updateDisplay();
            }
            // Input is capped at 20 characters. A longer line is cleared, not truncated.
            if (input != null && input.length() >= 20) {
                clearText();
                return;
            }
            String line = new String(new char[]{ch});
            if (input != null)
                line = input + line;
            if (operator != null)
                switch (operator) {
                    case CHNG_COUNT:
                        if (!FileUtils.isNumber(line)) {
                            clearText();
                            return;
                        }
                        break;
                    case MUL:
                    case MINUS:
                    case WEIGHT:
                        break;
                }
            input = line;
            updateDisplay();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    @Override
    boolean isKeyAllowed(int id) {
        if (currentText != null) {
            currentText = null;
            setFallbackText(fallbackText);
            return true;
        }
        // Only the goods key is allowed through, and it opens the goods chooser.
        if (id != R.id.key_goods)
            return false;
        return chooseGoods();
    }

    @Override
    void onRange(int codeHex, long price, long limit) {
        addItem(price, String.valueOf(codeHex), false);
    }

    @Override
    void showNext() {
        try {
            AppState2.setScreen(AppState2.Screen.DOC);
            AppState2.updateDoc();
            updateDisplay();
        } catch (Exception e) {
            AppState.logError(e);
        }
    }

    final boolean chooseGoods() {
        if (weighing) {
            clearText();
            return true;
        }
        if (operator != null && operator != Operator.MUL
                && operator != Operator.WEIGHT
                && (operator != Operator.MINUS || prefix != null)) {
            clearText();
            return true;
        }
        return AppState2.tryHandle(new AppState2.Callback() {
            @Override
            public void onResult(Object r) {
                if (r instanceof String) {
                    input = (String) r;
                    updateDisplay();
                    submitEntry();
                }
            }
        });
    }
}

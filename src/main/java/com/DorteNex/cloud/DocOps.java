package com.DorteNex.cloud;

class DocOps {

    static final void setFlag(boolean flag) {
    }

    static final void ignoreEvent(long p1, String p2, long p3, byte p4) {
    }

    static final boolean isAllowed(TransactionLog.Record record) {
        return true;
    }

    static final boolean isSameLine(TransactionLog.Record first,
                                                   TransactionLog.Record second) {
        return false;
    }

    /**
     * Posts itself to the main thread when called off it, so the records are always changed on the
     * main thread.
     */
    static final void hideItemsAndRefresh() {
        if (AppState2.isOffMainThread()) {
            AppState2.runOnMain(new Runnable() {
                @Override
                public void run() {
                    hideItemsAndRefresh();
                }
            });
            return;
        }
        // Flags every kind 37, side 4 record in the main totals. The loop runs backwards, but no
        // element is removed.
        for (int i = AppState.dataHolder.mainTotals.records.size() - 1; i >= 0; i--) {
            TransactionLog.Record record = AppState.dataHolder.mainTotals.records.get(i);
            if (record.kind == 37 && record.side == 4
                    && !record.marked)
                record.marked = true;
        }
        AppState.screen.onPause();
        AppState2.endBusy();
    }

    static final void showItems() {
        if (AppState2.isOffMainThread()) {
            AppState2.runOnMain(new Runnable() {
                @Override
                public void run() {
                    showItems();
                }
            });
            return;
        }
        for (TransactionLog.Record record : AppState.dataHolder.mainTotals.records) {
            if (record.kind == 37 && record.side == 4
                    && record.marked)
                record.marked = false;
        }
        // The records are unflagged before the totals are sent, so they are included in what is
        // printed.
        FiscalManager.selectPrinterAndSend(
                AppState.dataHolder.mainTotals,
                AppState.dataHolder.primaryTotals,
                AppState.dataHolder.secondaryTotals);
    }

    /**
     * Flags the records immediately, then unflags them and resumes the screen on the main thread.
     */
    static final void refreshItems() {
        hideItems();
        showItemsAndRefresh();
    }

    private static final void showItemsAndRefresh() {
        if (AppState2.isOffMainThread()) {
            AppState2.runOnMain(new Runnable() {
                @Override
                public void run() {
                    showItemsAndRefresh();
                }
            });
            return;
        }
        for (TransactionLog.Record record : AppState.dataHolder.mainTotals.records) {
            if (record.kind == 37 && record.side == 4
                    && record.marked)
                record.marked = false;
        }
        AppState.screen.onResume();
        AppState2.endBusy();
    }

    static final void onIdle() {
    }

    static final void resetDoc() {
        AppState2.beginBusy();
        AppState.screen.onStart();
        // A tier 16 open record has its date key reset before the records are hidden.
        if (AppState.dataHolder.openRecord != null
                && AppState.dataHolder.openRecord.tier == 16)
            AppState.dataHolder.openRecord.dateKey = 0;
        hideItems();
    }

    static final void hideItems() {
        for (TransactionLog.Record entry : AppState.dataHolder.mainTotals.records) {
            if (entry.kind == 37 && entry.side == 4)
                entry.marked = true;
        }
    }

    static final boolean isBlocked(GoodsList.GoodsItem record) {
        return false;
    }

    static final String getLineText(TransactionLog.Record record) {
        return record.text;
    }

    static final String getLineValue(TransactionLog.Record record) {
        return record.text;
    }

    /**
     * The text is split on tabs. The first field is a number stored in spare, and the remaining
     * fields go to lines. A missing or unparsable first field leaves spare at 0 and lines
     * untouched. If the first field is the only one, lines becomes null.
     */
    static final void parseLine(TransactionLog.Record record) {
        record.spare = 0;
        if (record.text == null || record.text.length() == 0)
            return;

        String[] str = record.text.split("\t");
        if (str == null || str.length == 0)
            return;

        long remaining = FileUtils.parseLong(str[0]);
        if (FileUtils.parseFailed)
            return;
        record.spare = (int) remaining;
        record.extraLines = null;
        if (str.length == 1)
            return;
        record.extraLines = new String[str.length - 1];
        for (int i = 0; i < str.length - 1; i++)
            record.extraLines[i] = str[i + 1];
    }
}

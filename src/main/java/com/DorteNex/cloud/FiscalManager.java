/*
 * Coordinates two fiscal printer controllers, the primary and secondary channels, with one
 * background worker thread that shares a single-record slot with the rest of the app. Sale
 * submission prints on short-lived threads and posts each outcome to the main thread, where the
 * flow ends in finishSubmit or finishPrinting or opens a dialog whose callbacks retry, emulate,
 * move to the other printer or abandon. pauseWorker and resumeWorker bracket direct printer use,
 * so the worker parks while a sale or line batch is printed. The worker hands each queued record
 * to a chain of PrinterTask objects and to both channels, and flushes them when idle. printItem
 * and its helpers turn a record into numbered lines on a ReceiptSink; start2 must run before any
 * printing, and closeAll stops the worker before dropping the channels.
 */
package com.DorteNex.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class FiscalManager {
    /**
     * Created by start2 only when null and set back to null by closeAll, so the next start2 builds
     * a new controller.
     */
    static FiscalPrinterController primaryChannel;
    static FiscalPrinterController secondaryChannel;
    /**
     * Head of a list linked through next; stopWorker empties it, and start2 rebuilds it only when
     * it is null.
     */
    private static PrinterTask pendingTasks;
    /**
     * True while the worker is handling a record; pauseWorker blocks only in that state, and the
     * worker clears it before it waits.
     */
    private static boolean awake = true;
    /**
     * Set by pauseWorker and cleared by resumeWorker; while it is set, the worker parks in an
     * untimed wait and queuePending does not wake it.
     */
    private static boolean waitingForIdle;
    /**
     * Single-slot hand-off to the worker; a second queuePending before the worker takes the slot
     * overwrites the first record.
     */
    private static TransactionLog.Record pendingItem;
    /**
     * Second value paired with pendingItem and passed with it to every printEntry and
     * tryPrintCheck call.
     */
    private static long pendingBaseTime;
    /**
     * Id of the only worker allowed to run; any worker whose own id differs returns at its next
     * check, so stopWorker (setting 0) or a new start2 retires the old thread.
     */
    private static long workerThreadId;
    /**
     * Guards awake, waitingForIdle, pendingItem, pendingBaseTime and workerThreadId, and is the
     * monitor for every wait and notify here.
     */
    private static final Object lock = new Object();

    static final void disconnectPrimary() {
        try {
            // Any failure is swallowed, including the NullPointerException raised when no primary
            // controller exists.
            primaryChannel.finalizeDocument();
        } catch (Exception ignored) {}
    }

    static final void logEmulatedPayment(boolean emulated) {
        try {
            // Adds a message of type 3; the suffix is "1" when emulated is true and "2" when it is
            // false.
            AppState.dataHolder.addMessage((byte) 3, "Payment emulated " + (emulated ? "1" : "2"));
        } catch (Exception ignored) {}
    }

    static class DeferredRunnable implements Runnable {
        private Runnable action;

        DeferredRunnable(Runnable runnableAction) {
            this.action = runnableAction;
        }

        @Override
        public void run() {
            // When called off the main thread it reposts itself and returns, so endBusy and the
            // action always run on the main thread; a null action only ends the busy state.
            if (AppState2.isOffMainThread()) {
                AppState2.runOnMain(this);
                return;
            }
            AppState2.endBusy();
            Runnable runnableAction = this.action;
            if (runnableAction != null) {
                runnableAction.run();
            }
        }
    }

    static final void selectPrinterAndSend(final TransactionLog.Summary summary, final TransactionLog.Summary primarySummary, final TransactionLog.Summary secondarySummary) {
        // The worker is parked before any branch; the submit chains resume it through finishSubmit
        // or finishPrinting.
        pauseWorker();
        // With selection disabled, the whole summary goes to the primary printer without
        // emulation.
        if (!isSelectionEnabled()) {
            submitSale(summary, false);
        } else if (!AppState.pendingRestore) {
            submitWithFallback(primarySummary, secondarySummary);
        } else {
            MessageDialog.showCustomButtons(AppState.getString2(R.string.idq_select_printer),
                    AppState.getString2(R.string.ids_first),
                    AppState.getString2(R.string.ids_second),
                    AppState.getString2(R.string.ids_auto),
                    new MessageDialog.DialogCallback() {
                        @Override
                        void onCancel2() {
                            FiscalManager.finishPrinting();
                        }

                        @Override
                        void onConfirm() {
                            // Stores 1 under state key 4 and sends the whole summary to the
                            // primary printer.
                            AppState.dataHolder.writeState((byte) 4, 1);
                            FiscalManager.submitSale(summary, false);
                        }

                        @Override
                        void onAlternate() {
                            // Stores 2 under state key 4 and sends the whole summary to the
                            // secondary printer; the null first summary makes the chain end in
                            // finishSubmit once the secondary is done.
                            AppState.dataHolder.writeState((byte) 4, 2);
                            FiscalManager.submitWithFallback(null, summary);
                        }

                        @Override
                        void onRetry() {
                            // Stores 0 under state key 4 and uses the automatic split, as when no
                            // restore is pending.
                            AppState.dataHolder.writeState((byte) 4, 0);
                            FiscalManager.submitWithFallback(primarySummary, secondarySummary);
                        }
                    });
        }
    }

    static final void finishSubmit() {
        // Unlike finishPrinting, which hides the items, this only refreshes them before letting
        // the worker continue.
        DocOps.refreshItems();
        resumeWorker();
    }

    /**
     * Dialog callbacks shown when the secondary printer throws during a fallback submit.
     */
    static final class FallbackRetryAction extends MessageDialog.DialogCallback {
        private final FallbackSubmitter owner;

        FallbackRetryAction(FallbackSubmitter submitterVar) {
            this.owner = submitterVar;
        }

        @Override
        void onConfirm() {
            // Abandons the sale: the primary printer is not used.
            FiscalManager.finishPrinting();
        }

        @Override
        void onAlternate() {
            // Logs the secondary part as emulated ("2"), then prints the first summary on the
            // primary printer in emulated mode.
            FiscalManager.logEmulatedPayment(false);
            FiscalManager.submitSale(this.owner.firstSummary, true);
        }

        @Override
        void onRetry() {
            // Repeats the whole fallback, secondary printer first.
            FiscalManager.submitWithFallback(this.owner.firstSummary, this.owner.secondSummary);
        }
    }

    static final void sendLines(ArrayList<FiscalPrinterController.ReceiptLine> lines) throws Exception {
        // Nothing is sent and no error is raised when no primary controller exists.
        if (primaryChannel != null) {
            pauseWorker();
            try {
                primaryChannel.printLines(lines);
            } finally {
                // The worker resumes even when printing throws; the exception still reaches the
                // caller.
                resumeWorker();
            }
        }
    }

    /**
     * Prints one summary on the primary printer on its own thread and reports to the main thread.
     */
    static final class SaleSubmitter implements Runnable {
        private final boolean emulated;
        private final TransactionLog.Summary summary;

        SaleSubmitter(TransactionLog.Summary summaryData, boolean useEmulator) {
            this.summary = summaryData;
            this.emulated = useEmulator;
        }

        @Override
        public void run() {
            try {
                // Outcome 0 means the sale ends with finishPrinting, 1 adds an emulated-payment
                // log, and any other value just continues to finishSubmit.
                final int outcome = FiscalManager.primaryChannel.printReceipt(this.summary.records, this.emulated);
                // The open document is finalized only for nonzero outcomes; its failure is ignored
                // so the outcome still reaches the main thread.
                if (outcome != 0) {
                    try {
                        FiscalManager.primaryChannel.finalizeDocument();
                    } catch (Exception ignored) {
                    }
                }
                AppState2.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        int i = outcome;
                        if (i == 0) {
                            FiscalManager.finishPrinting();
                            return;
                        }
                        if (i == 1) {
                            FiscalManager.logEmulatedPayment(true);
                        }
                        FiscalManager.finishSubmit();
                    }
                });
            } catch (Exception ex) {
                String message = FileUtils.errorText(ex);
                // The dialog and its callbacks depend on whether this attempt was emulated; each
                // callback reuses this submitter's summary.
                if (this.emulated) {
                    MessageDialog.showHelpDialog(message, new SubmitRetryAction(this));
                } else {
                    MessageDialog.showLongInputs(message, new SubmitFailureAction(this));
                }
            }
        }
    }

    /**
     * Callbacks after an emulated attempt fails: accept the sale as emulated, or try the emulated
     * print again.
     */
    static final class SubmitRetryAction extends MessageDialog.DialogCallback {
        private final SaleSubmitter owner;

        SubmitRetryAction(SaleSubmitter submitterVar) {
            this.owner = submitterVar;
        }

        @Override
        void onConfirm() {
            FiscalManager.logEmulatedPayment(true);
            FiscalManager.finishSubmit();
        }

        @Override
        void onAlternate() {
            FiscalManager.submitSale(this.owner.summary, true);
        }
    }

    /**
     * Callbacks after a normal attempt fails: abandon, accept as emulated, or retry without
     * emulation.
     */
    static final class SubmitFailureAction extends MessageDialog.DialogCallback {
        private final SaleSubmitter owner;

        SubmitFailureAction(SaleSubmitter submitterVar) {
            this.owner = submitterVar;
        }

        @Override
        void onConfirm() {
            FiscalManager.finishPrinting();
        }

        @Override
        void onAlternate() {
            FiscalManager.logEmulatedPayment(true);
            FiscalManager.finishSubmit();
        }

        @Override
        void onRetry() {
            FiscalManager.submitSale(this.owner.summary, false);
        }
    }

    static final void submitSale(TransactionLog.Summary summary, boolean emulated) {
        // A null summary still finishes the submit, posted to the main thread so the refresh and
        // resume happen there.
        if (summary == null) {
            AppState2.runOnMain(new Runnable() {
                @Override
                public void run() {
                    FiscalManager.finishSubmit();
                }
            });
        } else if (summary.total > 0 || isSpecialPayment(summary, 0)) {
            new Thread(new SaleSubmitter(summary, emulated)).start();
        } else {
            finishSubmit();
        }
    }

    // true if the summary holds a cash payment record (kind 10) on the given side
    private static boolean isSpecialPayment(TransactionLog.Summary summary, int side) {
        boolean found = false;
        // Stops at the first match; an empty record list gives false.
        Iterator<TransactionLog.Record> it = summary.records.iterator();
        while (true) {
            if (it.hasNext()) {
                TransactionLog.Record record = it.next();
                if (record.kind == 10 && record.side == side) {
                    found = true;
                    break;
                }
            } else {
                break;
            }
        }
        return found;
    }

    static final void printReceiptCopy(final boolean byPrimaryPrinter) {
        // The busy state ends after printing whether or not it threw, since endBusy follows the
        // catch.
        AppState2.beginBusy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<FiscalPrinterController.ReceiptLine> lines = new ArrayList<>();
                    Iterator<TransactionLog.Record> it = AppState.dataHolder.mainTotals.records.iterator();
                    while (it.hasNext()) {
                        TransactionLog.Record record = it.next();
                        // Kind 1 gives a name line and a price x quantity line; kind 37 gives its
                        // text only on side 0 with storage ready; kind 32 gives its timestamp and
                        // slot + 1; other kinds are skipped.
                        if (record.kind == 1) {
                            lines.add(new FiscalPrinterController.ReceiptLine(record.item.name, " "));
                            lines.add(new FiscalPrinterController.ReceiptLine(FileUtils.formatAmount(record.unitPrice) + " x " + FileUtils.formatQuantity(record.quantity) + " =", FileUtils.formatAmount(FileUtils.lineTotal(record.quantity, record.unitPrice))));
                        } else if (record.kind == 37) {
                            if (record.side == 0 && AppState.storageReady && record.text != null && !record.text.isEmpty()) {
                                lines.add(new FiscalPrinterController.ReceiptLine(record.text));
                            }
                        } else if (record.kind == 32) {
                            lines.add(new FiscalPrinterController.ReceiptLine(FileUtils.formatDateTime(record.timestamp) + ", #" + (AppState.dataHolder.slot + 1), true, false, false));
                        }
                    }
                    // A closing line with the current time is always added after the copied
                    // records.
                    lines.add(new FiscalPrinterController.ReceiptLine(FileUtils.formatDateTime(System.currentTimeMillis()), true, false, false));
                    (byPrimaryPrinter ? FiscalManager.primaryChannel : FiscalManager.secondaryChannel).printLines(lines);
                } catch (Exception ex) {
                    MessageDialog.showError(ex);
                }
                AppState2.endBusy();
            }
        }).start();
    }

    static final void submitWithFallback(TransactionLog.Summary summaryA, TransactionLog.Summary summaryB) {
        // Goes straight to the primary printer when summaryB has no positive total, unless
        // summaryA is null or zero and summaryB has a kind-10 record on side 1. Example: B total 0
        // with A total 500 goes to submitSale(A); B total 0 with A null and a side-1 kind-10
        // record still uses the secondary thread.
        if (summaryB.total <= 0 && !((summaryA == null || summaryA.total == 0) && isSpecialPayment(summaryB, 1))) {
            submitSale(summaryA, false);
        } else {
            new Thread(new FallbackSubmitter(summaryB, summaryA)).start();
        }
    }

    /**
     * Prints secondSummary on the secondary printer, then hands firstSummary to the primary
     * printer in emulated mode.
     */
    static final class FallbackSubmitter implements Runnable {
        private final TransactionLog.Summary firstSummary;
        private final TransactionLog.Summary secondSummary;

        /**
         * The arguments come in reverse order, second summary first, matching the call in
         * submitWithFallback.
         */
        FallbackSubmitter(TransactionLog.Summary secondSummaryData, TransactionLog.Summary firstSummaryData) {
            this.secondSummary = secondSummaryData;
            this.firstSummary = firstSummaryData;
        }

        @Override
        public void run() {
            try {
                final int outcome = FiscalManager.secondaryChannel.printReceipt(this.secondSummary.records, false);
                try {
                    // Unlike SaleSubmitter, the document is finalized after every outcome; a
                    // failure here is ignored.
                    FiscalManager.secondaryChannel.finalizeDocument();
                } catch (Exception ignored) {
                }
                AppState2.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        int i = outcome;
                        // Outcome 0 stops the sale with finishPrinting and the first summary is
                        // never printed; 1 logs the payment as emulated ("2") before continuing.
                        if (i == 0) {
                            FiscalManager.finishPrinting();
                            return;
                        }
                        if (i == 1) {
                            FiscalManager.logEmulatedPayment(false);
                        }
                        // A null first summary reaches submitSale's null branch and ends in
                        // finishSubmit.
                        FiscalManager.submitSale(FallbackSubmitter.this.firstSummary, true);
                    }
                });
            } catch (Exception ex) {
                MessageDialog.showLongInputs(FileUtils.errorText(ex), new FallbackRetryAction(this));
            }
        }
    }

    static final void chooseCopyPrinter() {
        // The chosen printer is recorded through setPrinterMode rather than printed to directly.
        chooseOnePrinter(new Runnable() {
            @Override
            public void run() {
                FiscalManager.setPrinterMode(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                FiscalManager.setPrinterMode(false);
            }
        });
    }

    private static final void setPrinterMode(boolean byPrimaryPrinter) {
        // Clears the marker, then adds a kind-10 payment entry with zero amount whose fourth
        // argument is 0 for the primary printer and 1 for the secondary.
        AppState.dataHolder.setMarker(0L, 0);
        AppState.dataHolder.addPayment((byte) 10, 0L, 0, byPrimaryPrinter ? (byte) 0 : 1, null);
    }

    static final void chooseOnePrinter(final Runnable primaryAction, final Runnable secondaryAction) {
        // With selection disabled the primary action runs at once on the calling thread, and its
        // exceptions reach the caller.
        if (!isSelectionEnabled()) {
            primaryAction.run();
            return;
        }
        final String[] options = {AppState.getString2(R.string.printsel_printer1), AppState.getString2(R.string.printsel_printer2)};
        MessageDialog.showListDialog(AppState.getString2(R.string.printsel_prompt), options, new MessageDialog.DialogCallback() {
            @Override
            void onAlternate() {
                // The dialog stores the chosen row index as a Long: 0 runs the primary action, any
                // other index the secondary; exceptions are shown as errors.
                try {
                    (((Long) this.value).intValue() == 0 ? primaryAction : secondaryAction).run();
                } catch (Exception ex) {
                    MessageDialog.showError(ex);
                }
            }
        });
    }

    static final void finishPrinting() {
        // Unlike finishSubmit, this hides the items before refreshing, then lets the worker
        // continue.
        DocOps.hideItemsAndRefresh();
        resumeWorker();
    }

    /**
     * onFailure comes before onSuccess, as cashInOut takes them.
     */
    static final void scheduleWithCallbacks(long amount, boolean usePrimaryPrinter, Runnable onFailure, Runnable onSuccess) {
        (usePrimaryPrinter ? primaryChannel : secondaryChannel).cashInOut(amount, onFailure, onSuccess);
    }

    static final void disconnectAll() {
        // Only the chosen controller, or the primary one when selection is disabled, gets
        // selectAction.
        chooseOnePrinter(new Runnable() {
            @Override
            public void run() {
                FiscalManager.primaryChannel.selectAction();
            }
        }, new Runnable() {
            @Override
            public void run() {
                FiscalManager.secondaryChannel.selectAction();
            }
        });
    }

    static final void callOnBoth(final FiscalPrinterController.PrinterAction action, final Runnable onFailure, final Runnable onSuccess, final Object... args) {
        // Only one controller performs the action; args are passed through unchanged.
        chooseOnePrinter(new Runnable() {
            @Override
            public void run() {
                FiscalManager.primaryChannel.performAction(action, onFailure, onSuccess, args);
            }
        }, new Runnable() {
            @Override
            public void run() {
                FiscalManager.secondaryChannel.performAction(action, onFailure, onSuccess, args);
            }
        });
    }

    /**
     * With selection enabled, the second printer runs zReport first. Only if that succeeds does the
     * first printer run it, always with TRUE. A failure on the second printer calls onFailure
     * without touching the first.
     */
    static final void callPrimaryThenSecondary(final Runnable onFailure, final Runnable onSuccess, boolean includeDetail) {
        // With selection disabled only the primary printer runs the report, and includeDetail
        // reaches it as given.
        if (!isSelectionEnabled()) {
            primaryChannel.performAction(FiscalPrinterController.PrinterAction.zReport, onFailure, onSuccess, Boolean.valueOf(includeDetail));
        } else {
            secondaryChannel.performAction(FiscalPrinterController.PrinterAction.zReport, onFailure, new Runnable() {
                @Override
                public void run() {
                    FiscalManager.primaryChannel.performAction(FiscalPrinterController.PrinterAction.zReport, onFailure, onSuccess, Boolean.TRUE);
                }
            }, Boolean.valueOf(includeDetail));
        }
    }

    static final boolean isSelectionEnabled() {
        // Any nonzero printer type enables the choice between two printers.
        return AppState.tableSettings.printerType != 0;
    }

    static final boolean start2() {
        // Existing controllers are kept and reconnected; a connect failure is shown but does not
        // stop startup or the second printer.
        if (primaryChannel == null) {
            primaryChannel = new FiscalPrinterController(true);
        }
        try {
            primaryChannel.connect();
        } catch (Exception ex) {
            MessageDialog.showError(ex);
        }
        if (secondaryChannel == null) {
            secondaryChannel = new FiscalPrinterController(false);
        }
        try {
            secondaryChannel.connect();
        } catch (Exception ex2) {
            MessageDialog.showError(ex2);
        }
        if (pendingTasks == null) {
            pendingTasks = PrinterTask.build();
        }
        // Resets the shared state without holding the lock; a record left in the slot from before
        // is dropped.
        awake = true;
        waitingForIdle = false;
        pendingItem = null;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                FiscalManager.runWorker();
            }
        });
        // The id is stored before the thread starts, so the worker's first ownership check matches
        // its own id.
        workerThreadId = worker.getId();
        worker.start();
        // Always returns true, even when both connects failed.
        return true;
    }

    static final void stopWorker() {
        synchronized (lock) {
            // Thread ids are positive, so 0 matches no worker and the loop returns at its next
            // check; clearing awake stops new pauseWorker calls from blocking.
            workerThreadId = 0L;
            awake = false;
            lock.notifyAll();
        }
        // Each task is unlinked before stop is called, and stop failures are ignored, so the list
        // always ends empty and start2 will rebuild it.
        while (pendingTasks != null) {
            PrinterTask task = pendingTasks;
            pendingTasks = task.next;
            task.next = null;
            try {
                task.stop();
            } catch (Exception ignored) {
            }
        }
    }

    private static final void pauseWorker() {
        try {
            synchronized (lock) {
                // Blocks only while the worker is busy; the worker sees the flag, calls notifyAll
                // and then waits itself, which releases this wait. An interrupt is swallowed.
                waitingForIdle = true;
                if (awake) {
                    lock.wait();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static final void resumeWorker() {
        synchronized (lock) {
            waitingForIdle = false;
            // Wakes the worker's untimed wait; the worker then resets its idle deadline to 60
            // seconds.
            lock.notifyAll();
        }
    }

    static final void queueItem(TransactionLog.Record item) {
        // The second value is the main balance less the record's amount: balance 1500 and amount
        // 500 queue 1000.
        queuePending(item, AppState.dataHolder.mainTotals.balance - item.amount);
    }

    static final void queuePending(TransactionLog.Record item, long baseTime) {
        synchronized (lock) {
            pendingItem = item;
            pendingBaseTime = baseTime;
            // While paused the worker is not woken; it finds the record in the slot after
            // resumeWorker.
            if (!waitingForIdle) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Output target for formatted receipts; printLine gets an index that marks the line's role (1
     * and 2 in mode 2, 3 to 5 in mode 5) and may get null.
     */
    abstract static class ReceiptSink {
        abstract void printLine(int index, String line);

        abstract void endReceipt();

        abstract boolean printEntry(TransactionLog.Record entry, long balance);
    }

    static final boolean printItem(ReceiptSink sink, TransactionLog.Record entry, long balance, int mode, int width) {
        // Mode 2 uses two-line blocks, mode 5 adds an index-3 line first; any other mode prints
        // nothing and returns false.
        if (mode == 2) {
            return printReceiptLines(sink, entry, balance, width);
        }
        if (mode != 5) {
            return false;
        }
        return printPaymentLines(sink, entry, balance, width);
    }

    /**
     * Returns false only for record kinds it does not handle; handled kinds, missing goods and
     * swallowed exceptions all return true. Each kind prints one line at index 1 and then one at
     * index 2, which may be null.
     */
    private static final boolean printReceiptLines(ReceiptSink sink, TransactionLog.Record entry, long balance, int width) {
        String line;
        try {
            byte kind = entry.kind;
            switch (kind) {
                case 39:
                    // The check number is the unsigned low byte plus one: subKind 0 gives 1,
                    // subKind -1 gives 256.
                    sink.printLine(1, AppState.getString2(R.string.p_checnnum) + String.valueOf((entry.subKind & 0xff) + 1));
                    // A positive balance prints as the amount to pay, a negative one as odd_money
                    // with its sign removed, and zero gives a null line.
                    if (balance > 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    } else if (balance < 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_odd_money), FileUtils.formatAmount(-balance), width);
                    } else {
                        line = null;
                    }
                    break;
                case 1:
                case 2: {
                    // The goods item is looked up once and cached on the record; if it cannot be
                    // found nothing is printed and true is returned.
                    if (entry.item == null) {
                        entry.item = AppState.profileStore.findById(entry.itemId);
                    }
                    GoodsList.GoodsItem item = entry.item;
                    if (item == null) {
                        return true;
                    }
                    sink.printLine(1, item.name);
                    String qty;
                    // Quantity is in thousandths: 2500 prints as "2.500" and 3000 as "3".
                    if (entry.quantity % 1000L != 0L) {
                        qty = String.format(Locale.getDefault(), "%d.%03d", entry.quantity / 1000L, entry.quantity % 1000L);
                    } else {
                        qty = String.format(Locale.getDefault(), "%d", entry.quantity / 1000L);
                    }
                    // Rounds to the nearest unit: quantity 2500 at price 199 gives (497500 + 500)
                    // / 1000 = 498.
                    String total = FileUtils.formatAmount((entry.quantity * entry.unitPrice + 500L) / 1000L);
                    if (entry.kind == 1) {
                        line = FileUtils.formatPair("* " + qty, "= " + total, width);
                    } else {
                        // Kind 2 prints the same block with minus signs before quantity and total.
                        line = FileUtils.formatPair("* -" + qty, "= -" + total, width);
                    }
                    break;
                }
                case 3:
                    // The percentage is step / 100 with the fraction dropped: step 1050 prints as
                    // 10; the amount shown is paidAmount.
                    sink.printLine(1, FileUtils.formatPair(String.format(Locale.getDefault(), AppState.getString2(R.string.pd_discountperc), entry.step / 100), FileUtils.formatAmount(entry.paidAmount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 4:
                    // Fixed discount and markup show entry.amount, unlike the percentage kinds,
                    // which show paidAmount.
                    sink.printLine(1, FileUtils.formatPair(AppState.getString2(R.string.pd_discount), FileUtils.formatAmount(entry.amount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 5:
                    sink.printLine(1, FileUtils.formatPair(String.format(Locale.getDefault(), AppState.getString2(R.string.pd_markupperc), entry.step / 100), FileUtils.formatAmount(entry.paidAmount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 6:
                    sink.printLine(1, FileUtils.formatPair(AppState.getString2(R.string.pd_markup), FileUtils.formatAmount(entry.amount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 7:
                    sink.printLine(1, AppState.getString2(R.string.pd_topay));
                    // The amount to pay goes on the second line with an empty left side.
                    line = FileUtils.formatPair("", FileUtils.formatAmount(balance), width);
                    break;
                case 8:
                    sink.printLine(1, AppState.getString2(R.string.pd_reject));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 9:
                    // Prints the date and time lines itself and returns, so the final line step is
                    // skipped.
                    printTimeLine(sink, 2, width);
                    return true;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    String title;
                    switch (kind) {
                        case 10:
                            title = AppState.getString2(R.string.pd_cash);
                            break;
                        case 11:
                            title = AppState.getString2(R.string.pd_check);
                            break;
                        case 12:
                            title = AppState.getString2(R.string.pd_card);
                            break;
                        case 13:
                            title = AppState.getString2(R.string.pd_credit);
                            break;
                        default:
                            title = AppState.getString2(R.string.pd_payment);
                            break;
                    }
                    // Payment kinds 10 to 13 each have a label; 14 uses the general payment label.
                    // The amount shown is amount plus paidAmount.
                    sink.printLine(1, FileUtils.formatPair(title, FileUtils.formatAmount(entry.amount + entry.paidAmount), width));
                    if (balance > 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    } else if (balance < 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_odd_money), FileUtils.formatAmount(-balance), width);
                    } else {
                        line = null;
                    }
                    break;
                }
                default:
                    return false;
            }
        } catch (Exception ignored) {
            // A failure while building the block stops output, yet the record still counts as
            // handled.
            return true;
        }
        try {
            // A failure on the last line is ignored.
            sink.printLine(2, line);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Mirrors printReceiptLines on indexes 3 to 5: most kinds start with a null line at index 3,
     * print their detail at 4 and end at 5.
     */
    private static final boolean printPaymentLines(ReceiptSink sink, TransactionLog.Record entry, long balance, int width) {
        String line;
        try {
            byte kind = entry.kind;
            switch (kind) {
                case 39:
                    sink.printLine(3, null);
                    sink.printLine(4, AppState.getString2(R.string.p_checnnum) + String.valueOf((entry.subKind & 0xff) + 1));
                    if (balance > 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    } else if (balance < 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_odd_money), FileUtils.formatAmount(-balance), width);
                    } else {
                        line = null;
                    }
                    break;
                case 1:
                case 2: {
                    if (entry.item == null) {
                        entry.item = AppState.profileStore.findById(entry.itemId);
                    }
                    GoodsList.GoodsItem item = entry.item;
                    if (item == null) {
                        return true;
                    }
                    // Goods blocks put the name at index 3 instead of a null line and always end
                    // with the amount to pay, even when the balance is zero or negative.
                    sink.printLine(3, item.name);
                    String qty;
                    if (entry.quantity % 1000L != 0L) {
                        qty = String.format(Locale.getDefault(), "%d.%03d", entry.quantity / 1000L, entry.quantity % 1000L);
                    } else {
                        qty = String.format(Locale.getDefault(), "%d", entry.quantity / 1000L);
                    }
                    String total = FileUtils.formatAmount((entry.quantity * entry.unitPrice + 500L) / 1000L);
                    if (entry.kind == 1) {
                        sink.printLine(4, FileUtils.formatPair("* " + qty, "= " + total, width));
                    } else {
                        sink.printLine(4, FileUtils.formatPair("* -" + qty, "= -" + total, width));
                    }
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                }
                case 3:
                    sink.printLine(3, null);
                    sink.printLine(4, FileUtils.formatPair(String.format(Locale.getDefault(), AppState.getString2(R.string.pd_discountperc), entry.step / 100), FileUtils.formatAmount(entry.paidAmount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 4:
                    sink.printLine(3, null);
                    sink.printLine(4, FileUtils.formatPair(AppState.getString2(R.string.pd_discount), FileUtils.formatAmount(entry.amount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 5:
                    sink.printLine(3, null);
                    sink.printLine(4, FileUtils.formatPair(String.format(Locale.getDefault(), AppState.getString2(R.string.pd_markupperc), entry.step / 100), FileUtils.formatAmount(entry.paidAmount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 6:
                    sink.printLine(3, null);
                    sink.printLine(4, FileUtils.formatPair(AppState.getString2(R.string.pd_markup), FileUtils.formatAmount(entry.amount), width));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 7:
                    sink.printLine(3, null);
                    // Kind 7 has no detail, so both index 3 and index 4 get null.
                    sink.printLine(4, null);
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 8:
                    sink.printLine(3, null);
                    sink.printLine(4, AppState.getString2(R.string.pd_reject));
                    line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    break;
                case 9:
                    // Prints the null line, date and time itself and returns, so the final index-5
                    // line is skipped.
                    printTimeLine(sink, 5, width);
                    return true;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    String title;
                    switch (kind) {
                        case 10:
                            title = AppState.getString2(R.string.pd_cash);
                            break;
                        case 11:
                            title = AppState.getString2(R.string.pd_check);
                            break;
                        case 12:
                            title = AppState.getString2(R.string.pd_card);
                            break;
                        case 13:
                            title = AppState.getString2(R.string.pd_credit);
                            break;
                        default:
                            title = AppState.getString2(R.string.pd_payment);
                            break;
                    }
                    sink.printLine(3, null);
                    sink.printLine(4, FileUtils.formatPair(title, FileUtils.formatAmount(entry.amount + entry.paidAmount), width));
                    if (balance > 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_topay), FileUtils.formatAmount(balance), width);
                    } else if (balance < 0L) {
                        line = FileUtils.formatPair(AppState.getString2(R.string.pd_odd_money), FileUtils.formatAmount(-balance), width);
                    } else {
                        line = null;
                    }
                    break;
                }
                default:
                    return false;
            }
        } catch (Exception ignored) {
            return true;
        }
        try {
            sink.printLine(5, line);
        } catch (Exception ignored) {
        }
        return true;
    }

    // Background loop: hands queued records to the tasks and printers, and lets them refresh while idle.
    static final void runWorker() {
        long myThread = Thread.currentThread().getId();
        try {
            // The first idle maintenance comes 20 seconds after start; after work it is 60
            // seconds, then every 30 seconds while idle.
            long deadline = (System.nanoTime() / 1000000L) + 20000L;
            while (true) {
                TransactionLog.Record entry;
                long baseTime;
                boolean didWork;
                synchronized (lock) {
                    // Checked on every pass and after every wait, so a stopped or replaced worker
                    // returns without touching the slot.
                    if (workerThreadId != myThread) {
                        return;
                    }
                    entry = pendingItem;
                    pendingItem = null;
                    baseTime = pendingBaseTime;
                    didWork = false;
                    // Going idle clears awake before waiting, so pauseWorker calls made meanwhile
                    // return at once.
                    if (entry == null) {
                        awake = false;
                        // When a pause is requested, wake the paused caller, then wait without a
                        // timeout until resumeWorker or stopWorker.
                        if (waitingForIdle) {
                            lock.notifyAll();
                            lock.wait();
                            if (workerThreadId != myThread) {
                                return;
                            }
                            deadline = (System.nanoTime() / 1000000L) + 60000L;
                        }
                        long remaining = deadline - System.nanoTime() / 1000000L;
                        // Sleeps until the idle deadline unless a record is already waiting;
                        // queuePending ends the wait early.
                        if (remaining > 0L && pendingItem == null) {
                            lock.wait(remaining);
                            if (workerThreadId != myThread) {
                                return;
                            }
                            if (waitingForIdle) {
                                lock.notifyAll();
                                lock.wait();
                                if (workerThreadId != myThread) {
                                    return;
                                }
                                deadline = (System.nanoTime() / 1000000L) + 60000L;
                            }
                        }
                        // May still be null after a timeout, which leads to idle maintenance
                        // below.
                        entry = pendingItem;
                        pendingItem = null;
                        baseTime = pendingBaseTime;
                    }
                    awake = true;
                }
                if (entry == null) {
                    // Idle maintenance: every task ends its receipt and both channels flush; one
                    // failure does not stop the rest.
                    deadline = (System.nanoTime() / 1000000L) + 30000L;
                    for (PrinterTask task = pendingTasks; task != null; task = task.next) {
                        try {
                            task.endReceipt();
                        } catch (Exception ignored) {
                        }
                    }
                    // Read into a local so the null check and the call use the same controller
                    // even if closeAll clears the field meanwhile.
                    FiscalPrinterController primary = primaryChannel;
                    if (primary != null) {
                        try {
                            primary.flushPending();
                        } catch (Exception ignored) {
                        }
                    }
                    FiscalPrinterController secondary = secondaryChannel;
                    if (secondary != null) {
                        try {
                            secondary.flushPending();
                        } catch (Exception ignored) {
                        }
                    }
                    continue;
                }
                for (PrinterTask task = pendingTasks; task != null; task = task.next) {
                    try {
                        // The non-short-circuit OR passes the record to every task even after one
                        // has reported work.
                        didWork = task.printEntry(entry, baseTime) | didWork;
                    } catch (Exception ignored) {
                    }
                }
                FiscalPrinterController primary = primaryChannel;
                if (primary != null) {
                    try {
                        didWork |= primary.tryPrintCheck(entry, baseTime);
                    } catch (Exception ignored) {
                    }
                }
                FiscalPrinterController secondary = secondaryChannel;
                if (secondary != null) {
                    try {
                        didWork |= secondary.tryPrintCheck(entry, baseTime);
                    } catch (Exception ignored) {
                    }
                }
                // Only handled records push the idle deadline back to 60 seconds.
                if (didWork) {
                    deadline = (System.nanoTime() / 1000000L) + 60000L;
                }
            }
        } catch (Exception ignored) {
        }
    }

    static final void printTimeLine(ReceiptSink sink, int mode, int width) {
        try {
            long now = System.currentTimeMillis();
            // Mode 2 puts the date at index 1 and the time at 2; mode 5 adds a null line at 3,
            // then the date at 4 and the time at 5; other modes print nothing.
            if (mode == 2) {
                sink.printLine(1, FileUtils.fitToWidth(FileUtils.formatDate(now), width));
                sink.printLine(2, FileUtils.fitToWidth(new SimpleDateFormat(" HH:mm", Locale.getDefault()).format(now), width));
            } else if (mode == 5) {
                sink.printLine(3, null);
                sink.printLine(4, FileUtils.fitToWidth(FileUtils.formatDate(now), width));
                sink.printLine(5, FileUtils.fitToWidth(new SimpleDateFormat(" HH:mm", Locale.getDefault()).format(now), width));
            }
        } catch (Exception ignored) {
        }
    }

    static final void closeAll() {
        // The worker is stopped first so it no longer uses the controllers once they are
        // disconnected.
        stopWorker();
        try {
            if (primaryChannel != null) {
                primaryChannel.disconnect();
            }
        } catch (Exception ex) {
            AppState.logError(ex);
        }
        // Set to null even when disconnect failed, so the next start2 creates a new controller.
        primaryChannel = null;
        try {
            if (secondaryChannel != null) {
                secondaryChannel.disconnect();
            }
        } catch (Exception ex2) {
            AppState.logError(ex2);
        }
        secondaryChannel = null;
    }
}

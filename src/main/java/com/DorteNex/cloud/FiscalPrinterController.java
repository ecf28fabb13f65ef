package com.DorteNex.cloud;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One configured printer (FiscalManager.primaryChannel or secondaryChannel). It holds the printer's
 * config, the line-printer driver named by config.printerType with the link it writes to, and the
 * fiscal driver that lays out receipts and reports and prints them through printLines.
 */
final class FiscalPrinterController {
    final AppState.Config config;
    private final PrinterSession session = new EetPrinterDriver();
    private ReceiptPrinter printer = null;
    private Connectors link = null;

    FiscalPrinterController(boolean primary) {
        config = primary ? AppState.settings : AppState.tableSettings;
    }

    /**
     * Drops any earlier driver, then builds the configured one. Type 1 is the connector's built-in
     * printer, whose driver code is config.builtinType. No driver is built for type 0 or a code no
     * item in AppState.headItems has; printing then prints nothing. A driver with a reply link
     * (connection) gets its own link, opened when the link reports ready.
     */
    final synchronized void connect() throws Exception {
        disconnect();
        session.attach(this);
        int type = config.printerType == 1 ? config.builtinType : config.printerType;
        AppState.ListItem item;
        for (item = AppState.headItems; item != null && (type == 0 || item.id != type); item = item.next) {
        }
        if (item == null) {
            return;
        }
        Connectors l = new PrinterLink();
        l.settings = linkSettings();
        printer = (ReceiptPrinter) item.handle(l, config);
        if (printer.connection != null) {
            // Replies arriving on the link go to the driver's own queue, where it reads them.
            l.session = printer.connection;
            link = l;
            l.connect3();
        }
    }

    /**
     * Port 1..4 is a connector serial port. Port 5 is a named device: "/USB/vvvv pppp ..." a USB
     * device by hex vendor and product id, any other "/..." a local tty path, anything else a
     * bonded Bluetooth device. The built-in printer takes connector slot 2, or 3 for the second
     * printer.
     */
    private final Connectors.LinkSettings linkSettings() {
        if (config.printerType == 1) {
            return new Connectors.LinkSettings((byte) 0, (byte) (config == AppState.settings ? 0 : 1));
        }
        if (config.port != 5) {
            return new Connectors.LinkSettings((byte) 0, (byte) 2, config.port);
        }
        String name = config.portName;
        if (name.startsWith("/USB/")) {
            return new Connectors.LinkSettings((short) Integer.parseInt(name.substring(5, 9), 16), (short) Integer.parseInt(name.substring(10, 14), 16), null);
        }
        Connectors.LinkSettings settings = new Connectors.LinkSettings((byte) (name.startsWith("/") ? 4 : 2), (byte) 2);
        settings.nameFilter = name;
        return settings;
    }

    private final class PrinterLink extends Connectors {
        @Override
        void signalReady() {
            super.signalReady();
            try {
                ReceiptPrinter p = printer;
                if (p != null && p.connection != null) {
                    p.connection.open2();
                }
            } catch (Exception e) {
                MessageDialog.showError(e);
            }
        }
    }

    final synchronized void disconnect() {
        session.detach();
        Connectors l = link;
        link = null;
        printer = null;
        if (l != null) {
            l.close2();
        }
    }

    /**
     * Prints the logo, the lines, then ends the document (feed and cut). Nothing is printed when no
     * printer is configured.
     */
    final synchronized void printLines(ArrayList<ReceiptLine> lines) throws Exception {
        ReceiptPrinter p = printer;
        if (p == null) {
            return;
        }
        p.printHeader();
        for (ReceiptLine line : lines) {
            p.queueLine(line.format(p.lineWidth), line.centered, line.bold, line.tall);
        }
        p.flushLines();
    }

    final int getMaxLineWidth() {
        ReceiptPrinter p = printer;
        return p == null ? 0 : p.lineWidth;
    }

    /**
     * 0 = abort, 1 = the payment was emulated, 2 = printed.
     */
    final int printReceipt(ArrayList<TransactionLog.Record> records, boolean emulated) throws Exception {
        return session.printReceipt(records, emulated);
    }

    // Closes the document; the drivers open the cash drawer here.
    final void finalizeDocument() throws Exception {
        ReceiptPrinter p = printer;
        if (p != null) {
            p.finalizeDocument();
        }
    }

    /**
     * Prints a cash deposit (amount > 0) or withdrawal off the main thread. onSuccess runs after
     * it is printed; after an error the message is shown and onFailure runs when it is closed.
     */
    final void cashInOut(final long amount, final Runnable onFailure, final Runnable onSuccess) {
        AppState2.beginBusy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    session.cashMovement(amount);
                    new FiscalManager.DeferredRunnable(onSuccess).run();
                } catch (Exception ex) {
                    failed(ex, onFailure);
                }
            }
        }).start();
    }

    /**
     * Runs the action off the main thread; the driver calls onSuccess when it is done. After an
     * error the message is shown and onFailure runs when it is closed.
     */
    final void performAction(final PrinterAction action, final Runnable onFailure, final Runnable onSuccess, final Object... args) {
        AppState2.beginBusy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    session.performAction(action, new FiscalManager.DeferredRunnable(onFailure), new FiscalManager.DeferredRunnable(onSuccess), args);
                } catch (Exception ex) {
                    failed(ex, onFailure);
                }
            }
        }).start();
    }

    private static void failed(Exception ex, final Runnable onFailure) {
        AppState2.endBusy();
        MessageDialog.showErrorWithCallback(ex, new MessageDialog.DialogCallback() {
            @Override
            void onConfirm() {
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
    }

    /**
     * The menu lists the actions the driver supports. The period reports ask for the first and
     * last day, the goods report for the first and last item id.
     */
    final void selectAction() {
        try {
            final ArrayList<PrinterAction> actions = new ArrayList<>();
            for (PrinterAction action : PrinterAction.values()) {
                if (session.supportsAction(action)) {
                    actions.add(action);
                }
            }
            if (actions.isEmpty()) {
                throw new Exception(AppState.getString2(R.string.e_noactions));
            }
            String[] labels = new String[actions.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = AppState.getString2(actions.get(i).labelResId);
            }
            MessageDialog.showListDialog(AppState.getString2(R.string.ids_selectaction), labels, new MessageDialog.DialogCallback() {
                @Override
                void onAlternate() {
                    final PrinterAction action = actions.get(((Long) this.value).intValue());
                    MessageDialog.DialogCallback range = new MessageDialog.DialogCallback() {
                        @Override
                        void onAlternate() {
                            performAction(action, null, null, this.value, this.secondValue);
                        }
                    };
                    if (action == PrinterAction.periodReport || action == PrinterAction.periodReportShort) {
                        MessageDialog.showTwoDates(AppState.getString2(action.labelResId), range);
                    } else if (action == PrinterAction.aReport) {
                        MessageDialog.showTwoLongInputs(AppState.getString2(action.labelResId), range);
                    } else {
                        performAction(action, null, null);
                    }
                }
            });
        } catch (Exception ex) {
            MessageDialog.showError(ex);
        }
    }

    // Idle refresh of the fiscal driver
    final void flushPending() throws Exception {
        session.refresh();
    }

    // Prints one sale record as it is entered, for drivers that do that (isEnabled)
    final boolean tryPrintCheck(TransactionLog.Record entry, long balance) throws Exception {
        ReceiptPrinter p = printer;
        return p != null && p.printEntry(entry, balance);
    }

    /**
     * One receipt line: a text, or a left and a right text padded apart to the line width (half
     * of it when double width). A text of a single '-' or '_' fills the whole line.
     */
    static final class ReceiptLine {
        final String text;
        final String right;
        final boolean centered;
        final boolean bold;
        final boolean tall;

        ReceiptLine(String text) {
            this(text, false, false, false);
        }

        ReceiptLine(String left, String right) {
            this(left, right, false, false);
        }

        ReceiptLine(String text, boolean centered, boolean doubleWidth, boolean doubleHeight) {
            this.text = text;
            this.right = null;
            this.centered = centered;
            this.bold = doubleWidth;
            this.tall = doubleHeight;
        }

        ReceiptLine(String left, String right, boolean doubleWidth, boolean doubleHeight) {
            this.text = left;
            this.right = right;
            this.centered = false;
            this.bold = doubleWidth;
            this.tall = doubleHeight;
        }

        final String format(int width) {
            if (bold) {
                width /= 2;
            }
            if (right != null) {
                return FileUtils.formatPair(text, right, width);
            }
            if ("-".equals(text) || "_".equals(text)) {
                return FileUtils.repeatChar(width, text.charAt(0));
            }
            return text;
        }
    }

    static enum PrinterAction {
        xReport(R.string.ids_xreport), zReport(R.string.ids_zreport), getSafeSum(R.string.ids_insafe),
        printLast(R.string.ids_printlast), aReport(R.string.i_saledart),
        periodReport(R.string.ids_periodreport), periodReportShort(R.string.ids_periodreports);

        final int labelResId;

        PrinterAction(int labelResourceId) {
            this.labelResId = labelResourceId;
        }
    }

    /**
     * Fiscal driver: lays out receipts, cash movements and reports, and prints them through the
     * controller it is attached to.
     */
    abstract static class PrinterSession {
        abstract void attach(FiscalPrinterController printer);

        abstract void detach();

        abstract void cashMovement(long amount) throws Exception;

        abstract void performAction(PrinterAction action, Runnable onFailure, Runnable onSuccess, Object... args) throws Exception;

        abstract int printReceipt(ArrayList<TransactionLog.Record> records, boolean emulated) throws Exception;

        abstract boolean supportsAction(PrinterAction action);

        abstract String readLicenseText(boolean safe) throws IOException;

        abstract void refresh() throws IOException;
    }

    /**
     * Line-printer driver (LogoPrinter, PdfPrinter), made by its AppState.headItems entry. connection
     * is the link the driver reads printer replies from, if it has one.
     */
    abstract static class ReceiptPrinter extends FiscalManager.ReceiptSink {
        Connectors connection;
        AppState.Config config;
        int lineWidth;

        /**
         * Line-by-line drivers print the text here through printLine; drivers that lay the text
         * out themselves do so before calling this and leave printLine empty.
         */
        void queueLine(String text, boolean centered, boolean bold, boolean doubleHeight) throws Exception {
            printLine(0, text);
        }

        final void addTextLine(String text) throws Exception {
            queueLine(text, false, false, false);
        }

        // Prints text as a code (QR or printer barcode)
        abstract void addItemLine(String text) throws Exception;

        // Prints the logo, if there is one
        abstract void printHeader();

        abstract void finalizeDocument();

        // Ends the document
        abstract void flushLines() throws Exception;

        // True when the driver prints each sale record as it is entered
        abstract boolean isEnabled();

        @Override
        boolean printEntry(TransactionLog.Record entry, long balance) {
            return isEnabled() && FiscalManager.printItem(this, entry, balance, 2, lineWidth);
        }

        // Nothing is left to finish between records
        @Override
        void endReceipt() {
        }
    }
}

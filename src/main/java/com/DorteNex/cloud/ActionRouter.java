/*
 * Routes card payments, reversals and terminal actions to at most two payment terminals held in
 * static primary and secondary slots, chosen by source 12 with payment type 0 or 1. initSessions
 * builds each slot from AppState.statusA or statusB and connects it, and closeSessions closes and
 * clears both. startPayment and rejectPayment hand terminal work to background threads that queue
 * journal records with FiscalManager, print the terminal's receipt pages and return to the main
 * thread through AppState2.runOnMain, keeping the busy indicator raised in between. Terminal
 * subclasses supply the device protocol; the shared base parses the tab-separated response,
 * formats it back and builds receipt rows.
 */
package com.DorteNex.cloud;

import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Manages the two configured payment terminals: their sessions, payments, refunds and terminal actions
 */
public class ActionRouter {

    /**
     * Fills in the link settings from the terminal's config on first use, then connects through
     * connect3; settings already present are reused, and a terminal without state is skipped. Port
     * -2 and an ordinary port number give fixed settings, the number being passed along; port -1
     * takes its address from portName. A portName shaped like "/USB/1A2B?3C4D", any character at
     * index 9, gives vendor id 0x1A2B and product id 0x3C4D; ids above 7FFF wrap to negative
     * shorts, and a shorter name throws. Other names starting with "/" and names without it get
     * different fixed settings plus the name as a filter.
     */
    static final void initSession(final Terminal terminal) throws Exception {
        if (terminal.state == null) {
            return;
        }
        try {
            if (terminal.state.settings == null) {
                if (terminal.config.port==-2) {
                    terminal.state.settings=new Connectors.LinkSettings((byte)0x01, (byte)0x04);
                } else if (terminal.config.port==-1) {
                    if (terminal.config.portName.startsWith("/")) {
                        if (terminal.config.portName.startsWith("/USB/")) {
                            //"/USB/" addresses carry the hex vendor and product ids
                            short vendorId = (short) Integer.parseInt(terminal.config.portName.substring(5, 9), 16);
                            short productId = (short) Integer.parseInt(terminal.config.portName.substring(10, 14), 16);
                            terminal.state.settings = new Connectors.LinkSettings(vendorId, productId, null);
                        } else {
                            terminal.state.settings=new Connectors.LinkSettings((byte)0x04, (byte)0x02);
                            terminal.state.settings.nameFilter = terminal.config.portName;
                        }
                    } else {
                        terminal.state.settings=new Connectors.LinkSettings((byte)0x02, (byte)0x02);
                        terminal.state.settings.nameFilter = terminal.config.portName;
                    }
                } else {
                    terminal.state.settings=new Connectors.LinkSettings((byte)0x00, (byte)0x02, terminal.config.port);
                }
            }
            terminal.state.connect3();
        } catch (Exception ex) {
            // On any failure, settings parsing included, the link is closed with close2 before the
            // same exception is rethrown to the caller.
            terminal.state.close2();
            throw ex;
        }
    }

    /**
     * Base for one payment terminal: config is the slot's status settings and state the connection
     * that initSession fills and connects. Subclasses implement sending amounts, reversals and
     * actions; they can log through the timestamped helpers, collect receipt pages with addPage
     * for flushPages to print, and set awaitingSignature for PaymentTask to act on.
     */
    static abstract class Terminal {
        AppState.StatusInfo config;
        Connectors state;

        /**
         * Null disables all logging; every write happens under a lock on this file, so lines from
         * the payment thread and other threads do not interleave.
         */
        RandomAccessFile logFile=null;

        /**
         * Sends the amount to the terminal and returns its tab-separated response
         * @param amount amount to pay, negative for a return
         * @return the terminal's response
         */
        abstract String sendAmount(long amount) throws Exception;

        /**
         * Pages collect until flushPages prints and clears them, or until clearPages drops them at
         * the start of a payment or reversal.
         */
        void addPage(ArrayList<FiscalPrinterController.ReceiptLine> page) {
            receiptPages.add(page);
        }
        /**
         * Receipt pages waiting to be printed
         */
        final ArrayList<ArrayList<FiscalPrinterController.ReceiptLine>> receiptPages = new ArrayList<>();

        /**
         * Decides which TerminalAction values appear in this terminal's action menu.
         */
        abstract boolean supportsAction(TerminalAction action);

        /**
         * Called by initSessions for each slot; a thrown exception makes initSessions drop that
         * slot.
         */
        void prepareState() throws Exception {
            ActionRouter.initSession(this);
        }

        void clearPages(){
            receiptPages.clear();
        }

        /**
         * Runs a menu action; runAction calls it on a background thread with both callbacks
         * wrapped in FiscalManager.DeferredRunnable, and an exception here ends the busy state and
         * shows an error.
         */
        abstract void execute(TerminalAction action, Runnable success, Runnable fail, Object... params) throws Exception;

        final void log(String message) {
            try {
                if (logFile==null) {
                    return;
                }
                // The prefix is the current time as HH:MM:SS.mmm plus a space, for example
                // "14:05:09.042 ", 13 characters; a failed write is silently dropped.
                message = String.format("%tH:%<tM:%<tS.%<tL ", System.currentTimeMillis()) + message + "\r\n";
                synchronized (logFile){
                    logFile.write(message.getBytes(AppState.charset));
                }
            } catch (Exception ex) {
                //ignore
            }
        }

        final void logIndented(String message) {
            try {
                if (logFile==null) {
                    return;
                }
                // Thirteen spaces match the width of the timestamp prefix in log, so continuation
                // lines line up under the message text; an empty message writes just a line break.
                if (message.length() >0) {
                    message = "             " + message;
                }
                message += "\r\n";
                synchronized (logFile){
                    logFile.write(message.getBytes(AppState.charset));
                }
            } catch (Exception ex) {
                //ignore
            }
        }


        /**
         * Writes len bytes of data as upper-case hex after prefix, each byte preceded by a space;
         * with no data, or len of zero or less, only prefix is logged. len must not exceed
         * data.length, and a null prefix leaves the line starting with a space.
         */
        final void logHex(String prefix, byte[] data, int len) {
            if (logFile==null) {
                return;
            }
            if (data==null || len<=0) {
                log(prefix);
            } else {
                byte[] text = new byte[len*3];
                int tLen=0;
                for (int i = 0; i < len; i++) {
                    // Masking after the shift drops the sign extension of negative bytes: -1
                    // (0xFF) shifts to -1, and & 0x0F gives 15, written as 'F', so the byte prints
                    // as " FF".
                    int b = (data[i]>>4) & 0x0F;
                    text[tLen++] = ' ';
                    text[tLen++] = (byte) ((b<10)?('0'+b):('A'+b-10));
                    b = data[i] & 0x0F;
                    text[tLen++] = (byte) ((b<10)?('0'+b):('A'+b-10));
                }
                String line=new String(text, 0, tLen);
                if (prefix != null) {
                    line = prefix + line;
                }
                log(line);
            }
        }

        /**
         * Logs the message and throws it as a plain Exception, so the caller's error handling sees
         * the same text as the log.
         */
        final void fail(String error) throws Exception {
            log("Exception: " + error);
            throw new Exception(error);
        }

        /**
         * Prints each collected page through FiscalManager.sendLines in order. Without priority,
         * each page is followed by a wait of up to 3 seconds on its own monitor, ending early if
         * something notifies that page; reversals pass true and skip the waits. Any exception is
         * logged and the pages then stay in the list, since clearing happens only after all were
         * sent.
         */
        void flushPages(boolean priority) {
            try {
                for (ArrayList<FiscalPrinterController.ReceiptLine> receiptPage : receiptPages) {
                    FiscalManager.sendLines(receiptPage);
                    if (!priority){
                        synchronized (receiptPage) {
                            receiptPage.wait(3000);//wait up to 3 seconds
                        }
                    }
                }
                clearPages();
            } catch (Exception ex) {
                AppState.logError(ex);
            }
        }

        /**
         * Reverses a payment at the terminal
         * @param amount amount of the payment
         * @param aditional the terminal's response to the payment
         * @throws Exception chyba
         */
        abstract void applyPayment(long amount, String aditional) throws Exception;

        /**
         * Closes and clears the connection through the static closeSession; closeSessions calls
         * this for each slot.
         */
        void closeSession(){
            ActionRouter.closeSession(this);
        }

        /**
         * PaymentTask clears this before sendAmount and reads it afterwards: when set, the
         * operator is asked to verify the signature, and the payment is reversed if it is still
         * set once the dialog answers; VerifyCallback.onAlternate clears it.
         */
        boolean awaitingSignature;

        /**
         * Fields of a terminal response, one per tab-separated position: 0 transactionId, 1
         * amount, 2 receiptHeader, 3 receiptFooter, 4 cardHolder, 5 pan, 6 authCode, 7 cardType, 8
         * issuerName, 9 signFlag, 10 refRrn, 11 aid, 12 extraInfo. parseTransaction leaves
         * signedLines and unsignedLines null.
         */
        static final class TransactionRecord {
            String transactionId;
            String amount = null;
            String receiptHeader = null;
            String receiptFooter = null;
            String cardHolder = null;
            String pan = null;
            String authCode = null;
            String cardType = null;
            String issuerName = null;
            String signFlag = null;
            String refRrn = null;
            String aid = null;
            String extraInfo = null;
            String signedLines = null;
            String unsignedLines = null;
        }

        /**
         * Turns a parsed response into receipt rows. If the ready-made text for the chosen
         * variant, signed or unsigned, is non-empty, it is used as is through buildMultiLineRows,
         * which may return null. Otherwise labelled rows follow in a fixed order: issuer and card
         * type, holder and PAN, RRN, RefRRN, authorization code, AID, signature note, then receipt
         * header and footer; each pair shares one row when both parts exist.
         */
        ArrayList<FiscalPrinterController.ReceiptLine> buildReceiptRows(TransactionRecord response, boolean signReceipt){
            ArrayList<FiscalPrinterController.ReceiptLine> page = new ArrayList<>();
            String lines=signReceipt?response.signedLines:response.unsignedLines;
            if(lines!=null && lines.length()>0){
                return buildMultiLineRows(response, signReceipt);
            }
            FiscalPrinterController.ReceiptLine row;

            if(response.issuerName!=null && response.cardType!=null) {
                row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_term), response.issuerName + " " + response.cardType);
                page.add(row);
            } else {
                if(response.issuerName!=null){
                    row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_term), response.issuerName);
                    page.add(row);
                }
                if(response.cardType!=null){
                    row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_term), response.cardType);
                    page.add(row);
                }
            }

            lines=response.cardHolder;
            String pan=response.pan;
            if(lines!=null && pan!=null) {
                row=new FiscalPrinterController.ReceiptLine(lines, pan);
                page.add(row);
            } else {
                if(lines!=null){
                    row=new FiscalPrinterController.ReceiptLine(lines);
                    page.add(row);
                }
                if(pan!=null){
                    row=new FiscalPrinterController.ReceiptLine("PAN", pan);
                    page.add(row);
                }
            }

            // The RRN row is added unconditionally, even when transactionId is null.
            row=new FiscalPrinterController.ReceiptLine("RRN", response.transactionId, false, false);
            page.add(row);

            lines = response.refRrn;
            // A RefRRN of a single space counts as absent.
            if (lines!=null && !lines.equals(" ")) {
                row = new FiscalPrinterController.ReceiptLine("RefRRN", response.refRrn);
                page.add(row);
            }
            if(response.authCode!=null) {
                row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_authorization), response.authCode);
                page.add(row);
            }
            if(response.aid!=null) {
                row=new FiscalPrinterController.ReceiptLine("AID", response.aid);
                page.add(row);
            }

            lines=response.signFlag;//signature
            // Flag "1" adds the needs-signature note followed by a blank line and a "_" line; "0"
            // adds the no-signature note; any other value or null adds nothing.
            if (lines!=null && lines.equals("1")) {
                row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_needsign), true, true, false);
                page.add(row);
                row=new FiscalPrinterController.ReceiptLine(" ");
                page.add(row);
                row=new FiscalPrinterController.ReceiptLine("_");
                page.add(row);
            } else if (lines!=null && lines.equals("0")) {
                row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_nosign), true, false, false);
                page.add(row);
            }


            lines=response.receiptHeader;
            String footer=response.receiptFooter;
            if(lines!=null && footer!=null) {
                row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_receipt), response.receiptHeader + " " + response.receiptFooter);
                page.add(row);
            } else {
                if(lines!=null) {
                    row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_receipt), response.receiptHeader);
                    page.add(row);
                }
                if(footer!=null) {
                    row=new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_receipt), response.receiptFooter);
                    page.add(row);
                }
            }

            return page;
        }

        /**
         * Splits on single CR or LF characters, so CRLF leaves empty pieces that are dropped after
         * trimming: "A\r\nB" splits into "A", "", "B" and yields two rows. Returns null instead of
         * an empty list when no non-blank line remains; the chosen text must be non-null, as
         * buildReceiptRows ensures before calling.
         */
        ArrayList<FiscalPrinterController.ReceiptLine> buildMultiLineRows(TransactionRecord response, boolean signReceipt){
            ArrayList<FiscalPrinterController.ReceiptLine> page = new ArrayList<>();
            FiscalPrinterController.ReceiptLine row;
            String lines=signReceipt?response.signedLines:response.unsignedLines;
            String[] splitLines =lines.split("[\r\n]");
            if(splitLines==null || splitLines.length==0) {
                return null;
            }
            for (String line: splitLines) {
                line=line.trim();
                if(line.length()>0){
                    row=new FiscalPrinterController.ReceiptLine(line, true, false, false);
                    page.add(row);
                }
            }
            if(page.size()==0){
                return null;
            }
            return page;
        }

        /**
         * Empty positions stay null. String.split drops trailing empty strings, so a response
         * ending in tabs just gives a shorter array, which the length checks cover: "123\t500\t\t"
         * sets transactionId "123" and amount "500" and nothing else.
         */
        TransactionRecord parseTransaction(String response) {
            TransactionRecord result = new TransactionRecord();
            String[] data = response.split("\t");
            if (data.length > 0 && data[0].length() > 0) {
                result.transactionId = data[0];
            }
            if (data.length > 1 && data[1].length() > 0) {
                result.amount = data[1];
            }
            if (data.length > 2 && data[2].length() > 0) {
                result.receiptHeader = data[2];
            }
            if (data.length > 3 && data[3].length() > 0) {
                result.receiptFooter = data[3];
            }
            if (data.length > 4 && data[4].length() > 0) {
                result.cardHolder = data[4];
            }
            if (data.length > 5 && data[5].length() > 0) {
                result.pan = data[5];
            }
            if (data.length > 6 && data[6].length() > 0) {
                result.authCode = data[6];
            }
            if (data.length > 7 && data[7].length() > 0) {
                result.cardType = data[7];
            }
            if (data.length > 8 && data[8].length() > 0) {
                result.issuerName = data[8];
            }
            if (data.length > 9 && data[9].length() > 0) {
                result.signFlag = data[9];
            }
            if (data.length > 10 && data[10].length() > 0) {
                result.refRrn = data[10];
            }
            if (data.length > 11 && data[11].length() > 0) {
                result.aid = data[11];
            }
            if (data.length > 12 && data[12].length() > 0) {
                result.extraInfo = data[12];
            }
            if (data.length > 13 && data[13].length() > 0) {
                data[13] = data[13];
            }
            return result;
        }

        /**
         * Inverse of parseTransaction: always writes 13 positions separated by 12 tabs, leaving a
         * position blank where FileUtils.isEmpty holds for its field, so parsing the result gives
         * back the same non-blank fields. signedLines and unsignedLines are not written.
         */
        String formatTransaction(TransactionRecord res) {
            // An empty transactionId is replaced in the passed record itself, not only in the
            // output string.
            if (FileUtils.isEmpty(res.transactionId)) {
                res.transactionId="0";//an empty id is written as 0
            }
            String result = res.transactionId + "\t";
            if (!FileUtils.isEmpty(res.amount)) {
                result += res.amount;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.receiptHeader)) {
                result += res.receiptHeader;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.receiptFooter)) {
                result += res.receiptFooter;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.cardHolder)) {
                result += res.cardHolder;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.pan)) {
                result += res.pan;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.authCode)) {
                result += res.authCode;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.cardType)) {
                result += res.cardType;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.issuerName)) {
                result += res.issuerName;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.signFlag)) {
                result += res.signFlag;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.refRrn)) {
                result += res.refRrn;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.aid)) {
                result += res.aid;
            }
            result += "\t";
            if (!FileUtils.isEmpty(res.extraInfo)) {
                result += res.extraInfo;
            }
            return result;
        }

        /**
         * Returns the text before the first tab, the transaction id position; a response without
         * tabs comes back whole, and null throws.
         */
        String parseFirstField(String response) {
            return response.split("\t")[0];
        }
    }//abstract class terminal

    /**
     * Does nothing while Flags.changed is set. Each slot is created only if empty, then prepared;
     * a failure clears just that slot and shows the error, and the other slot is still tried.
     * Returns true in every case.
     */
    static final boolean initSessions() {
        if (Flags.changed){
            return true;
        }

        if(primarySession ==null) {
            primarySession = ActionRouter.createSession(true);
        }
        try{
            if(primarySession !=null) {
                primarySession.prepareState();
            }
        } catch (Exception ex) {
            primarySession =null;
            MessageDialog.showMessage(AppState.getString2(R.string.term_prefix)+" "+FileUtils.errorText(ex));
        }

        if(secondarySession ==null) {
            secondarySession = ActionRouter.createSession(false);
        }
        try{
            if(secondarySession !=null) {
                secondarySession.prepareState();
            }
        } catch (Exception ex) {
            secondarySession =null;
            MessageDialog.showMessage(AppState.getString2(R.string.term_prefix)+" "+FileUtils.errorText(ex));
        }
        return true;
    }

    static final void prepareStop(){
    }

    /**
     * Each slot is closed separately and cleared even when closing throws, so a later initSessions
     * creates fresh terminals.
     */
    static final void closeSessions(){
        prepareStop();

        try{
            if(primarySession !=null) {
                primarySession.closeSession();
            }
        } catch (Exception ex) {
            AppState.logError(ex);
        }
        primarySession =null;

        try{
            if(secondarySession !=null) {
                secondarySession.closeSession();
            }
        } catch (Exception ex) {
            AppState.logError(ex);
        }
        secondarySession =null;
    }

    /**
     * Filled from AppState.statusA; the secondary slot comes from statusB.
     */
    private static Terminal primarySession=null;
    private static Terminal secondarySession=null;

    /**
     * True also when the slot is configured but its session failed to prepare, since initSessions
     * then leaves it null.
     */
    final static boolean isUnavailable(byte source, byte paymentType){
        return getSession(source, paymentType)==null;
    }

    /**
     * Only source 12 maps to a terminal: payment type 0 gives the primary slot, 1 the secondary,
     * anything else null.
     */
    private static Terminal getSession(byte source, byte paymentType){
        //source 12 selects one of the two terminals by payment type
        if (source==12) {
            if(paymentType==0) {
                return primarySession;
            }
            if(paymentType==1) {
                return secondarySession;
            }
        }
        return null;
    }

    /**
     * Cancels a record; a terminal payment of the record is reversed at its terminal first
     * @param record record to cancel
     * @param onDone run when the cancellation succeeded
     */
    static final void cancelPayment(TransactionLog.Record record, final Runnable onDone) {
        // record.kind and record.side serve as source and payment type for the slot lookup.
        Terminal terminal = getSession(record.kind, record.side);
        try {
            long amount = record.amount;
            // The record is undone directly, with no reversal at the terminal, when the amount is
            // zero, no terminal serves the record or record.rate differs from the terminal's
            // configured type; when undoLast fails the state is reset and onDone is not run.
            if (amount == 0 || terminal == null || terminal.config.terminalType != record.rate) {
                if (!AppState.dataHolder.undoLast()) {
                    AppState2.resetState();
                } else {
                    onDone.run();
                }
                return;
            }
            // Otherwise the terminal reverses the payment on a background thread first, and the
            // record is undone on the main thread only after the reversal succeeded; a failed
            // reversal leaves the record in place.
            rejectPayment(terminal, record.text, amount, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!AppState.dataHolder.undoLast()) {
                            AppState2.resetState();
                        } else {
                            onDone.run();
                        }
                    } catch (Exception ex) {
                        MessageDialog.showError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            MessageDialog.showError(ex);
        }
    }

    /**
     * @return true when one of the configured terminals is active
     */
    static final boolean isOnline(){
        // While Flags.changed is set no terminal counts as online, whatever the slots hold.
        if (Flags.changed){
            return false;
        }

        // The secondary status is checked first; either one being active is enough.
        if(isActive(AppState.statusB)){
            return true;
        }
        return isActive(AppState.statusA);
    }

    /**
     * A type of 0 means no terminal. Otherwise the tool list is searched for the item whose id
     * equals the type, and its active flag decides; a type missing from the list counts as
     * inactive.
     */
    private static final boolean isActive(AppState.StatusInfo status){
        if(status ==null || status.terminalType==0){
            return false;
        }

        AppState.ListItem tool= AppState.toolItems;
        while(tool!=null && tool.id!= status.terminalType){
            tool=tool.next;
        }
        if(tool==null){
            return false;
        }
        return tool.active;
    }

    /**
     * Starts a payment at the terminal, or records it directly when no terminal handles it
     * @param source payment source
     * @param amount amount to pay
     * @param presetType payment type
     * @param response payment details recorded without a terminal
     * @param onComplete run when the payment was recorded
     */
    static final void startPayment(byte source, long amount, byte presetType, String response, Runnable onComplete) {
        // The terminal path runs only for a positive amount and a source and type that resolve to
        // a slot; everything else is recorded at once.
        Terminal terminal = getSession(source, presetType);
        if (amount > 0 && terminal != null) {
            TransactionLog dataHolder = AppState.dataHolder;
            // In data holder mode 1 the amount goes to the terminal negated, as a return: 500 is
            // sent as -500, while the recorded amount stays 500.
            long signedAmount = dataHolder.mode == 1 ? -amount : amount;
            // The state write and beginBusy happen before the thread starts; PaymentFollowUp or
            // the task's error path ends the busy state.
            dataHolder.writeState((byte) 1, terminal.config.terminalType);
            AppState2.beginBusy();
            new Thread(new PaymentTask(terminal, signedAmount, source, amount, presetType, onComplete)).start();
            return;
        }
        // Recorded without a terminal, with terminal type 0; the int cast keeps only the low 32
        // bits of the amount. A failed add resets the state and skips onComplete.
        if (!AppState.dataHolder.addPayment(source, (int) amount, 0, presetType, response)) {
            AppState2.resetState();
            return;
        }
        onComplete.run();
    }

    /**
     * Background half of a terminal payment; carries both the signed amount sent to the terminal
     * and the unsigned amount that PaymentFollowUp records.
     */
    private static final class PaymentTask implements Runnable {
        final ActionRouter.Terminal terminal;
        final long signedAmount;
        final byte source;
        final long amount;
        final byte presetType;
        final Runnable onComplete;

        PaymentTask(ActionRouter.Terminal terminal, long signedAmount, byte source, long amount, byte presetType, Runnable onComplete) {
            this.terminal = terminal;
            this.signedAmount = signedAmount;
            this.source = source;
            this.amount = amount;
            this.presetType = presetType;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            // The same journal record is queued as pending before the terminal is asked, queued
            // again after success, or rewritten as kind 7 with amount 0 on failure.
            TransactionLog.Record journal = new TransactionLog.Record();
            try {
                // Pages left from an earlier operation are dropped, so only this payment's receipt
                // prints.
                terminal.clearPages();
                terminal.awaitingSignature=false;

                journal.kind = 12;
                long absoluteAmount=signedAmount;
                if(absoluteAmount<0){
                    absoluteAmount=-absoluteAmount;
                }
                journal.amount=absoluteAmount;
                // The pending entry gets the balance as it will be after this payment: with a
                // balance of 2000 and signedAmount -500 the amount is 500 and the balance 1500.
                long balance=AppState.dataHolder.mainTotals.balance-absoluteAmount;
                FiscalManager.queuePending(journal, balance);
                // Blocks this thread until the terminal answers; an exception here skips recording
                // and reaches the kind 7 error path.
                String response = terminal.sendAmount(signedAmount);
                try{
                    // Failures while adding the message, flushing or printing do not undo the
                    // payment; they are only logged and the flow continues to the signature check.
                    AppState.dataHolder.addMessage((byte) 1,
                            AppState.getString2(R.string.sPayed) + " " + FileUtils.formatAmount(signedAmount) +
                                    " " + terminal.config.terminalType + "-" + terminal.parseFirstField(response));
                    AppState.dataHolder.flushChannel();
                    FiscalManager.queueItem(journal);
                    terminal.flushPages(false);
                } catch (Exception ex) {
                    AppState.logError(ex);
                }

                try {
                    // The dialog callback wakes this thread through notifyAll on the terminal
                    // object; the thread waits without a timeout.
                    if (terminal.awaitingSignature) {
                        MessageDialog.showYesNoDialog(AppState.getString2(R.string.term_verify_sign), new VerifyCallback(this));
                        synchronized (terminal){
                            terminal.wait();//wait notify in callback
                        }
                    }
                    // Still set after the dialog means the signature was not accepted: the payment
                    // is reversed, which raises its own busy state, and this task's busy state
                    // ends without recording the payment.
                    if (terminal.awaitingSignature) {
                        ActionRouter.rejectPayment(terminal, response, signedAmount, null);
                        AppState2.endBusy();
                        return;
                    }

                } catch (Exception ex) {
                    AppState.logError(ex);
                }

                // Recording the payment touches app data, so it is done on the main thread.
                AppState2.runOnMain(new PaymentFollowUp(this, response));

            } catch (Exception error) {
                // Any failure before or during sendAmount turns the pending journal entry into
                // kind 7 with a zero amount, ends the busy state and reports the error on the main
                // thread.
                journal.kind = 7;
                journal.amount=0;
                FiscalManager.queueItem(journal);
                AppState2.endBusy();
                try {
                    AppState2.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            AppState.dataHolder.reportError(error);
                        }
                    });
                } catch (Exception ex) {
                    //ignore
                }
                AppState.logError(error);
            }
        }
    }

    /**
     * Answer to the signature question: onConfirm only wakes the waiting task, leaving
     * awaitingSignature set so the payment is reversed; onAlternate clears the flag first, so the
     * payment is kept.
     */
    private static final class VerifyCallback extends MessageDialog.DialogCallback {
        final PaymentTask paymentTask;

        VerifyCallback(PaymentTask paymentTask) {
            this.paymentTask = paymentTask;
        }

        @Override
        void onConfirm() {
            synchronized (paymentTask.terminal){
                paymentTask.terminal.notifyAll();
            }
        }

        @Override
        void onAlternate() {
            try{
                paymentTask.terminal.awaitingSignature = false;
                synchronized (paymentTask.terminal){
                    paymentTask.terminal.notifyAll();
                }
            } catch (Exception ex) {
                AppState.logError(ex);
            }
        }

    }
    /**
     * Main-thread end of a payment: records it with the terminal's type and, if recording throws
     * or returns false, resets the state and reverses the payment at the terminal with the signed
     * amount. The busy state started by startPayment ends here in every case.
     */
    private static final class PaymentFollowUp implements Runnable {
        final PaymentTask paymentTask;
        final String response;

        PaymentFollowUp(PaymentTask paymentTask, String response) {
            this.paymentTask = paymentTask;
            this.response = response;
        }

        @Override
        public void run() {
            boolean added=false;
            try {
                added = AppState.dataHolder.addPayment(paymentTask.source, (int) paymentTask.amount,
                        paymentTask.terminal.config.terminalType,
                       paymentTask.presetType, response);
            } catch (Exception ex) {
                AppState.logError(ex);
            }
            try{
                if (added) {
                    paymentTask.onComplete.run();
                } else {
                    AppState2.resetState();
                    ActionRouter.rejectPayment( paymentTask.terminal, response, paymentTask.signedAmount, null);
                }
            } catch (Exception ex) {
                AppState.logError(ex);
            }
            AppState2.endBusy();
        }
    }

    /**
     * Reverses a payment at the terminal in a background thread.
     * @param terminal Terminal for processing payment
     * @param additionalInfo response additional info
     * @param paymentAmount payment amount
     * @param success run on the main thread after the reversal, may be null
     */
    static final void rejectPayment(final Terminal terminal, final String additionalInfo, final long paymentAmount, final Runnable success)   {
        // The state write and beginBusy happen on the calling thread; the background thread ends
        // the busy state on both success and failure.
        AppState.dataHolder.writeState((byte) 2, terminal.config.terminalType);
        AppState2.beginBusy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                TransactionLog.Record journal = new TransactionLog.Record();
                try {
                    // The kind 8 entry is queued before the reversal, and the same record is
                    // queued again after it succeeds.
                    journal.kind = 8;
                    FiscalManager.queueItem(journal);
                    terminal.clearPages();
                    // A failure here skips the message, printing and success callback and turns
                    // the entry into kind 7 with a zero amount.
                    terminal.applyPayment(paymentAmount, additionalInfo);
                    try{
                        AppState.dataHolder.addMessage((byte) 2,
                                    AppState.getString2(R.string.sPayrejected) + " " + FileUtils.formatAmount(paymentAmount) + " " + terminal.config.terminalType + "-" + terminal.parseFirstField(additionalInfo));
                        AppState.dataHolder.flushChannel();
                        FiscalManager.queueItem(journal);
                        // Reversal receipts print with priority, without the 3-second waits
                        // between pages.
                        terminal.flushPages(true);
                    } catch (Exception ex) {
                        AppState.logError(ex);
                    }
                    // success runs on the main thread before the busy state ends; an exception
                    // from it is only logged.
                    AppState2.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(success!=null) {
                                    success.run();
                                }
                            } catch (Exception ex) {
                                AppState.logError(ex);
                            }
                            AppState2.endBusy();
                        }
                    });

                } catch (Exception e)  {
                    journal.kind = 7;
                    journal.amount=0;
                    FiscalManager.queueItem(journal);
                    AppState2.endBusy();
                    try {
                        AppState2.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                AppState.dataHolder.reportError(e);
                            }
                        });
                    } catch (Exception ex) {
                        //ignore
                    }
                    AppState.logError(e);
                }//catch
            }
        }).start();
    }

    /**
     * Runs the action of the only configured terminal, or asks which terminal to use when both are configured
     * @param f1 action for the first terminal
     * @param f2 action for the second terminal
     */
    final static void chooseTerminal(final Runnable f1, final Runnable f2) {
        // With only one slot present its action runs directly and no dialog appears; with neither,
        // nothing runs.
        if(primarySession ==null){
            if(secondarySession ==null){
                return;
            }
            f2.run();
            return;
        } else if (secondarySession ==null) {
            f1.run();
            return;
        }

        final String[] labels={
                AppState.getString2(R.string.terminalsel_printer1),
                AppState.getString2(R.string.terminalsel_printer2)};
        MessageDialog.showListDialog(AppState.getString2(R.string.terminalsel_prompt), labels, new MessageDialog.DialogCallback() {
            @Override
            void onAlternate() {
                try {
                    // value holds the chosen list index as a Long: 0 is the first terminal, any
                    // other index the second.
                    if (((Long)value).intValue()==0){
                        f1.run();
                    }else{
                        f2.run();
                    }
                } catch (Exception ex) {
                    MessageDialog.showError(ex);
                }
            }
        });
    }

    /**
     * Shows the menu of actions supported by the terminal
     * @param terminal Primary or secondary terminal
     */
    private final static void startActions(Terminal terminal){
        // The busy state raised here is ended by ActionMenuThread once the menu is ready or has
        // failed.
        try {
            AppState2.beginBusy();
            new ActionMenuThread(terminal).start();
        } catch (Exception ex) {
            MessageDialog.showError(ex);
        }
    }

    /**
     * Creates the terminal of the first or second configured slot, or returns null when none is configured.
     */
    private final static Terminal createSession(boolean firstSlot) {
        Terminal result=null;
        AppState.StatusInfo status=null;
        if(firstSlot){
            status= AppState.statusA;
        } else {
            status= AppState.statusB;
        }
        // No terminal for a missing status, or for type 0 with no current item.
        if(status==null || (status.terminalType==0 && status.current==null)) {
            return null;
        }
        // The status's current item is preferred; otherwise the tool list is searched by terminal
        // type, and a type not in the list gives null.
        AppState.ListItem item=status.current;
        if(item==null) {
            item = AppState.toolItems;
            while (item != null && item.id != status.terminalType) {
                item = item.next;
            }
            if (item == null) {
                return null;
            }
        }
        result=item.getEntry();
        // For an item without a print mode setting, the print mode is set to 1.
        if(!item.hasPrintMode){
            status.printMode=1;
        }
        // config is set only after printMode is settled, so the terminal sees the final value.
        result.config=status;
        return result;
    }

    /**
     * With state null, a later initSession returns without connecting, which is why closeSessions
     * also clears the slots so that initSessions creates new terminals.
     */
    static final void closeSession(Terminal session){
        if (session.state !=null) {
            session.state.close2();
            session.state =null;
        }
    }


    /**
     * Receipt rows of a recorded terminal payment, using the unsigned variant; null when no slot
     * serves the source and type or its print mode is neither 1 nor 2.
     */
    static final ArrayList<FiscalPrinterController.ReceiptLine> buildReceiptLines(byte source, byte presetType, String responseData){
        //the source determines the correct terminal
        Terminal terminal = ActionRouter.getSession(source,presetType);
        if(terminal==null){
            return null;
        }
        if(terminal.config.printMode!=1 && terminal.config.printMode!=2){
            return null;
        }
        ArrayList<FiscalPrinterController.ReceiptLine> page = terminal.buildReceiptRows(terminal.parseTransaction(responseData), false);
        return page;
    }

    /**
     * Without a matching terminal the response is returned whole instead of its first field.
     */
    final static String extractFirstField(byte source, byte presetType, String responseData){
        //the source determines the correct terminal
        Terminal terminal = ActionRouter.getSession(source, presetType);
        if(terminal==null){
            return responseData;
        }
        return terminal.parseFirstField(responseData);
    }

    /**
     * Declaration order sets the menu order, reversed by ActionMenuThread; labelResId is the
     * string resource shown for each action.
     */
    static enum TerminalAction{
        tmsCall(R.string.ids_tmsCall), zReport(R.string.ids_zreport), 
        verifyConnection(R.string.ids_verifyconnection), 
        printLast(R.string.ids_printlast),
        xReport(R.string.ids_xreport);

        TerminalAction(int labelResourceId){
            this.labelResId=labelResourceId;
        }
        int labelResId;
    }

    /**
     * Builds the list of supported actions off the main thread, then shows it as a choice whose
     * answer ActionMenuCallback handles.
     */
    private static final class ActionMenuThread extends Thread{
        final Terminal terminal;

        ActionMenuThread(Terminal terminal) {
            this.terminal = terminal;
        }

        public void run(){
            try{
                //the list is built in reverse, the last supported action comes first
                ActionNode head=null;
                int actionsCount=0;
                for (TerminalAction action: TerminalAction.values()){
                    // zReport is left out when AppState.screen.guardAction(18, null) returns true.
                    if(action==TerminalAction.zReport && AppState.screen.guardAction(18, null)){
                        continue;
                    }
                    if(terminal.supportsAction(action)){
                        actionsCount++;
                        // Prepending reverses the order: with tmsCall, verifyConnection and
                        // xReport supported, the list and labels run xReport, verifyConnection,
                        // tmsCall.
                        head=new ActionNode(head, action);
                    }
                }
                if(head==null){
                    throw new Exception(AppState.getString2(R.string.e_noactions));
                }
                // actionsCount is reused as the fill index, so label i names the i-th node from
                // head.
                String[] labels=new String[actionsCount];
                ActionNode node=head;
                actionsCount=0;
                while(node!=null){
                    labels[actionsCount++]= AppState.getString2(node.action.labelResId);
                    node=node.next;
                }
                // Busy ends before the dialog is shown; an empty list throws instead and ends busy
                // in the catch.
                AppState2.endBusy();
                MessageDialog.showListDialog(AppState.getString2(R.string.ids_selectaction), labels, new ActionMenuCallback(this, head));
            } catch (Exception ex) {
                AppState2.endBusy();
                MessageDialog.showError(ex);
            }
        }
    }

    /**
     * Maps the chosen index back to an action by walking that many nodes from head, matching the
     * label order; the action then runs without callbacks.
     */
    private static final class ActionMenuCallback extends MessageDialog.DialogCallback {
        final ActionMenuThread menuThread;
        final ActionNode head;

        ActionMenuCallback(ActionMenuThread menuThread, ActionNode head) {
            this.menuThread = menuThread;
            this.head = head;
        }

        @Override
        void onAlternate() {
            try{
                ActionNode action=head;
                // For example, index 2 steps past two nodes and selects the third action listed.
                long offset=(Long)value;
                while(offset>0){
                    action=action.next;
                    offset--;
                }
                ActionRouter.runAction(menuThread.terminal, action.action, null, null);
            } catch (Exception ex) {
                MessageDialog.showError(ex);
            }
        }
    }

    /**
     * Starts a terminal action on a background thread. zReport first asks for confirmation unless
     * params is exactly one true Boolean: the dialog's confirm runs onSuccess without the report,
     * and its alternate calls runAction again with true, which skips the question. Other actions
     * start directly. If execute throws, busy ends and an error dialog runs onSuccess when
     * confirmed.
     */
    static final void runAction(Terminal terminal, TerminalAction action, Runnable onSuccess, Runnable onFailure, Object... params)  {
        try{
            switch (action){
                case zReport:
                    // A first param that is not a Boolean throws here, and the outer catch shows
                    // it as an error.
                    if (params.length==1 && ((Boolean)params[0]==true)) {
                        //nothing, don't ask again
                    } else {
                        MessageDialog.showYesNoDialog(AppState.getString2(R.string.idq_zreport), new MessageDialog.DialogCallback() {
                            @Override
                            void onConfirm() {
                                if(onSuccess!=null) {
                                    onSuccess.run();
                                }
                            }

                            @Override
                            void onAlternate() {
                                runAction(terminal, action, onSuccess, onFailure, true);
                            }
                        });
                        return;
                    }
            }
            AppState2.beginBusy();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Runnable customSuccess = new FiscalManager.DeferredRunnable(onSuccess);
                        Runnable customFailure = new FiscalManager.DeferredRunnable(onFailure);
                        terminal.execute(action, customSuccess, customFailure, params);
                    } catch (Exception ex) {
                        AppState2.endBusy();
                        MessageDialog.showErrorWithCallback(ex, new MessageDialog.DialogCallback() {
                            @Override
                            void onConfirm() {
                                if (onSuccess!=null) {
                                    onSuccess.run();
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Errors raised before the thread starts, such as a bad zReport param, are shown the
            // same way, with onSuccess run on confirm.
            MessageDialog.showErrorWithCallback(ex, new MessageDialog.DialogCallback() {
                @Override
                void onConfirm() {
                    if (onSuccess!=null) {
                        onSuccess.run();
                    }
                }
            });
        }
    }

    /**
     * Shows the action menu of the active terminal, asking which terminal to use when both are active
     */
    static  final void startPending() {
        // A slot takes part only when it holds a session and its status names an active tool; with
        // neither, nothing is shown.
        boolean runMain=primarySession !=null && isActive(AppState.statusA);
        boolean runSecond= secondarySession !=null && isActive(AppState.statusB);
        if(runMain) {
            if (runSecond) {
                chooseTerminal(new Runnable() {
                    @Override
                    public void run() {
                        startActions( primarySession);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        startActions( secondarySession);
                    }
                });

            } else {
                startActions( primarySession);
            }
        } else if (runSecond){
            startActions( secondarySession);
        }
    }

}

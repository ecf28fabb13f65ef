/*
 * Drives an external card-payment app through a bound Android service. prepareState binds the
 * service and closeSession unbinds it, while execute, sendAmount and applyPayment each build a
 * Request and pass it to sendRequest. sendRequest holds one shared lock while it registers the
 * request, starts it, polls its state and finally inquires its outcome; the service callbacks
 * write the shared responded, error and finalStatus fields and wake the waiting thread.
 * buildResult turns the stored inquiry result into a TransactionRecord, which sendAmount formats
 * and may print as receipt pages. The service must be connected before any request, or sendRequest
 * fails as not ready.
 */
package com.DorteNex.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import listener.InquireResultListener;
import listener.StateResultListener;
import listener.TransactionRegisterListener;
import listener.TransactionResultListener;
import model.InquiryResult;
import model.TransactionRegistration;
import model.Request;
import brivono.BrivonoService;

/**
 * Backend for the Global Payments tom app, driven through its Nexgo API service.
 */
class NexgoTerminal extends ActionRouter.Terminal {

    //region Implementation

    private NexgoTerminal() {
        // list of flags constructed elsewhere
    }

    /**
     * Constructs the list item for this terminal
     */
    final static AppState.ListItem create() {
        // It has no port; the only setting it offers is the print mode.
        return new AppState.ListItem(9,"GP tom") {
            {
                // Print mode is the only capability flag set, so the list item offers no network,
                // serial or port settings; it is visible but starts with active false.
                active=false;
                hasNetwork=false;
                hasSerialPorts=false;
                hasPort=false;
                hasPrintMode=true;
                visible=true;
            }

            @Override
            ActionRouter.Terminal getEntry() {
                // Each call returns a new terminal instance, so the bound flag, the service
                // reference and the connection belong to that instance alone.
                return new NexgoTerminal();
            }
        };
    }

    // Binds the service of the tom app
    @Override
    void prepareState() {
        final Intent intent=new Intent();
        // The bound flag keeps the service from being bound twice; it takes the result of
        // bindService, so a bind that could not start leaves it false and the next call tries
        // again.
        if (!bound) {
            intent.setComponent(new ComponentName("com.globalpayments.atom",
                    "com.globalpayments.atom.data.external.api.NexgoAPIService"));
            // The service reference arrives only later through the connection callback, so a
            // request sent right after binding can still find it null.
            bound=AppState.appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    // Entry
    //
    @Override
    final void execute(ActionRouter.TerminalAction action, Runnable onStarted, Runnable onDone,
                       Object... args) throws Exception {
        // The Z report runs synchronously, so onStarted is not invoked, and onDone runs only after
        // the request has finished without throwing.
        switch (action) {
            case zReport:
                // Z report
                //
                sendSimple(true);
                if (onDone!=null)
                    onDone.run();
                break;
            default:
                // Every other action is rejected, in line with supportsAction below.
                throw new Exception(AppState.getString2(R.string.e_badaction));
        }
    }

    @Override
    final boolean supportsAction(ActionRouter.TerminalAction action) {
        switch (action) {
            case zReport:
                return true;
            default:
                return false;
        }
    }

    // Pays the amount and adds the receipt pages the print mode asks for
    //
    @Override
    String sendAmount(long amount) throws Exception {
        // Construct sale message
        //
        final Request r=new Request();
        // Only positive amounts go through; zero or a negative amount throws before anything
        // reaches the service.
        if (amount>0) {
            r.setType(1);
            r.setAmount(FileUtils.formatAmount(amount));
            // The flag is set only when the print mode is 0.
            r.setFlag(config.printMode==0);
        }
        else
            throw new Exception("Operation not supported");
        // sendRequest returns only once finalStatus holds this request's inquiry result, so
        // buildResult below reads the result of this sale.
        sendRequest(r);
        final TransactionRecord tr=buildResult();
        // Print mode 2 adds one receipt page; mode 3 adds two, the first built with true and the
        // second with false.
        if (config.printMode==2||config.printMode==3)
            addPage(buildReceiptRows(tr, true));
        if (config.printMode==3)
            addPage(buildReceiptRows(tr, false));
        // applyPayment later reads a receipt string through parseTransaction to recover extraInfo.
        return formatTransaction(tr);
    }

    // Reverses a payment described by the stored receipt
    //
    @Override
    void applyPayment(long amount, String receipt) {
        final Request r=new Request();
        // The receipt is parsed only for extraInfo, which buildResult copied from the sale's
        // inquiry result and which goes back to the service with the reversal.
        final TransactionRecord tr=parseTransaction(receipt);
        r.setExtraInfo(tr.extraInfo);
        // Type 2 together with mode 2 makes up the reversal request; the amount comes from the
        // caller, not from the parsed record.
        r.setType(2);
        r.setAmount(FileUtils.formatAmount(amount));
        r.setMode(2);
        sendRequest(r);
        // Print a "canceled" receipt
        //
        if (config.printMode!=0) {
            // Unlike sendAmount, any non-zero print mode prints exactly one page, built from the
            // reversal's own inquiry result with the canceled line inserted at the top.
            final ArrayList<FiscalPrinterController.ReceiptLine> rows=buildReceiptRows(buildResult(), true);
            rows.add(0, new FiscalPrinterController.ReceiptLine(AppState.getString2(R.string.term_canceled), true, true, false));
            addPage(rows);
        }
    }

    @Override
    void closeSession() {
        try {
            // Clearing bound before unbinding lets prepareState bind again even if unbindService
            // throws, since the catch swallows that.
            if (bound) {
                bound=false;
                AppState.appContext.unbindService(connection);
            }
        }
        catch (final Exception e) {
            // unchecked
        }
    }

    //endregion

    //region Implementation

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is unchecked and erased, so any Throwable, checked or not, propagates
        // unchanged; the method never returns, and callers write throw rethrow(t) only to satisfy
        // Java's flow checks.
        throw (T)t;
    }

    //endregion

    //region Helpers

    private boolean bound=false;
    /**
     * onServiceConnected sets this and a disconnect clears it; sendRequest checks it before each
     * service call because it can vanish between steps.
     */
    private BrivonoService service=null;
    private final ServiceConnection connection=new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            try {
                // asInterface wraps the binder in the AIDL proxy; if that fails the service stays
                // null and requests report not ready.
                service=BrivonoService.Stub.asInterface(binder);
            } catch (Exception e) {
                service=null;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Notifying under the lock wakes a thread waiting in sendRequest early instead of
            // leaving it to sit out its timeout.
            synchronized (lock) {
                service=null;
                lock.notifyAll();
            }
        }
    };

    // Registers, starts and follows one transaction until its inquiry result is known
    final void sendRequest(final Request r) {
        // The whole exchange holds lock, so each terminal has at most one request in flight; each
        // lock.wait releases the lock so the callbacks, which synchronize on it, can record their
        // results.
        try {
            synchronized(lock) {
                try {
                    if (service == null)
                        throw new Exception(AppState.getString2(R.string.term_notready));
                    // responded and error are reset before every phase because the same fields
                    // carry the outcome of each phase.
                    responded = false;
                    error = null;

                    service.registerTransactionListener(new TransactionRegisterListener.Stub() {
                        @Override
                        public void onRegistered(final TransactionRegistration tr) {
                            synchronized (lock) {
                                responded=true;
                                try {
                                    if (tr.getCode() != 0)
                                        throw new Exception("GP tom err " + tr.getCode());
                                    // The registration message becomes the request's payload,
                                    // which startTransaction then carries.
                                    r.setPayload(tr.getMessage());
                                }
                                catch (final Exception e) {
                                    error=e;
                                }
                                lock.notifyAll();
                            }
                        }

                        @Override
                        public void onError(final String s) {
                        }
                    });
                    // Waits up to five seconds; if it ends with responded still false, the wait is
                    // reported as a timeout.
                    lock.wait(5000);
                    if (error!=null)
                        throw error;
                    if (!responded)
                        throw new Exception(AppState.getString2(R.string.term_timeout));
                    // Both AppState slots point at this lock for the rest of the exchange, and the
                    // finally block clears them on every exit.
                    AppState.resumeLock=AppState.startLock=lock;
                    if (service == null)
                        throw new Exception(AppState.getString2(R.string.term_notready));
                    error=null;
                    service.startTransaction(r, new TransactionResultListener.Stub() {
                        @Override
                        public void onSuccess(final TransactionRegistration error) {
                            synchronized (lock) {
                                try {
                                  final int code=error.getCode();
                                  // Only negative codes count as failures; code -3 with no message
                                  // yields the protocol prefix followed by -3.
                                  if (code<0) {
                                      String s=AppState.getString2(R.string.term_prot)+" "+code;
                                      final String message=error.getMessage();
                                      if (message!=null)
                                          s+=" "+message;
                                      throw new Exception(s);
                                  }
                                }
                                catch (Exception e) {
                                    NexgoTerminal.this.error=e;
                                    lock.notifyAll();
                                }
                            }
                        }

                        @Override
                        public void onFailure(final String error) {
                        }
                    });
                    // A successful start does not notify, so unless an error or a disconnect wakes
                    // it, this wait runs the full five seconds.
                    lock.wait(5000);
                    if (NexgoTerminal.this.error!=null)
                        throw NexgoTerminal.this.error;
                    // Wait while the start lock has been released but the resume lock is still held
                    //
                    if (AppState.startLock==null&&AppState.resumeLock!=null)
                        lock.wait();
                    // The untimed wait above ends only on a notify, so an error recorded meanwhile
                    // is rethrown here.
                    if (NexgoTerminal.this.error!=null)
                        throw NexgoTerminal.this.error;
                    finalStatus = null;
                    // Up to 30 rounds, each waiting about a second, bound the state polling; if no
                    // final state arrives, the timeout after the loop fires.
                    for (int i = 0; i < 30; i++) {
                        if (service == null)
                            throw new Exception(AppState.getString2(R.string.term_notready));
                        responded = false;
                        error = null;

                        service.listenState(r.getId(), new StateResultListener.Stub() {
                            @Override
                            public void onState(final String s) {
                                synchronized (lock) {
                                    try {
                                        final JSONObject json = new JSONObject(s);
                                        // A state of 6 or more ends the polling, and a missing
                                        // state defaults to -1: a state of 4 leaves responded
                                        // false and the loop listens again, while 7 moves on to
                                        // the inquiry.
                                        if (json.optInt("state", -1) >= 6) {
                                            responded = true;
                                            lock.notifyAll();
                                            return;
                                        }
                                    } catch (final Exception e) {
                                        error = e;
                                        lock.notifyAll();
                                        return;
                                    }
                                }
                            }
                        });
                        lock.wait(1000);
                        if (error != null)
                            throw error;
                        if (!responded)
                            continue;
                        if (service == null)
                            throw new Exception(AppState.getString2(R.string.term_notready));
                        responded = false;
                        error = null;
                        // The inquiry runs once the state is final; its callback stores the result
                        // in finalStatus for buildResult.
                        service.inquire(r.getId(), new InquireResultListener.Stub() {
                            @Override
                            public void onResult(final InquiryResult inquiryResult) {
                                synchronized (lock) {
                                    responded = true;
                                    finalStatus = inquiryResult;
                                    lock.notifyAll();
                                }
                            }
                        });
                        lock.wait(1000);
                        // Only a missing result counts as a timeout here; responded is set by the
                        // callback, but only finalStatus is checked.
                        if (finalStatus==null)
                            throw new Exception(AppState.getString2(R.string.term_timeout));
                        // Any status outside 0..10 is a failure
                        if ((i=finalStatus.getStatus())<0||i>10) {
                            String s= AppState.getString2(R.string.term_canc_byterm)+" "+i;
                            final String errorText=finalStatus.getErrorText();
                            if (errorText!=null)
                                s+=" "+errorText;
                            throw new Exception(s);
                        }
                        return; // <- success
                    }
                    throw new Exception(AppState.getString2(R.string.term_timeout)+" (state)");
                }
                finally {
                    // Runs on success, on every throw and on interruption, so the AppState slots
                    // never keep pointing at this lock.
                    AppState.resumeLock=AppState.startLock=null;
                }
            }
        }
        catch (final Throwable t) {
            // Every Throwable, including the checked exceptions thrown above and any
            // InterruptedException from wait, leaves undeclared through rethrow, so callers see it
            // unchanged.
            throw rethrow(t);
        }
    }

    private final void sendSimple(boolean z) {
        final Request r = new Request();
        // Type 4 is the request execute sends for the Z report.
        r.setType(4);
        sendRequest(r);
    }

    // Last inquiry result, null while none has arrived
    private InquiryResult finalStatus;

    /*
     * Converts the last inquiry result into a transaction result
     */
    TransactionRecord buildResult() {
        // Reads finalStatus, so this must run only after sendRequest has returned normally, when
        // finalStatus is non-null.
        final TransactionRecord tr = new TransactionRecord();
        tr.transactionId = finalStatus.getTransactionId();
        tr.aid = finalStatus.getAid();
        tr.amount = finalStatus.getAmount();
        // has to be converted
        try {
            // Date code digits 0–1 give the year after 2000, 2–3 the month and 4–5 the day; time
            // code digits give hour, minute and second in pairs. The month is lowered by one
            // because GregorianCalendar months start at zero.
            String sh = finalStatus.getDateCode();
            int day = Integer.valueOf(sh.substring(4, 6));
            int month = Integer.valueOf(sh.substring(2, 4));
            int yer = 2000 + Integer.valueOf(sh.substring(0, 2));
            sh = finalStatus.getTimeCode();
            int hour = Integer.valueOf(sh.substring(0, 2));
            int min = Integer.valueOf(sh.substring(2, 4));
            int sec = Integer.valueOf(sh.substring(4, 6));
            tr.receiptFooter = FileUtils.formatDate(new GregorianCalendar(yer, month - 1, day, hour, min, sec).getTimeInMillis());
        }
        catch (final Exception e) {
            // Fail silently
        }
        // A short or non-numeric code leaves receiptFooter unset, while the fields below are still
        // filled.
        tr.cardHolder = finalStatus.getCardHolder();
        tr.pan = finalStatus.getPan();
        tr.authCode = finalStatus.getAuthCode();
        tr.cardType = finalStatus.getCardType();
        tr.issuerName = finalStatus.getIssuerName();
        // stores for reversal
        tr.extraInfo = finalStatus.getExtraInfo();
        return tr;
    }

    /**
     * Shared with the callbacks: each sets it under lock, and sendRequest rethrows it after its
     * next wake.
     */
    private Exception error;
    /**
     * Guards responded, error and finalStatus, and is the monitor that every wait and notify in
     * sendRequest uses.
     */
    private final Object lock=new Object();

    /**
     * A callback sets this when the awaited phase has answered, so sendRequest can tell a real
     * reply from a wait that merely timed out.
     */
    private boolean responded;

    //endregion
}

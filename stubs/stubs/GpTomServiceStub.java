/*
 * STAND-IN for the Global Payments "GP tom" app's bound service (com.globalpayments.atom/.data.external.api.
 * NexgoAPIService), for tests only. A Binder that decodes the brivono AIDL calls the app's BrivonoService.Proxy
 * marshals (registerTransactionListener, startTransaction, listenState, inquire), runs each transaction
 * (sale, reversal by extraInfo, batch close) against its own batch, and answers through the listener binders
 * from its own thread, as a remote service does.
 */
package stubs;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import brivono.BrivonoService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import listener.InquireResultListener;
import listener.StateResultListener;
import listener.TransactionRegisterListener;
import listener.TransactionResultListener;
import model.Request;

public class GpTomServiceStub extends BrivonoService.Stub {
    // service-side numbering of the AIDL methods
    private static final int REGISTER = IBinder.FIRST_CALL_TRANSACTION, START = IBinder.FIRST_CALL_TRANSACTION + 1,
            INQUIRE = IBinder.FIRST_CALL_TRANSACTION + 2, LISTEN_STATE = IBinder.FIRST_CALL_TRANSACTION + 6;
    private static final String SERVICE = "cn.nexgo.brivono.IBrivonoService";
    private static final String REGISTER_L = "cn.nexgo.brivono.listener.ITransactionRegisterListener";
    private static final String RESULT_L = "cn.nexgo.brivono.listener.ITransactionResultListener";
    private static final String STATE_L = "cn.nexgo.brivono.listener.IStateResultListener";
    private static final String INQUIRE_L = "cn.nexgo.brivono.listener.IInquireResultListener";

    /** "type amount extraInfo" of every started transaction, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Card amounts of the open batch by extraInfo (the terminal's own reference). */
    public final Map<String, String> batch = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final Map<String, String[]> results = new HashMap<>(); // transaction id -> inquiry fields
    private int nextId = 1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != REGISTER && code != START && code != INQUIRE && code != LISTEN_STATE)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(SERVICE);
        switch (code) {
            case REGISTER:
                doRegister(data.readStrongBinder());
                break;
            case START: {
                Request r = data.readInt() != 0 ? Request.CREATOR.createFromParcel(data) : null;
                doStart(r, data.readStrongBinder());
                break;
            }
            case LISTEN_STATE: {
                String sn = data.readString();
                doState(sn, data.readStrongBinder());
                break;
            }
            default: {
                String sn = data.readString();
                doInquire(sn, data.readStrongBinder());
            }
        }
        reply.writeNoException();
        return true;
    }

    private synchronized void doRegister(IBinder listener) {
        String id = String.format("GP%06d", nextId++);
        callBack(listener, REGISTER_L, IBinder.FIRST_CALL_TRANSACTION, p -> { p.writeInt(1); p.writeInt(0); p.writeString(id); });
    }

    private synchronized void doStart(Request r, IBinder listener) {
        Parcel copy = Parcel.obtain();   // read the request the way the service side receives it
        r.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        int type = copy.readInt();
        String amount = copy.readString();
        copy.readInt();
        copy.readInt();
        String extraInfo = copy.readString();
        String id = copy.readString();
        copy.recycle();
        requests.add(type + " " + amount + " " + extraInfo);
        String[] res;
        if (type == 1) {
            String ref = "X" + id;
            batch.put(ref, amount);
            res = new String[] {"0", null, id, "A0000000031010", amount, "261212", "101500", "CARD HOLDER", "************4321", "AUTH" + id.substring(2), "VISA", "GP", ref};
        } else if (type == 2) {
            String orig = batch.get(extraInfo);
            res = orig == null || !orig.equals(amount)
                    ? new String[] {"12", "unknown transaction", id, null, amount, null, null, null, null, null, null, null, null}
                    : new String[] {"0", null, id, null, batch.remove(extraInfo), "261212", "101600", null, null, null, null, null, extraInfo};
        } else if (type == 4) {
            batch.clear();
            res = new String[] {"0", null, id, null, null, null, null, null, null, null, null, null, null};
        } else {
            res = new String[] {"13", "not supported", id, null, null, null, null, null, null, null, null, null, null};
        }
        results.put(id, res);
        callBack(listener, RESULT_L, IBinder.FIRST_CALL_TRANSACTION, p -> { p.writeInt(1); p.writeInt(0); p.writeString(id); });
    }

    private synchronized void doState(String sn, IBinder listener) {
        String json = "{\"state\":" + (results.containsKey(sn) ? 6 : 1) + "}";
        callBack(listener, STATE_L, IBinder.FIRST_CALL_TRANSACTION, p -> p.writeString(json));
    }

    private synchronized void doInquire(String sn, IBinder listener) {
        String[] res = results.get(sn);
        if (res == null) return;
        callBack(listener, INQUIRE_L, IBinder.FIRST_CALL_TRANSACTION, p -> {
            p.writeInt(1);
            p.writeInt(Integer.parseInt(res[0]));
            for (int i = 1; i < res.length; i++) p.writeString(res[i]);
        });
    }

    private interface Body { void write(Parcel p); }

    /** Calls the client's listener binder from a service thread, as binder callbacks arrive. */
    private static void callBack(IBinder listener, String descriptor, int code, Body body) {
        new Thread(() -> {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                body.write(data);
                listener.transact(code, data, reply, 0);
            } catch (RemoteException e) {
                // the client went away
            } finally {
                data.recycle();
                reply.recycle();
            }
        }).start();
    }

    // The BrivonoService methods: calls arrive through onTransact, never as local calls.
    @Override public void startTransaction(Request request, TransactionResultListener listener) { doStart(request, listener.asBinder()); }
    @Override public void registerTransactionListener(TransactionRegisterListener listener) { doRegister(listener.asBinder()); }
    @Override public void listenState(String sn, StateResultListener listener) { doState(sn, listener.asBinder()); }
    @Override public void inquire(String sn, InquireResultListener listener) { doInquire(sn, listener.asBinder()); }
    @Override public IBinder asBinder() { return this; }
}

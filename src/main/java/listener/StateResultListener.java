/*
 * Receives state strings from the remote service; onTransact checks the token, reads one string,
 * passes it to the subclass's onState and replies with no exception.
 */
package listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * state listener
 */
public interface StateResultListener extends IInterface {
    /**
     * active State
     * @param state state
     */
    void onState(String state);
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements StateResultListener {
        /**
         * Must equal the token written by the calling side.
         */
        private static final java.lang.String DESCRIPTOR = "cn.nexgo.brivono.listener.IStateResultListener";
        static final int TRANSACTION_onState = IBinder.FIRST_CALL_TRANSACTION;

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Lets a lookup in the same process return this object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return (this);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onState: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String state;
                    // A null string sent by the service arrives here as null.
                    state = data.readString();
                    this.onState(state);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}

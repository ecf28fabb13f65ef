/*
 * Receives the outcome of registerTransactionListener from the remote service as one of two calls.
 * Code FIRST_CALL_TRANSACTION + 0 carries an optional TransactionRegistration to onRegistered, and
 * + 1 carries an error message to onError. onTransact checks the interface token before decoding
 * either call, and unknown codes go to Binder.
 */
package listener;

import android.os.IBinder;

public interface TransactionRegisterListener extends android.os.IInterface {
    void onRegistered(model.TransactionRegistration result);
    void onError(String message);
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements listener.TransactionRegisterListener {
        /**
         * Must match the token written by the calling side.
         */
        private static final java.lang.String DESCRIPTOR = "cn.nexgo.brivono.listener.ITransactionRegisterListener";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return (this);
        }
        /**
         * These values must match the codes the service uses for each call.
         */
        static final int TRANSACTION_onRegistered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onRegistered: {
                    data.enforceInterface(DESCRIPTOR);
                    model.TransactionRegistration  registration;
                    // A leading 0 means no registration follows, and onRegistered receives null.
                    if ((0 != data.readInt())) {
                        registration = model.TransactionRegistration.CREATOR.createFromParcel(data);
                    } else {
                        registration = null;
                    }
                    this.onRegistered(registration);
                    reply.writeNoException();
                    // The reply echoes the registration after the handler runs, preceded by 1, or
                    // holds only 0 when it was null.
                    if ((registration != null)) {
                        reply.writeInt(1);
                        registration.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String message;
                    // The message is a plain string and may be null.
                    message = data.readString();
                    this.onError(message);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}

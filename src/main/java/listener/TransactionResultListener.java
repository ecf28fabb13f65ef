/*
 * Receives the outcome of startTransaction from the remote service. Code FIRST_CALL_TRANSACTION +
 * 0 delivers a TransactionRegistration to onSuccess, and + 1 delivers an error string to
 * onFailure. Each call is checked against the descriptor, decoded, handed to the subclass and
 * answered with a reply that reports no exception.
 */
package listener;

import android.os.IBinder;

import model.TransactionRegistration;

public interface TransactionResultListener extends android.os.IInterface {
    /**
     * transaction handle good
     * @param response {@link TransactionRegistration}
     */
    void onSuccess(TransactionRegistration response);
    /**
     * transaction handle failed
     * @param error String the error message
     */
    void onFailure(java.lang.String error);
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements listener.TransactionResultListener {
        /**
         * Must equal the token written by the caller.
         */
        private static final java.lang.String DESCRIPTOR = "cn.nexgo.brivono.listener.ITransactionResultListener";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return (this);
        }
        /**
         * The codes are named onFinished and onError but dispatch to onSuccess and onFailure; only
         * the values, not the names, must match the service.
         */
        static final int TRANSACTION_onFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    model.TransactionRegistration response;
                    // 0 means no response object was sent, so onSuccess gets null.
                    if ((0 != data.readInt())) {
                        response = model.TransactionRegistration.CREATOR.createFromParcel(data);
                    } else {
                        response = null;
                    }
                    this.onSuccess(response);
                    reply.writeNoException();
                    // After onSuccess the response is written back into the reply, preceded by 1,
                    // or a lone 0 is written when it is null.
                    if ((response != null)) {
                        reply.writeInt(1);
                        response.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String error;
                    // error may be null if the service sent none.
                    error = data.readString();
                    this.onFailure(error);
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

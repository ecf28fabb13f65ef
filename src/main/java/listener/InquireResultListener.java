/*
 * Receives inquiry results from the remote service: the service calls transact on this binder, and
 * onTransact decodes the call and hands the result to the subclass's onResult. The result is then
 * sent back in the reply after the handler returns.
 */
package listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import model.InquiryResult;

/**
 *  inquiry listener
 */
public interface InquireResultListener extends IInterface {
    /**
     * the inquiry result
     * @param result {@link InquiryResult}
     */
    void onResult(InquiryResult result);
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements InquireResultListener {
        /**
         * Must equal the token written by the calling side, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "cn.nexgo.brivono.listener.IInquireResultListener";
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under the descriptor, so a lookup in the same process gets it
            // directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return (this);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    model.InquiryResult result;
                    // An int of 0 means no result was sent, and onResult receives null.
                    if ((0 != data.readInt())) {
                        result = InquiryResult.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }
                    this.onResult(result);
                    reply.writeNoException();
                    // After onResult, the reply repeats the result with the same presence flag, so
                    // changes the handler made to it reach the caller.
                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }


    }
}

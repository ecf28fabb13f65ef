/*
 * Turns four service calls into binder transactions on a remote IBinder and fixes the transaction
 * codes that both ends must agree on. asInterface returns either the object registered under the
 * descriptor in this process or a Proxy. The Proxy writes each call into a Parcel: the interface
 * token first, then the arguments, then the listener's binder. Each Proxy call blocks on transact,
 * rethrows any exception the remote side recorded, and recycles both parcels in every case. The
 * calls return no results; the service reports them later by calling back into the listener binder
 * that was passed in.
 */
package brivono;

import android.os.RemoteException;

import listener.InquireResultListener;
import listener.StateResultListener;
import listener.TransactionRegisterListener;
import listener.TransactionResultListener;

/**
 * Binder client interface for the brivono service; every call is one synchronous transact and
 * results come back later through the listener binder passed in.
 */
public interface BrivonoService extends android.os.IInterface {
	/**
	 * Sends the request and then the listener's binder; the outcome arrives through the listener,
	 * not as a return value.
	 */
	public void startTransaction(model.Request request , TransactionResultListener listener) throws RemoteException;

	/**
	 * Sends only the listener's binder, under the code FIRST_CALL_TRANSACTION + 0.
	 */
	public void registerTransactionListener(TransactionRegisterListener listener)throws RemoteException;
	/**
	 * @param listener listen state result
	 * @throws RemoteException
	 */
	public void listenState(String sn, StateResultListener listener) throws RemoteException;
	/**
	 * @param listener listen result
	 * @throws RemoteException
	 */
	public void inquire(String sn,InquireResultListener listener) throws RemoteException;
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements brivono.BrivonoService
	{
		/**
		 * Interface token written first in every call; the receiving side checks it against its
		 * own descriptor, so both ends must use exactly this string.
		 */
		private static final java.lang.String DESCRIPTOR = "cn.nexgo.brivono.IBrivonoService";
		/**
		 * Cast an IBinder object into an brivono.BrivonoService interface,
		 * generating a proxy if needed.
		 */
		public static brivono.BrivonoService asInterface(android.os.IBinder obj)
		{
			// A null binder yields null rather than a proxy, so callers must check the result
			// before calling through it.
			if ((obj == null))
			{
				return null;
			}
			// If the binder lives in this process and was attached under the same descriptor, the
			// object itself is returned and calls skip parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof brivono.BrivonoService)))
			{
				return ((brivono.BrivonoService)iin);
			}
			// Otherwise every call goes through a new Proxy that marshals it across the binder.
			return new brivono.BrivonoService.Stub.Proxy(obj);
		}
		/** Retrieve the default adapter impl */
		public static brivono.BrivonoService getDefaultImpl()
		{
			// Returns whatever is stored in Proxy.sDefaultImpl; the Proxy methods consult it only
			// when transact returns false.
			return brivono.BrivonoService.Stub.Proxy.sDefaultImpl;
		}

	
		/**
		 * Client-side marshaller; each method follows the same order of obtain, write, transact,
		 * readException and recycle.
		 */
		private static class Proxy implements brivono.BrivonoService
		{
			private android.os.IBinder remote;
			Proxy(android.os.IBinder remote)
			{
				this.remote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return remote;
			}
			// Start transaction
			@Override
			public void startTransaction(model.Request request , TransactionResultListener listener) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 and then the request's fields, or only 0 for a null request, so the
					// receiver reads the int to know whether a Request follows.
					if ((request != null)) {
						_data.writeInt(1);
						request.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// A null listener is sent as a null binder.
					_data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
					// Flags 0 make this a two-way call that waits for the service's reply parcel.
					boolean _status = remote.transact(Stub.TRANSACTION_startTransaction, _data, _reply, 0);
					// A false status means the remote side did not handle the code; the call is
					// then repeated on the default implementation, if one is set, and the reply is
					// not read.
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().startTransaction(request, listener);
						return;
					}
					// Rethrows any exception the service recorded in the reply; otherwise returns
					// normally.
					_reply.readException();
				}
				finally {
					// Parcels come from a shared pool; recycling both in finally returns them even
					// when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerTransactionListener(TransactionRegisterListener listener) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
					boolean _status = remote.transact(Stub.TRANSACTION_registerTransactionListener, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().registerTransactionListener(listener);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void listenState(java.lang.String sn, StateResultListener listener) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The sn string is written before the listener binder, and the service must
					// read them in this order.
					_data.writeString(sn);
					_data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
					boolean _status = remote.transact(Stub.TRANSACTION_listenState, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().listenState(sn, listener);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override
			public void inquire(java.lang.String sn,InquireResultListener listener) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sn);
					_data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
					boolean _status = remote.transact(Stub.TRANSACTION_inquire, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().inquire(sn,listener);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Fallback used by every Proxy method when transact reports the code unhandled; being
			 * static, one value serves all proxies.
			 */
			public static brivono.BrivonoService sDefaultImpl;
		}
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must equal the service's:
		 * registerTransactionListener is +0, startTransaction +1, inquire +2 and listenState +6,
		 * so the order of the method declarations does not set them.
		 */
		static final int TRANSACTION_startTransaction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_registerTransactionListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_inquire = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_listenState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
	}
}

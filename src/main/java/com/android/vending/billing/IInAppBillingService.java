/*
 * Client side of the Play in-app billing binder interface, where each of five calls is sent as a
 * parcelled transaction and answered with an int or a Bundle. Stub.asInterface picks the route: a
 * Stub in the same process is called directly, and otherwise a Proxy wraps the remote binder.
 * Every Proxy method starts its request with request, appends its own arguments, sends it through
 * call and decodes the reply with readInt or readBundle, which recycle it. The order of the
 * written arguments and the transaction numbering must match what the service reads.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play billing v3 service interface that SgpPurchaseHelper binds to. A Stub is the service's
 * side; asInterface gives the caller's side: the Stub itself in the same process, or a Proxy that
 * sends each call through the binder.
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION in the interface's method order. The
		 * service numbers them the same way, so reordering or inserting a code would send calls to
		 * the wrong method.
		 */
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface returns the Stub
			// itself, which lets asInterface skip parcelling inside one process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					// Flag 0 makes the call synchronous, so it blocks until the service fills
					// reply. readException then rethrows any exception the service wrote into it.
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					// The request parcel is always freed here, even on failure. The reply is
					// handed to the caller, who must recycle it, as readBundle and readInt do.
					data.recycle();
				}
				return reply;
			}

			private Parcel request(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				// The interface token goes first so the service can check the interface before it
				// reads apiVersion and packageName.
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			private static Bundle readBundle(Parcel reply) {
				try {
					// A leading int marks presence: 0 means the service returned null, and any
					// other value is followed by the Bundle itself.
					return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			private static int readInt(Parcel reply) {
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(type);
				return readInt(call(TRANSACTION_isBillingSupported, data));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
					throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(type);
				if (skusBundle != null) {
					// This uses the same presence marker as the reply: 1 followed by the Bundle,
					// or a lone 0 for null.
					data.writeInt(1);
					skusBundle.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				return readBundle(call(TRANSACTION_getSkuDetails, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return readBundle(call(TRANSACTION_getBuyIntent, data));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
					throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return readBundle(call(TRANSACTION_getPurchases, data));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
					throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(purchaseToken);
				return readInt(call(TRANSACTION_consumePurchase, data));
			}
		}
	}
}

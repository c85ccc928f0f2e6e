/*
 * Reads the device's advertising ID by binding to a remote service and making raw Binder calls
 * from a background thread. getAdvertisingInfo checks the calling thread and that a package is
 * installed, then binds and blocks on AdServiceConnection until its callback hands over the
 * binder. AdvertisingInterface then marshals two calls by transaction code. Once binding succeeds,
 * the service is unbound whether those calls return or throw.
 */
package app.adinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {

	/**
	 * Immutable result returned by getAdvertisingInfo; getAdvertisingId is its only accessor.
	 */
	public static final class AdInfo {
		private final String advertisingId;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
		}

		public String getAdvertisingId() {
			return this.advertisingId;
		}
	}

	/**
	 * One-shot connection that passes the binder from the connection callback to the waiting
	 * caller through a queue that holds at most one item.
	 */
	private static final class AdServiceConnection implements ServiceConnection {
		private final LinkedBlockingQueue<IBinder> binderQueue;
		boolean consumed = false;

		private AdServiceConnection() {
			this.binderQueue = new LinkedBlockingQueue<>(1);
		}

		/**
		 * Blocks until onServiceConnected has delivered a binder. A second call throws
		 * IllegalStateException, because the single binder has already been taken.
		 */
		public IBinder takeBinder() throws InterruptedException {
			if (consumed) {
				throw new IllegalStateException();
			} else {
				this.consumed = true;
				return this.binderQueue.take();
			}
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			try {
				// put would block if a binder were already queued, since the capacity is one.
				this.binderQueue.put(binder);
			} catch (InterruptedException ignored) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	}

	/**
	 * Client proxy that marshals calls by hand on the raw binder; transaction code 1 selects the
	 * ID call and 2 the tracking-limit call.
	 */
	private static final class AdvertisingInterface implements IInterface {
		private IBinder binder;

		public AdvertisingInterface(IBinder binder) {
			this.binder = binder;
		}

		@Override
		public IBinder asBinder() {
			return this.binder;
		}

		public String getId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The interface token must come before any arguments, because the remote side
				// checks it before reading data.
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				this.binder.transact(1, data, reply, 0);
				// Rethrows any exception the remote method reported, before the return value is
				// read.
				reply.readException();
				return reply.readString();
			} finally {
				// Parcels come from a pool and are recycled in finally, so they go back even when
				// transact throws.
				reply.recycle();
				data.recycle();
			}
		}

		public boolean isAdTrackingLimited(boolean flag) throws RemoteException {
			boolean limited;
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The boolean is sent as an int: true becomes 1 and false becomes 0.
				data.writeInt(flag ? 1 : 0);
				this.binder.transact(2, data, reply, 0);
				reply.readException();
				// Any nonzero reply int means limited; for example, 1 gives true and 0 gives
				// false.
				if (reply.readInt() != 0) {
					limited = true;
				} else {
					limited = false;
				}
				return limited;
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}

	public static AdInfo getAdvertisingInfo(Context context) throws Exception {
		AdInfo adInfo;
		// The caller blocks until onServiceConnected runs, and that callback arrives on the main
		// thread, so running here would deadlock; main-thread calls are rejected instead.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				PackageManager packageManager = context.getPackageManager();
				try {
					// Throws NameNotFoundException if the package is absent, which aborts before
					// any bind.
					packageManager.getPackageInfo("com.android.vending", 0);
					AdServiceConnection adServiceConnection = new AdServiceConnection();
					Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
					intent.setPackage("com.google.android.gms");
					try {
						// BIND_AUTO_CREATE starts the service if needed. A false return means no
						// binding exists, so the IOException path skips unbindService.
						if (context.bindService(intent, adServiceConnection, Context.BIND_AUTO_CREATE)) {
							try {
								AdvertisingInterface advertisingInterface = new AdvertisingInterface(adServiceConnection.takeBinder());
								adInfo = new AdInfo(advertisingInterface.getId(), advertisingInterface.isAdTrackingLimited(true));
								return adInfo;
							} catch (Exception e) {
								throw e;
							} finally {
								// Runs after both remote calls finish or one of them throws.
								context.unbindService(adServiceConnection);
							}
						} else {
							throw new IOException("Google Play connection failed");
						}
					} catch (Exception e2) {
						throw e2;
					}
				} catch (Exception e3) {
					throw e3;
				}
			} catch (Exception e4) {
				throw e4;
			}
		} else {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
	}
}

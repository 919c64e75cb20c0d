/*
 * Reads the device advertising ID in two ways. getAdvertisingId goes through the Play services
 * client and falls back to an empty string. fetchAdvertisingIdInfo binds to the identifier service
 * itself, blocks until the service connection hands over its binder, and then issues two raw
 * binder transactions, one for the ID and one for the limit-ad-tracking flag. The connection and
 * the service wrapper are used only for that one call and are unbound in every case.
 */
package com.up.ads.uff3f.advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.up.ads.uff3f.decode.CharsetConfig;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdHelper {
	/**
	 * Immutable pair of the ID string and the limit-ad-tracking flag from one fetch.
	 */
	public final static class AdvertisingIdInfo {
        private final String adId;
        private final boolean limitAdTracking;

        AdvertisingIdInfo(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdId() {
            return adId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

	/**
	 * Returns "" when the client returns null or throws for any reason, so callers never see an
	 * exception.
	 */
	public static String getAdvertisingId(Context context) {

		try {
			AdvertisingIdClient.Info idinfo = AdvertisingIdClient
					.getAdvertisingIdInfo(context);
			if (idinfo != null) {
				return idinfo.getId();
			}
		} catch (Throwable e) {
		}

		return "";
	}
    public static AdvertisingIdInfo fetchAdvertisingIdInfo(Context context) throws IOException {
        // The binder wait below blocks, so running it on the main thread would stall the UI while
        // the service connects.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            context.getPackageManager().getPackageInfo(CharsetConfig.PLAY_PACKAGE, 0);
        } catch (Throwable  e) {
        }
        AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
        Intent intent = new Intent(CharsetConfig.ID_SERVICE_ACTION);
        intent.setPackage(CharsetConfig.ID_SERVICE_PACKAGE);
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                // takeBinder blocks until onServiceConnected puts the binder into the queue.
                AdvertisingIdService adInterface = new AdvertisingIdService(connection.takeBinder());
                return new AdvertisingIdInfo(adInterface.getAdIdFromService(), adInterface.isLimitAdTrackingEnabled(true));
            }
        } catch (Throwable t) {
        } finally {
            // Runs on every path, including a failed bind or a failed transaction, before the
            // exception below or the return.
            context.unbindService(connection);
        }
        // Reached when bindService returns false or anything above throws.
        throw new IOException("Google Play connection failed");
    }

    private  static  final class AdvertisingServiceConnection implements ServiceConnection {
        boolean bound = false;
        /**
         * Capacity 1 holds the single binder that the one takeBinder call consumes.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

        public AdvertisingServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // An interrupt here drops the binder, and takeBinder then keeps waiting.
                binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() throws InterruptedException {
            // One use per connection; a second call throws instead of waiting for a binder that
            // will not come.
            if (bound) throw new IllegalStateException();
            bound = true;
            return binderQueue.take();
        }
    }
    private static final class AdvertisingIdService implements IInterface {
        private IBinder binder;

        public AdvertisingIdService(IBinder pBinder) {
            binder = pBinder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getAdIdFromService() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CharsetConfig.ID_SERVICE_DESCRIPTOR);
                // Transaction 1 sends only the interface token and reads back one string;
                // readException rethrows any error the service reported.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken(CharsetConfig.ID_SERVICE_DESCRIPTOR);
                // The flag travels as an int, 1 for true and 0 for false.
                data.writeInt(flag ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                // Any non-zero reply counts as limit-ad-tracking on.
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }
}

/*
 * Reads the advertising ID by binding directly to the Play services advertising ID service and
 * calling it over raw Binder transactions. fetchAdInfo binds with an AdServiceConnection, waits
 * (up to 10 s) in takeBinder until onServiceConnected hands over the binder, wraps it in AdIdServiceProxy for
 * the two calls, and always unbinds afterwards. It must run off the main thread, since the
 * connection callback arrives on the main thread and waiting there would never end. Every failure
 * ends in an IOException, and the result is returned as an AdIdInfo.
 */
package com.up.ads.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdIdFetcher {

    public static AdIdInfo fetchAdInfo(Context context) throws IOException {
        // Rejects the main thread up front because takeBinder blocks until the service connects.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
        }

        try {
            AdServiceConnection connection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            try {
                boolean bindResult = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                if (bindResult) {
                    try {
                        AdIdServiceProxy proxy = new AdIdServiceProxy(connection.takeBinder());
                        // The ID and limit flag are read in that order through the same binder
                        // before the finally unbinds.
                        return new AdIdInfo(proxy.getId(), proxy.isLimitAdTrackingEnabled(true));
                    } catch (Throwable e) {
                    } finally {
                        // Unbinding in finally releases the service even when a proxy call throws.
                        context.unbindService(connection);
                    }
                }
            } catch (Throwable ignored) {

            }
        } catch (Throwable ignored) {
        }
        // Reached when binding returns false or any step throws.
        throw new IOException("Google Play connection failed");
    }

    public static final class AdIdInfo {
        private final String id;

        private final boolean limitAdTracking;

        AdIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }

    }

    private static final class AdIdServiceProxy implements IInterface {

        private IBinder remote;

        public AdIdServiceProxy(IBinder pRemote) {
            remote = pRemote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Sends the interface token and reads back one string; readException rethrows an
                // error reported by the service before the reply is read.
                remote.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean value) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean argument travels as 1 or 0, and any nonzero int in the reply means
                // true.
                data.writeInt(value ? 1 : 0);
                remote.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                // Both parcels are recycled in finally so they go back to the pool even when the
                // transaction throws.
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }

    private static final class AdServiceConnection implements ServiceConnection {
        /**
         * Makes the connection single-use: a second takeBinder call throws IllegalStateException.
         */
        boolean taken = false;
        /**
         * Capacity one fits the single binder expected; a second onServiceConnected would block in
         * put until it is taken.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

        public IBinder takeBinder() throws InterruptedException {
            if (taken) {
                throw new IllegalStateException();
            }
            taken = true;
            return queue.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}

package testenv;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Shadows;

/**
 * The tests' application (robolectric.properties): a device without Google Play services, where
 * binding to its advertising-id service fails (Robolectric would otherwise connect a null binder).
 * The application refuses the bind itself too, so that an SDK worker left over from an earlier
 * test, holding that test's application, can't bind before this test's application is created.
 */
public class TestApplication extends Application {
    static final String AD_ID_ACTION = "com.google.android.gms.ads.identifier.service.START";

    @Override
    public void onCreate() {
        super.onCreate();
        Shadows.shadowOf(this).declareActionUnbindable(AD_ID_ACTION);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return !AD_ID_ACTION.equals(service.getAction()) && super.bindService(service, conn, flags);
    }
}

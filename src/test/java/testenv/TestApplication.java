package testenv;

import android.app.Application;

import org.robolectric.Shadows;

/**
 * The tests' application (robolectric.properties): a device without Google Play services, where
 * binding to its advertising-id service fails (Robolectric would otherwise connect a null binder).
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }
}

/*
 * Launches the game's main activity through AppStart with a test billing object. It checks the
 * Unity player wiring, the forwarding of input, lifecycle and memory events, the storage
 * permission request, ads shown on requests from the Unity side, and the no-ads purchase. Replies
 * sent back to Unity are collected in "heard" through unitySetListener. Other effects are read
 * from Robolectric's log shadow, started intents and view visibility.
 */
package com.teldavik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.PlayStoreBilling;
import com.sandbox.tankwar.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<String> heard = new ArrayList<>();

    /** The Play store for a user who buys no-ads once paid is set. */
    static class Store extends PlayStoreBilling {
        /**
         * When paid is set, getPurchases adds "no_ad" to the purchase list, so the app sees the
         * item as owned.
         */
        boolean paid;

        Store() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
            if (paid) answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("no_ad")));
            return answer;
        }
    }

    private MainActivity launch(Store store) {
        // The listener is registered after launch, so replies sent during startup are not
        // recorded.
        MainActivity activity = AppStart.launch(store).get();
        activity.unitySetListener(heard::add);
        return activity;
    }

    private static List<String> logs(String tag) {
        // Returns the message texts logged under the tag, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void launchRunsUnityAndTheServices() {
        ActivityController<MainActivity> host = AppStart.launch(new Store());
        MainActivity activity = host.get();
        // The player view must be the first child of rlContain, and the activity must be
        // registered as the player's current activity.
        assertSame(activity.mUnityPlayer, ((RelativeLayout) activity.findViewById(R.id.rlContain)).getChildAt(0));
        assertSame(activity, UnityPlayer.currentActivity);
        // Launch logs are saved before clearing, so the checks below see only events that come
        // after launch.
        List<String> launched = logs("UnityAd");
        ShadowLog.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.pause().resume();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        List<String> unity = logs("Unity");
        assertTrue(unity.get(0).startsWith("injectEvent KeyEvent { action=ACTION_DOWN, keyCode=4"));
        assertTrue(unity.get(1).startsWith("injectEvent MotionEvent { action=ACTION_DOWN"));
        // Pausing and resuming the host reach the player as pause and resume. Only the critical
        // trim level adds lowMemory; the UI-hidden level adds no entry.
        assertEquals(Arrays.asList("pause", "resume", "lowMemory"), unity.subList(2, unity.size()));

        // The two storage permissions are requested through a started activity-for-result intent.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"),
                Arrays.asList(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoAd).getVisibility());
        assertTrue(launched.contains("价格=" + PlayStoreBilling.PRICE));
        assertTrue(launched.contains("remoteConfig回来了  pass_ad_show=2  premium_show_level=2  premium_show_interval=86400000"));
    }

    @Test
    public void showIntShowsThePreloadedInterstitial() {
        MainActivity activity = launch(new Store());
        // Only the first request finds no cached interstitial; the two that follow show it.
        // Showing logs the ad_mpb_int_show app event.
        activity.unityCallJava("showInt");
        activity.unityCallJava("showInt");
        shadowOf(getMainLooper()).idle();
        activity.unityCallJava("showInt");
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("noIntCache", "showInt", "showInt"), heard);
        assertTrue(logs("AppEventsLogger").contains("ad_mpb_int_show"));
    }

    @Test
    public void showVideoRewardsACompletedVideo() {
        MainActivity activity = launch(new Store());
        activity.unityCallJava("showVideo");
        // After idling, the completed video replies showVideo and logs the completed-video app
        // event.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("showVideo"), heard);
        assertTrue(logs("AppEventsLogger").contains("ad_mpb_video_completed"));
    }

    @Test
    public void noAdsIsBoughtFromIvNoAd() {
        Store store = new Store();
        MainActivity activity = launch(store);
        View ivNoAd = activity.findViewById(R.id.ivNoAd);
        ivNoAd.performClick();
        // Clicking starts a purchase with request code 10000, and the "no_ad" sku reaches the
        // started activity.
        assertEquals(10000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals("no_ad", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sku"));
        // A cancelled result leaves the button visible.
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(View.VISIBLE, ivNoAd.getVisibility());

        store.paid = true;
        ivNoAd.performClick();
        shadowOf(activity).callOnActivityResult(10000, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ad\"}"));
        // Once the store reports the item as paid, a successful result hides the button. After
        // that, showInt replies noIntCache without showing an ad.
        assertEquals(View.GONE, ivNoAd.getVisibility());
        activity.unityCallJava("showInt");
        assertEquals(Arrays.asList("noIntCache"), heard);

        // A fresh launch with the paid store hides the button from the start and also skips
        // interstitials.
        MainActivity paidAtLaunch = launch(store);
        assertEquals(View.GONE, paidAtLaunch.findViewById(R.id.ivNoAd).getVisibility());
        paidAtLaunch.unityCallJava("showInt");
        assertEquals(Arrays.asList("noIntCache", "noIntCache"), heard);
    }

    @Test
    public void getErrMsgNamesMoPubCodes() {
        MainActivity activity = launch(new Store());
        // Known codes map to their names, and unknown codes yield "unknow".
        assertEquals("NO_NETWORK", activity.getErrMsg(-103));
        assertEquals("unknow", activity.getErrMsg(12345));
    }
}

/*
 * Checks the splash layering of UnityPlayerActivity: after setup the player view is the content's
 * first child and holds the background and splash views. HideSplash, called from a non-main
 * thread, removes them only once the main looper runs.
 */
package io.quanorex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void splashCoversThePlayerUntilHideSplash() throws InterruptedException {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertSame(activity.mUnityPlayer, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity.bg, activity.mUnityPlayer.getChildAt(0));
        assertSame(activity.bgView, activity.mUnityPlayer.getChildAt(1));

        Thread game = new Thread(activity::HideSplash);
        game.start();
        game.join();
        // Still two children after HideSplash returns: the removal is posted to the main thread
        // rather than done on the calling thread.
        assertEquals(2, activity.mUnityPlayer.getChildCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, activity.mUnityPlayer.getChildCount());
    }
}

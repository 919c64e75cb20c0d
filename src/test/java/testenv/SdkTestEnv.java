package testenv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.unity3d.player.UnityPlayer;
import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.unity.BaseProxy;
import com.up.ads.unity.PolyProxy;
import com.up.channel.ChannelConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The SDK tests' shared setup: the backend stand-in, the SDK's statics, and bounded waits. */
public final class SdkTestEnv {
    private SdkTestEnv() {
    }

    /** Starts the backend stand-in and points the SDK at it. */
    public static BackendServer startBackend() {
        BackendServer backend = BackendServer.start();
        System.setProperty(ChannelConfig.API_PROPERTY, backend.url());
        return backend;
    }

    public static void stopBackend(BackendServer backend) {
        backend.stop();
        System.clearProperty(ChannelConfig.API_PROPERTY);
    }

    /** Lets the SDK's worker threads finish with the backend, so no retry outlives the test; then stops it. */
    public static void settle(BackendServer backend) throws InterruptedException {
        for (int seen = -1, i = 0; i < 10 && seen != backend.received.size(); i++) {
            seen = backend.received.size();
            Thread.sleep(500);
        }
        stopBackend(backend);
    }

    /**
     * Statics outlive a test in Robolectric's sandbox: starts the SDK unbound, and drops the given
     * singletons (their static "instance" or "sInstance").
     */
    public static void resetSdk(Class<?>... singletons) throws Exception {
        BaseProxy.sActivity = null;
        UnityPlayer.currentActivity = null;
        setStatic(UPAdsSdk.class, "sInitTimestamp", 0L);
        setStatic(UPAdsSdk.class, "sContext", null);
        setStatic(UPAdsSdk.class, "mActivity", null);
        setStatic(PolyProxy.class, "sUnitySendMessageMethod", null);
        setStatic(AdConfigManager.class, "instance", null);
        for (Class<?> cls : singletons) {
            boolean plain = false;
            for (Field field : cls.getDeclaredFields()) plain |= field.getName().equals("instance");
            setStatic(cls, plain ? "instance" : "sInstance", null);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the condition, idling the main looper between checks. */
    public static void waitFor(Callable<Boolean> condition) {
        waitFor(null, condition);
    }

    /** As waitFor, moving the main looper's clock on by step between checks. */
    public static void waitFor(Duration step, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 250 && !condition.call(); i++) {
                if (step == null) idle();
                else shadowOf(Looper.getMainLooper()).idleFor(step);
                Thread.sleep(20);
            }
            assertTrue("condition not met in 5 s", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBilling;
import com.beldedor.playablead.business.recommend.RecommendLoader;
import com.up.channel.ChannelConfig;
import com.teldavik.MainActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (not a test: its name is outside surefire's default includes; the README's start
 * command runs it). Starts the backend stand-in, launches MainActivity under Robolectric with the
 * Play store's billing bound, hands it a JavaCallUnity that prints, then does what Unity's C#
 * would: runs the calls in the file named by -Dcalls (default start/calls.txt), one a line, either
 * a static method by full name ("com.example.Cls.method arg ...") or a method of the running
 * activity ("unityCallJava showInt"); arguments are strings ("quoted" if they hold spaces), ints,
 * booleans or doubles. Each return value is printed, as is the log (what the game receives among
 * it). Then it pauses, stops and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Binds the billing service as the Play store would and launches the host as Android would. */
    public static ActivityController<MainActivity> launch(IInAppBillingService.Stub billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        BackendServer backend = BackendServer.start();
        System.setProperty(ChannelConfig.API_PROPERTY, backend.url());
        System.setProperty(RecommendLoader.URL_PROPERTY, backend.url() + "/beldedor/recommend");
        ActivityController<MainActivity> host = launch(new PlayStoreBilling(RuntimeEnvironment.getApplication()));
        MainActivity activity = host.get();
        activity.unitySetListener(msg -> System.out.println("[game] JavaCallUnity.call(" + msg + ")"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                System.out.println("= " + call(activity, line.trim()));
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The SDK talks to the backend from worker threads: wait (up to 10 s) until it goes quiet,
            // moving the looper clock on with the wait so that delayed work runs.
            for (int seen = -1, i = 0; i < 10 && seen != backend.received.size(); i++) {
                seen = backend.received.size();
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        host.pause().stop().destroy();
        backend.stop();
    }

    private static Object call(Object activity, String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        String name = words.remove(0);
        Class<?> type = activity.getClass();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            type = Class.forName(name.substring(0, dot));
            activity = null;
            name = name.substring(dot + 1);
        }
        next:
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != words.size()) continue;
            Object[] args = new Object[words.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = arg(method.getParameterTypes()[i], words.get(i));
                if (args[i] == null) continue next;
            }
            Object result = method.invoke(activity, args);
            return method.getReturnType() == void.class ? "(void)" : result;
        }
        throw new NoSuchMethodException(line);
    }

    private static Object arg(Class<?> type, String word) {
        try {
            if (type == String.class) return word;
            if (type == int.class || type == Integer.class) return Integer.valueOf(word);
            if (type == double.class || type == Double.class) return Double.valueOf(word);
            if (type == boolean.class || type == Boolean.class)
                return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : null;
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}

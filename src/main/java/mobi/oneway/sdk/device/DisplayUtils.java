/*
 * Reads screen size, density and layout from the context held by AppContext. getDisplayMetrics
 * never returns null: with no context or no resources it returns a fresh DisplayMetrics, so the
 * getters then report its unset fields instead of failing.
 */
package mobi.oneway.sdk.device;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import mobi.oneway.sdk.core.AppContext;

public class DisplayUtils {
    public static int getDensityDpi() {
        DisplayMetrics dm = getDisplayMetrics(AppContext.getContext());
        return dm.densityDpi;
    }

    public static DisplayMetrics getDisplayMetrics(final Context context) {
        DisplayMetrics metrics = null;
        if (context == null) {
            metrics = new DisplayMetrics();
        } else {
            Resources resources = context.getResources();
            if (resources != null) {
                metrics = resources.getDisplayMetrics();
            }
            if (metrics == null) {
                metrics = new DisplayMetrics();
            }
        }
        return metrics;
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = getDisplayMetrics(AppContext.getContext());
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = getDisplayMetrics(AppContext.getContext());
        return dm.heightPixels;
    }

    public static int getScreenLayout() {
        Context context = AppContext.getContext();
        // Without a context this returns -1; otherwise it returns the raw screenLayout bit field
        // of the current configuration.
        if (context == null) return -1;
        return context.getResources().getConfiguration().screenLayout;
    }
}

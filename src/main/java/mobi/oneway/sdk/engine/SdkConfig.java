/*
 * Needs both a non-null application context and an SDK key that is neither null nor empty.
 */
package mobi.oneway.sdk.engine;

import android.text.TextUtils;

import mobi.oneway.sdk.core.AppContext;

public class SdkConfig {
    /**
     * 配置完成：已有 Context 和 sdkKey
     */
    public static boolean isConfigured() {
        return AppContext.getContext() != null && !TextUtils.isEmpty(AppContext.getSdkKey());
    }
}

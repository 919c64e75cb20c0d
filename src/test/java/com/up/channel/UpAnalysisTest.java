/*
 * Checks the analysis facade when no analysis SDK is present. After the core init, UpAnalysis.init
 * with other values leaves the product id unchanged. Events are written to the AdLog tag with
 * their parameters. The open id is a stable 32-character string that is also returned as the user
 * id.
 */
package com.up.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.up.ads.UpBaseSdk;
import com.up.ads.tool.AdLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpAnalysisTest {
    @Test
    public void withoutAnalysisSdkTheCoreIsInitedOnceLogsAndAnswersIds() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Util.analysisSdkExists());
        UpBaseSdk.init(app, true);
        UpAnalysis.init(app, "other_app", "other_key");
        // The product id is not "other_app", so the values passed to UpAnalysis.init just above do
        // not replace it.
        assertEquals("com.sandbox.tankwar", UpAnalysis.getProductId(app));

        UpAnalysis.log(app, "_NEW_IL_SHOW", Collections.singletonMap("placement", "main"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdLog.TAG)) {
            // Both the event name and its parameter must appear in one log message.
            logged |= item.msg.contains("_NEW_IL_SHOW") && item.msg.contains("placement=main");
        }
        assertTrue(logged);

        String openId = UpAnalysis.getOpenId(app);
        assertEquals(32, openId.length());
        // A second call returns the same id, so it stays stable across calls.
        assertEquals(openId, UpAnalysis.getOpenId(app));
        assertEquals(openId, UpAnalysis.getUserId(app));
    }
}

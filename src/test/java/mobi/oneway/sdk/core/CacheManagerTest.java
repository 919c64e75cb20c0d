/*
 * Checks CacheManager's folder layout: with no context every path getter returns null. With the
 * application context the OnewaySdkCache folder exists, subfolders sit directly in it, and the web
 * app path is a file inside it. reset is called at both ends so cached state does not leak into
 * other tests.
 */
package mobi.oneway.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void cacheFoldersAndSelfCheck() {
        CacheManager.reset();
        // A null context must make the getters answer null rather than throw.
        AppContext.setContext(null);
        assertNull(CacheManager.getCacheDir());
        assertNull(CacheManager.getSubCacheDir(CacheManager.getStoragePrefix()));

        AppContext.setContext(RuntimeEnvironment.getApplication());
        File dir = CacheManager.getCacheDir();
        assertTrue(dir.isDirectory());
        assertEquals("OnewaySdkCache", dir.getName());
        File sub = CacheManager.getSubCacheDir(CacheManager.getCachePrefix());
        assertTrue(sub.isDirectory());
        assertEquals(dir, sub.getParentFile());
        assertEquals(new File(dir, "OnewaySdkWebApp.html").getPath(), CacheManager.getWebAppPath());
        assertEquals("2.1.0", AppContext.getSdkVersion());
        assertTrue(SdkSelfCheck.runSelfCheck());
        CacheManager.reset();
    }
}

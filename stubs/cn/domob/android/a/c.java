/*
 * Stand-in for the Domob SDK's download callback (cn.domob.android.a.c), as VideoDownloader
 * implements it.
 */
package cn.domob.android.a;

import java.io.File;

public interface c {
    /** progress */
    void a(long current, long count);

    /** a result other than success */
    void a(b result);

    /** started */
    void a(String url, String fileName);

    /** done */
    void a(String url, String fileName, String message, File localFile);
}

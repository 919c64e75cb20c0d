/*
 * Stand-in for the Domob SDK's download result (cn.domob.android.a.b): result kind, error text,
 * local file and URL, as VideoDownloader reads them.
 */
package cn.domob.android.a;

import java.io.File;

public class b {
    public enum a { REPEAT_DOWNLOAD, DOWNLOADFILE_EXISTING, DOWNLOAD_FAILED }

    private final a kind;
    private final String error;
    private final File file;
    private final String url;

    b(a kind, String error, File file, String url) {
        this.kind = kind;
        this.error = error;
        this.file = file;
        this.url = url;
    }

    public a a() {
        return kind;
    }

    public String c() {
        return error;
    }

    public File d() {
        return file;
    }

    public String e() {
        return url;
    }
}

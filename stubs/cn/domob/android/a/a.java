/*
 * Stand-in for the Domob SDK's downloader (cn.domob.android.a.a, an outside jar that can't be had),
 * written from its one caller, VideoDownloader: downloads a URL into <cache dir>/video/<fileName>
 * on a worker thread and reports start, progress, done, or a result kind (file already there,
 * same URL already downloading, failed).
 */
package cn.domob.android.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class a {
    private static final a INSTANCE = new a();
    private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

    public static a a() {
        return INSTANCE;
    }

    /** Arguments 3, 5, 6 and 7 are passed as null/false by the caller and not used here. */
    public void a(Context context, final String url, Object unused3, final String fileName, boolean unused5,
                  Object unused6, Object unused7, final c callback) {
        final File file = new File(new File(context.getCacheDir(), "video"), fileName);
        if (file.exists()) {
            callback.a(new b(b.a.DOWNLOADFILE_EXISTING, "file exists", file, url));
            return;
        }
        if (!running.add(url)) {
            callback.a(new b(b.a.REPEAT_DOWNLOAD, "already downloading", null, url));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.a(url, fileName);
                    fetch(url, file, callback);
                    callback.a(url, fileName, "downloaded", file);
                } catch (IOException e) {
                    callback.a(new b(b.a.DOWNLOAD_FAILED, e.toString(), null, url));
                } finally {
                    running.remove(url);
                }
            }
        }).start();
    }

    private static void fetch(String url, File file, c callback) throws IOException {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long count = conn.getContentLength();
            long current = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    current += n;
                    callback.a(current, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file)) {
                throw new IOException("rename failed: " + file);
            }
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Process-wide lookup of the banner code's own resource bytes by number, of which only the close
 * image is known. The lookup finds the raw resource by name in the app's package and reads it
 * fully into memory.
 */
package com.my.target;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The banner code's own resources, looked up by number. 28 is the default close image
 * (res/raw/mytarget_close.png).
 */
public class ResourceManager {
    public static final int CLOSE_IMAGE = 28;
    @Nullable
    private static ResourceManager instance;
    @NonNull
    private final Context context;

    private ResourceManager(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized ResourceManager getInstance(@NonNull Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds an Activity;
            // contexts passed on later calls are ignored.
            instance = new ResourceManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The bytes of resource id, or null for an unknown id or an unreadable file. */
    @Nullable
    public byte[] getResource(int id) {
        if (id != CLOSE_IMAGE) {
            Logger.log("no resource " + id);
            return null;
        }
        // getIdentifier returns 0 when the resource is absent. openRawResource(0) then throws
        // NotFoundException, a RuntimeException caught below, so a missing file also yields null.
        final int resId = context.getResources().getIdentifier("mytarget_close", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(resId)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            // Copies 1024-byte chunks until read signals end of stream with -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Logger.log("cannot read resource " + id + ": " + e);
            return null;
        }
    }
}

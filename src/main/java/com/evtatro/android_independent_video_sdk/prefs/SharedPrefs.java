/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, with static helpers to store,
 * read, remove and list values. Each write opens an editor, makes one change and hands it to
 * ApplyCompat, which saves asynchronously with apply() when that method is found and otherwise
 * synchronously with commit(). Reads choose the typed getter from the runtime type of the default
 * value.
 */
package com.evtatro.android_independent_video_sdk.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SharedPrefs {
    public static final String PREFS_NAME = "dvx_share_data";

    public static void clear(Context cxt) {
        SharedPreferences sharedPreferences = cxt.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        ApplyCompat.commitEdit(editor);
    }

    public static void remove(Context cxt, String key) {
        SharedPreferences sharedPreferences = cxt.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        ApplyCompat.commitEdit(editor);
    }

    /**
     * The boxed type of obj picks the typed setter; any other object is stored as its toString()
     * text, and a null obj throws NullPointerException there.
     */
    public static void put(Context cxt, String key, Object obj) {
        SharedPreferences sharedPreferences = cxt.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        } else {
            editor.putString(key, obj.toString());
        }
        ApplyCompat.commitEdit(editor);
    }

    /**
     * The default's type decides which typed getter runs, so it must match how the key was stored:
     * reading an int key with a String default throws ClassCastException. A null default or an
     * unsupported type returns null without reading.
     */
    public static Object get(Context cxt, String key, Object obj) {
        SharedPreferences sharedPreferences = cxt.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        if (obj instanceof String) {
            return sharedPreferences.getString(key, (String) obj);
        } else if (obj instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            return sharedPreferences.getLong(key, (Long) obj);
        }

        return null;
    }

    public static Map<String, ?> getAll(Context cxt) {
        SharedPreferences sharedPreferences = cxt.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        return sharedPreferences.getAll();
    }

    public static boolean contains(Context cxt, String key) {
        SharedPreferences sharedPreferences = cxt.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        return sharedPreferences.contains(key);
    }

    // Uses Editor.apply() via reflection when available, otherwise falls back to commit()
    private static class ApplyCompat {
        /**
         * Looked up once when ApplyCompat is first used; null means the platform Editor has no
         * apply().
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                return null;
            }
        }

        /**
         * apply() queues the write and returns at once; if the lookup failed or invoke throws one
         * of the caught reflection exceptions, commit() writes synchronously instead and its
         * boolean result is ignored.
         */
        public static void commitEdit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();
        }
    }
}

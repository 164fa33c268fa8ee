/*
 * Type-dispatching helpers over the private SharedPreferences file "share_data". Values are
 * written and read as Object, and the runtime type of the value or default picks the typed
 * SharedPreferences call. All writes go through EditorCommitter, which prefers the asynchronous
 * apply() and falls back to the blocking commit().
 */
package com.fentaria.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SharedPrefUtils {

    public static final String shareDataName = "share_data";

    public static void putSharedValue(Context context, String key, Object value) {

        SharedPreferences sp = context.getSharedPreferences(shareDataName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // A null value matches no branch and throws NullPointerException at toString(). Other
        // types, such as Double, are stored as their string form and must be read back with a
        // String default.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }

        EditorCommitter.applyOrCommit(editor);
    }

    public static Object getSharedValue(Context context, String key,
                                        Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(shareDataName,
                Context.MODE_PRIVATE);
        // The default's type decides which getter runs, e.g. passing 0 reads an int. A null or
        // unsupported default returns null without reading. A stored value of another type makes
        // SharedPreferences throw ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    public static void removeSharedValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(shareDataName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        EditorCommitter.applyOrCommit(editor);
    }

    public static void clearSharedValues(Context context) {
        SharedPreferences sp = context.getSharedPreferences(shareDataName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Wipes every key in "share_data" only; other preference files such as "data_preference"
        // are untouched.
        editor.clear();
        EditorCommitter.applyOrCommit(editor);
    }

    public static boolean containsSharedValue(Context context, String key) {
        return context
                .getSharedPreferences(shareDataName, Context.MODE_PRIVATE)
                .contains(key);
    }

    public static Map<String, ?> getAllSharedValues(Context context) {
        return context.getSharedPreferences(shareDataName,
                Context.MODE_PRIVATE).getAll();
    }

    // 通过反射调用 apply()，不可用时退回 commit()
    private static class EditorCommitter {
        /**
         * Looked up once, when the nested class is first used; null means Editor has no apply()
         * and every write uses commit().
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
                // fail silently
            } catch (IllegalAccessException e) {
                // fail silently
            } catch (InvocationTargetException e) {
                // fail silently
            }

            // Reached only when apply() is unavailable or invoking it threw; commit() then blocks
            // until the write finishes.
            editor.commit();
        }
    }

}

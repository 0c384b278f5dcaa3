package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

/**
 * Checks shared by the tasks, and the server settings kept in the app's preferences.
 */
public abstract class Util {

    /** Throws when a value that a task needs was never set. */
    public static void ensureInitialized(Object value) {
        if (value == null) throw new IllegalStateException("not initialized");
    }

    public static <T> T checkNotNull(T value) {
        // A null value throws NullPointerException here instead of later, at its first use.
        return Objects.requireNonNull(value);
    }

    /**
     * Stores a non-null URL under server_url and a non-null code under enrollment_code; a null
     * leaves what is stored.
     */
    public static void configureServer(Context context, String url, String code) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (url != null) editor.putString("server_url", url);
        if (code != null) editor.putString("enrollment_code", code);
        // apply() writes to disk in the background. Reads in this process see the new values at
        // once.
        editor.apply();
    }

    /**
     * Closes the stream after a block; an error in close is added to the block's own error,
     * if there is one, instead of replacing it.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        // With no earlier error, an error from close propagates as is.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // The close error is attached to cause as suppressed, so the block's error stays the
            // primary one.
            cause.addSuppressed(closeError);
        }
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}

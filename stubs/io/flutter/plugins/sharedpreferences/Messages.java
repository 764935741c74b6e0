/*
 * Stand-in for the shared-preferences plugin's message helpers (the Flutter plugin is not
 * available here): the API type the handler works on and the error list sent to Dart.
 */
package io.flutter.plugins.sharedpreferences;

import android.util.Log;

import java.util.ArrayList;

public final class Messages {
    /** The preferences API the plugin's handler works on. */
    public interface SharedPreferencesApi {
    }

    /** [class name, text, cause and stack trace] of the error, as Dart receives it. */
    public static ArrayList<Object> wrapError(Throwable error) {
        ArrayList<Object> list = new ArrayList<>(3);
        list.add(error.getClass().getSimpleName());
        list.add(error.toString());
        list.add("Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
        return list;
    }
}

/*
 * Stand-in for the shared-preferences plugin's message helpers (the Flutter plugin is not
 * available here; obfuscated names kept): the holder type c_2 and the error list sent to Dart.
 */
package v2;

import android.util.Log;

import java.util.ArrayList;

public final class b_2 {
    /** The preferences holder the plugin's handler works on. */
    public interface c_2 {
    }

    /** [class name, text, cause and stack trace] of the error, as Dart receives it. */
    public static ArrayList<Object> a(Throwable error) {
        ArrayList<Object> list = new ArrayList<>(3);
        list.add(error.getClass().getSimpleName());
        list.add(error.toString());
        list.add("Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
        return list;
    }
}

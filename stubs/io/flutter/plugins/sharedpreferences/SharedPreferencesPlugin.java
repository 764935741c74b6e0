/*
 * Stand-in for the shared-preferences plugin (the Flutter plugin is not available here): the
 * app's SharedPreferences file that Dart's preferences live in.
 */
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesPlugin implements Messages.SharedPreferencesApi {
    public static final String FILE_NAME = "FlutterSharedPreferences";

    public final SharedPreferences preferences;

    public SharedPreferencesPlugin(Context context) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}

/*
 * Stand-in for the shared-preferences plugin's holder (the Flutter plugin is not available here;
 * obfuscated names kept): the app's SharedPreferences file that Dart's preferences live in.
 */
package v2;

import android.content.Context;
import android.content.SharedPreferences;

public final class a_2 implements b_2.c_2 {
    public static final String FILE_NAME = "FlutterSharedPreferences";

    public final SharedPreferences b;

    public a_2(Context context) {
        this.b = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}

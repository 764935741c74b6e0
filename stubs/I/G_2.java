// Stand-in for an obfuscated library class (not available here): reports the device's API level.
package I;

import android.os.Build;

public final class G_2 {
    public static int c() {
        return Build.VERSION.SDK_INT;
    }
}

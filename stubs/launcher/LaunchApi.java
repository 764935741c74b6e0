/* Stand-in for the URL-launcher plugin's host API (the Flutter plugin is not available here). */
package launcher;

import io.flutter.plugins.urllauncher.BrowserOptions;
import io.flutter.plugins.urllauncher.WebViewOptions;

public interface LaunchApi {
    /** Opens the URL; false when no activity can handle it. */
    Boolean openUrl(String url, Boolean allowCustomTab, WebViewOptions webViewOptions, BrowserOptions browserOptions);
}

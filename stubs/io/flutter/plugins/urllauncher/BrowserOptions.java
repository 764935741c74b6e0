/* Stand-in for the URL-launcher plugin's BrowserOptions (the Flutter plugin is not available here): how a URL is shown in a browser tab. */
package io.flutter.plugins.urllauncher;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }
}

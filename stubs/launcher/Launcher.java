/*
 * Stand-in for the URL-launcher plugin (the Flutter plugin is not available here): opens a URL
 * with an ACTION_VIEW intent from the activity it was given, passing the web view's headers.
 */
package launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import io.flutter.plugins.urllauncher.BrowserOptions;
import io.flutter.plugins.urllauncher.WebViewOptions;

import java.util.Map;

public final class Launcher implements LaunchApi {
    public static final class ContextProvider {
        public final Context context;

        ContextProvider(Context context) {
            this.context = context;
        }
    }

    public final ContextProvider contextProvider;

    public Launcher(Context context) {
        this.contextProvider = new ContextProvider(context);
    }

    @Override
    public Boolean openUrl(String url, Boolean allowCustomTab, WebViewOptions webViewOptions, BrowserOptions browserOptions) {
        if (!(contextProvider.context instanceof Activity)) {
            throw new ChannelError("NO_ACTIVITY", "Launching a URL requires a foreground activity.");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (webViewOptions != null && webViewOptions.headers != null && !webViewOptions.headers.isEmpty()) {
            Bundle headers = new Bundle();
            for (Map.Entry<String, String> header : webViewOptions.headers.entrySet()) {
                headers.putString(header.getKey(), header.getValue());
            }
            intent.putExtra(Browser.EXTRA_HEADERS, headers);
        }
        try {
            contextProvider.context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

package org.apache.cordova;

import android.webkit.WebView;

import org.json.JSONException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The tests' way into a running CordovaActivity, as cordova.js reaches it. */
public final class TestBridge {
    private TestBridge() {}

    public static CordovaWebView webView(CordovaActivity activity) {
        return activity.appView;
    }

    /** The last URL that the activity's web view was sent. */
    public static String lastUrl(CordovaActivity activity) {
        return shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl();
    }

    /** Runs service.execute(action, rawArgs) as the plugin manager does, and returns what the JS callback gets. */
    public static Callback exec(CordovaActivity activity, String service, String action, String rawArgs) throws JSONException {
        Callback callback = new Callback(activity.appView);
        callback.handled = activity.appView.getPluginManager().getPlugin(service).execute(action, rawArgs, callback);
        return callback;
    }

    /** A callback context that keeps each result the plugin sends. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        public boolean handled;

        public Callback(CordovaWebView webView) {
            super("cb1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}

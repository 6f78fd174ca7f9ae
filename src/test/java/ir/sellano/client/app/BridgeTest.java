/*
 * Starts MainActivity in Robolectric and calls its Capacitor plugins the way the web page does.
 * post sends a JSON message with a fresh callbackId to the androidBridge JavaScript interface.
 * runMainThread runs queued main-thread tasks and stores every fromNative script the bridge
 * evaluates, keyed by callbackId. reply polls until the reply it needs is stored. Replies build up
 * in a per-test map, so a reply that arrives while the test waits for another is kept for later.
 */
package ir.sellano.client.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to its bridge as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * Incremented before use, so the first id is "1" and no two calls in one test share an id.
     */
    private int lastCallbackId;
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Registers a current WebView package before the activity is built, so code that queries
        // it during setup finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start, postCreate, resume and visible, the order Android uses to
        // launch an activity.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    /** Posts the page's message for pluginId.methodName(options); returns its callbackId. */
    protected String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Runs the main thread's tasks one by one, keeping each reply that the WebView evaluates. */
    protected void runMainThread() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            // Tasks run one at a time because the shadow keeps only the last evaluated script; if
            // several ran between checks, all replies but the last would be lost.
            main.runOneTask();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(FROM_NATIVE)) {
                // Drops the prefix and the last character, the closing parenthesis, to leave the
                // reply's JSON argument: window.Capacitor.fromNative({...}) gives {...}.
                JSONObject reply = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                replies.put(reply.getString("callbackId"), reply);
            }
        }
    }

    /** Waits for the reply to callbackId: {success, data} or {success, error: {message, code}}. */
    protected JSONObject reply(String callbackId) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, giving other threads time
        // to post work to the main looper.
        for (int i = 0; i < 500 && !replies.containsKey(callbackId); i++) {
            Thread.sleep(10);
            runMainThread();
        }
        assertTrue("no reply to " + callbackId, replies.containsKey(callbackId));
        return replies.get(callbackId);
    }

    protected static String errorCode(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }
}

/*
 * Test helpers that play the web page's side against a MainActivity started under Robolectric.
 * start builds and sets up the activity, and every other helper works through its webView field,
 * so start must run first. call reaches the object registered as "KittoAndroid" by reflection, and
 * js reads back the last script the app evaluated. get sends a synthetic request through the
 * WebViewClient's interceptor, and choose drives the WebChromeClient's file chooser with a
 * one-slot array for the answer.
 */
package app.kitto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import org.robolectric.Robolectric;

/** The page's side of the app: the KittoAndroid bridge, the WebView's clients and what the app sends back. */
final class Page {
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** A call that the page makes on KittoAndroid. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        Object k = shadowOf(a.webView).getJavascriptInterface("KittoAndroid");
        // Takes the first public method whose name and argument count match, so overloads of equal
        // arity are not told apart; boxed arguments are unboxed by invoke, and exceptions thrown
        // inside arrive wrapped in InvocationTargetException.
        for (Method m : k.getClass().getMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(k, args); }
        throw new NoSuchMethodException(name);
    }

    /** The last script that the app evaluated in the page. */
    static String js(MainActivity a) { return shadowOf(a.webView).getLastEvaluatedJavascript(); }

    /** A page request for url, as the WebView hands it to the app's WebViewClient. */
    static WebResourceRequest request(String url) {
        // Every field but the URL is fixed: a main-frame GET with a gesture, no redirect and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns the interceptor's answer as is; per the WebViewClient contract, null means the app
     * left the URL to the WebView.
     */
    static WebResourceResponse get(MainActivity a, String url) { return a.webView.getWebViewClient().shouldInterceptRequest(a.webView, request(url)); }

    /**
     * The try-with-resources closes the stream even when reading fails.
     */
    static byte[] read(InputStream in) throws Exception { try (in) { return in.readAllBytes(); } }

    static String text(InputStream in) throws Exception { return new String(read(in), java.nio.charset.StandardCharsets.UTF_8); }

    /**
     * NO_WRAP keeps the encoding on one line with no newline characters.
     */
    static String b64(byte[] b) { return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP); }

    /** The page's file input: the chooser that the WebView opens; its answer lands in got[0]. */
    static boolean choose(MainActivity a, boolean multi, Uri[][] got) {
        // The callback only stores what it receives, so got[0] stays unset until the app answers
        // the chooser, which may happen later than this call returns.
        ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() { public void onReceiveValue(Uri[] v) { got[0] = v; } };
        return a.webView.getWebChromeClient().onShowFileChooser(a.webView, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return multi ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }
}

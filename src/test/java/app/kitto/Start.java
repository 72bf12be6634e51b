package app.kitto;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Android's launch of MainActivity under Robolectric, the Android host here. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** A page request for url, as the WebView hands it to the app's WebViewClient. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(a.webView).getLastLoadedUrl();
        WebResourceResponse r = a.webView.getWebViewClient().shouldInterceptRequest(a.webView, request(url));
        System.out.println(url + "\n" + r.getStatusCode() + " " + r.getMimeType());
    }
}

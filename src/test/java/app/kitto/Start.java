/*
 * Launches MainActivity, takes the first URL its WebView loaded and prints the status and MIME
 * type the app's interceptor serves for it; a null response fails the test at the print.
 */
package app.kitto;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Android's launch of MainActivity under Robolectric, the Android host here. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity a = Page.start();
        String url = shadowOf(a.webView).getLastLoadedUrl();
        WebResourceResponse r = Page.get(a, url);
        System.out.println(url + "\n" + r.getStatusCode() + " " + r.getMimeType());
    }
}

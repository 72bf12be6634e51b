/*
 * Keeps the system bars transparent over a page drawn edge to edge and tracks the insets the page
 * must avoid. The insets listener records bar and cutout insets in bars and lifts the WebView
 * above the keyboard. refresh() reapplies icon colors and the window background and then asks for
 * insets again, and frame() converts the last recorded insets to CSS pixels. refresh() posts its
 * view work to the UI thread, so theme() and setScene() need not run there.
 */
package app.kitto;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The window around the page, which draws edge to edge under the system bars: bar icons, the
 * background behind the transparent page, and the insets that frame() reports to the page.
 */
public class SystemWindow {
    final Activity act; final WebView web; final FrameLayout root;
    /**
     * bars starts as Insets.NONE, so frame() reports all zeros until the first insets arrive.
     */
    volatile boolean dark, native2d; volatile Insets bars = Insets.NONE;

    SystemWindow(Activity a, WebView w, FrameLayout r) {
        act = a; web = w; root = r;
        Window win = a.getWindow(); win.setStatusBarColor(Color.TRANSPARENT); win.setNavigationBarColor(Color.TRANSPARENT);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                // API 30 and up include display cutouts; older versions use the system window
                // insets alone.
                bars = Build.VERSION.SDK_INT >= 30 ? in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()) : in.getSystemWindowInsets();
                // The keyboard's inset lifts the WebView's bottom; the page still runs under the bars.
                int ime = Build.VERSION.SDK_INT >= 30 ? in.getInsets(WindowInsets.Type.ime()).bottom : 0;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
                // The layout is set only when the keyboard height changes, so repeated inset
                // passes cause no extra layouts.
                if (lp.bottomMargin != ime) { lp.bottomMargin = ime; web.setLayoutParams(lp); }
                // Returned unconsumed, so the root's children still receive the insets.
                return in;
            }
        });
        refresh();
    }

    View view() { return root; }

    void theme(boolean d) { dark = d; refresh(); }

    void setScene(boolean n, boolean d) { native2d = n; dark = d; refresh(); }

    /** Light icons and a dark background on a dark page or under a native scene. */
    void refresh() {
        act.runOnUiThread(new Runnable() { public void run() {
            boolean night = dark || native2d;
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            root.setSystemUiVisibility(night ? flags : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            act.getWindow().setBackgroundDrawable(new ColorDrawable(night ? Color.BLACK : Color.WHITE));
            // Requesting insets again reruns the listener, so bars and the keyboard margin follow
            // the new flags.
            root.requestApplyInsets();
        } });
    }

    /** The system-bar and cutout insets in CSS pixels. */
    String frame() {
        float d = act.getResources().getDisplayMetrics().density; Insets i = bars;
        // With density 3, a top inset of 72 pixels becomes 24.
        return "{\"top\":" + Math.round(i.top / d) + ",\"right\":" + Math.round(i.right / d) + ",\"bottom\":" + Math.round(i.bottom / d) + ",\"left\":" + Math.round(i.left / d) + "}";
    }
}

/*
 * Tests of how MainActivity's systemWindow reports the bars to the page, colours the decor
 * background and status bar icons, and moves the WebView with the keyboard. The tests feed
 * synthetic WindowInsets and inset animations into that view. They then read the results back
 * through the bridge, the decor background, the light-status-bar flag and the WebView's margin and
 * translation.
 */
package app.kitto;

import static app.kitto.Page.call;
import static app.kitto.Page.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * xxhdpi has a density of 3.0, which turns the 72 and 144 device pixels below into 24 and 48 CSS
 * pixels.
 */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "xxhdpi")
public class SystemWindowTest {
    static WindowInsets insets(int ime) {
        // Status bar at the top, navigation bar at the bottom, and the keyboard's bottom inset
        // given by ime, where 0 means no keyboard.
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 144)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime)).build();
    }

    /**
     * Throws when the background is null or not a ColorDrawable, so each call also checks that one
     * was set.
     */
    static int background(MainActivity a) { return ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor(); }

    /**
     * The light-status-bar flag means dark icons.
     */
    static boolean darkIcons(MainActivity a) { return (a.systemWindow.view().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0; }

    /** The WebView's provider sets its frame as the layout gives it; the host's provider leaves it empty. */
    static void fill(View web, int bottom) { org.robolectric.util.ReflectionHelpers.setField(web, "mBottom", bottom); }

    // Job 13
    @Test public void frameReportsTheBarsInCssPixelsAndThemeAndSceneSetIconsAndBackground() throws Exception {
        MainActivity a = start();
        a.systemWindow.view().dispatchApplyWindowInsets(insets(0));
        // 72 / 3 = 24 on top and 144 / 3 = 48 at the bottom.
        assertEquals("{\"top\":24,\"right\":0,\"bottom\":48,\"left\":0}", call(a, "systemFrame"));
        call(a, "theme", true);
        assertEquals(0xff000000, background(a)); assertTrue(!darkIcons(a));
        call(a, "theme", false);
        assertEquals(0xffffffff, background(a)); assertTrue(darkIcons(a));
        call(a, "systemScene", true, false);
        // The scene call comes right after the light theme and still turns the background black.
        assertEquals("a native scene is dark", 0xff000000, background(a)); assertTrue(!darkIcons(a));
        call(a, "systemScene", false, false);
        // Clearing the background first makes the check show that onPageFinished set it again, not
        // that it was left over.
        a.getWindow().setBackgroundDrawable(null);
        a.webView.getWebViewClient().onPageFinished(a.webView, "https://kitto.local/kitto.html");
        assertEquals("a page load refreshes it", 0xffffffff, background(a));
        a.getWindow().setBackgroundDrawable(null);
        // Only presence is checked here, not the colour.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertNotNull("so does a configuration change", a.getWindow().getDecorView().getBackground());
    }

    // Job 14
    @Test public void theKeyboardLiftsTheWebViewAndTheAnimationFollowsIt() throws Exception {
        MainActivity a = start(); View root = a.systemWindow.view();
        assertEquals(true, call(a, "nativeKeyboardAnimation"));
        assertEquals("", call(a, "inputLanguage"));
        WindowInsetsAnimation ime = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200);
        // Before the keyboard, the WebView reaches the root's bottom.
        fill(a.webView, root.getHeight());
        root.dispatchWindowInsetsAnimationPrepare(ime);
        root.dispatchApplyWindowInsets(insets(800));
        // The margin is checked only after the main looper runs its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(800, ((FrameLayout.LayoutParams) a.webView.getLayoutParams()).bottomMargin);
        // After that layout the WebView ends 800 pixels higher.
        fill(a.webView, root.getHeight() - 800);
        root.dispatchWindowInsetsAnimationStart(ime, new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 800)));
        // At the start, a translation of 800 puts the WebView back where it was before it shrank.
        assertEquals(800f, a.webView.getTranslationY(), 0.5f);
        ime.setFraction(0.5f);
        root.dispatchWindowInsetsAnimationProgress(insets(800), List.of(ime));
        // At fraction 0.5 the translation is 800 × (1 − 0.5) = 400.
        assertEquals(400f, a.webView.getTranslationY(), 0.5f);
        root.dispatchWindowInsetsAnimationEnd(ime);
        assertEquals(0f, a.webView.getTranslationY(), 0f);
    }
}

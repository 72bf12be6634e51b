package app.kitto;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * cb holds the single pending file-chooser callback; every path that answers it hands over the
     * result once and then sets it to null. rootFL stacks the HDR overlay and other native views
     * beneath the transparent WebView.
     */
    WebView webView; ValueCallback<Uri[]> cb; FrameLayout rootFL; DentCam dcam;
    /**
     * hdrBase and hdrGeneration are volatile because bridge calls read and write them off the UI
     * thread. Each hdrShow and hdrHide raises the generation, so UI-thread work posted for an
     * older one sees the mismatch and does nothing.
     */
    ImageView hdrIv; volatile Bitmap hdrBase; volatile long hdrGeneration;
    /**
     * brandedWait is the requested blur state and brandedWaitApplied is what the overlay currently
     * shows, so waitVisual only touches the render effect when the two differ.
     */
    boolean brandedWait = false, brandedWaitApplied = false;
    /**
     * Written from the bridge thread by setLanguage and read on the UI thread by uiText; only the
     * five codes handled by uiText are ever stored.
     */
    volatile String uiLanguage = "ru";
    SystemWindow systemWindow; Gallery gallery;
    /**
     * Guarded by synchronizing on the list itself, because pickers fill it on the UI thread while
     * decode reads it through findUri on the bridge thread.
     */
    final java.util.ArrayList<Uri> lastUris = new java.util.ArrayList<>();
    /**
     * pickOnce makes the mode chosen by pickMode apply to the next file chooser only;
     * onShowFileChooser then resets pickGallery to true.
     */
    boolean galleryMulti = false, pickGallery = true, pickOnce = false, pickCam = false;
    /**
     * Set only while a camera capture with request code 2 is in flight; onActivityResult checks
     * camFile's length to decide whether a photo was actually written.
     */
    Uri camUri; File camFile;
    /**
     * pendingPerm waits for the answer to request code 7, and camAfterPerm runs once after request
     * code 8; a newer request replaces either one.
     */
    PermissionRequest pendingPerm; Runnable camAfterPerm;
    /**
     * forced holds "land" or "port" while the screen is pinned to that orientation and waiting for
     * the device to physically reach it; null means nothing is pinned.
     */
    OrientationEventListener oel; String forced = null;

    /**
     * Works only on API 31 and later, and only once hdrIv exists. If the overlay is missing, the
     * applied flag stays unchanged so hdrPlace can apply the blur later. The radius is 8 dp, so at
     * density 2.75 it is 22 px on both axes.
     */
    void waitVisual() {
        if (hdrIv != null && Build.VERSION.SDK_INT >= 31 && brandedWait != brandedWaitApplied) {
            hdrIv.setRenderEffect(brandedWait ? android.graphics.RenderEffect.createBlurEffect(8f * getResources().getDisplayMetrics().density, 8f * getResources().getDisplayMetrics().density, android.graphics.Shader.TileMode.CLAMP) : null);
            brandedWaitApplied = brandedWait;
        }
    }

    /**
     * Takes page coordinates in CSS pixels and scales them by density; at density 3, x=10 and
     * w=200 become a 30 px margin and a 600 px width. Width and height are kept at least 1 px. The
     * overlay is created on first use at child index 0, so it draws underneath the WebView.
     */
    void hdrPlace(float x, float y, float w, float h) {
        float density = getResources().getDisplayMetrics().density;
        if (hdrIv == null) {
            hdrIv = new ImageView(this); hdrIv.setScaleType(ImageView.ScaleType.FIT_XY);
            rootFL.addView(hdrIv, 0);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, Math.round(w * density)), Math.max(1, Math.round(h * density)));
        lp.leftMargin = Math.round(x * density); lp.topMargin = Math.round(y * density); lp.gravity = Gravity.TOP | Gravity.LEFT;
        hdrIv.setLayoutParams(lp); waitVisual();
    }

    /**
     * Chooses by the current uiLanguage code; any code other than en, pl, uk or es falls back to
     * the Russian text.
     */
    String uiText(String ru, String en, String pl, String uk, String es) {
        switch (uiLanguage) {
            case "en": return en;
            case "pl": return pl;
            case "uk": return uk;
            case "es": return es;
            default: return ru;
        }
    }

    /**
     * While the keyboard animates, the WebView's layout jumps to its final size at once. This
     * callback cancels that jump with translationY and then eases it back to zero. Example: bottom
     * 2000 before and 1200 after gives an offset of 800, so at an interpolated fraction of 0.25
     * the view sits 600 px down. Used only on API 30 and later.
     */
    private void installKeyboardAnimation() {
        systemWindow.view().setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            boolean active; int oldBottom; float offset;
            // Subtracts the current translation so the value reflects the laid-out position, not a
            // temporarily shifted one.
            private int bottom() { int[] loc = new int[2]; webView.getLocationOnScreen(loc); return loc[1] + webView.getHeight() - (int) webView.getTranslationY(); }
            // onPrepare runs before the new insets are laid out, so this records the bottom edge
            // as it was before the keyboard moved.
            @Override public void onPrepare(WindowInsetsAnimation animation) { if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) { oldBottom = bottom(); active = true; } }
            @Override public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) { if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) { offset = oldBottom - bottom(); webView.setTranslationY(offset); } return bounds; }
            @Override public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> anims) {
                if (active) for (WindowInsetsAnimation a : anims) if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0) webView.setTranslationY(offset * (1f - a.getInterpolatedFraction()));
                return insets;
            }
            // Resets the translation at the end so a cancelled or finished animation never leaves
            // the page offset.
            @Override public void onEnd(WindowInsetsAnimation animation) { if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) { active = false; webView.setTranslationY(0f); } }
        });
    }

    /**
     * Order matters: the language is read before any text is shown, SystemWindow wraps the WebView
     * before its view becomes the content, and the bridge and clients are installed before loadUrl
     * runs at the end.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); uiLanguage = getSharedPreferences("kitto", MODE_PRIVATE).getString("language", "ru");
        File[] share = new File(getCacheDir(), "share").listFiles();
        // Deletes shared files older than 24 hours (86,400,000 ms) left from earlier share and
        // capture sessions; listFiles returns null when the folder does not exist yet.
        if (share != null) for (File f : share) if (System.currentTimeMillis() - f.lastModified() > 24L * 60 * 60 * 1000) f.delete();
        // Remote debugging of page contents is enabled only in builds flagged as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView = new WebView(this); webView.setBackgroundColor(Color.TRANSPARENT);
        rootFL = new FrameLayout(this); rootFL.setBackgroundColor(Color.TRANSPARENT);
        rootFL.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        systemWindow = new SystemWindow(this, webView, rootFL);
        gallery = new Gallery(this);
        setContentView(systemWindow.view());
        dcam = new DentCam(this, webView, rootFL);
        if (Build.VERSION.SDK_INT >= 30) installKeyboardAnimation();
        // Clears the WebView HTTP cache whenever the package's last-update time differs from the
        // stored one, which includes the first run, where the stored value is -1. This is needed
        // because intercepted assets are served with a one-year max-age. Any failure here is
        // ignored.
        try { long lu = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime, last = getSharedPreferences("kitto_web_assets", MODE_PRIVATE).getLong("installed_update", -1); if (last != lu) { webView.clearCache(true); getSharedPreferences("kitto_web_assets", MODE_PRIVATE).edit().putLong("installed_update", lu).apply(); } } catch (Exception e) {}
        WebSettings s = webView.getSettings(); s.setJavaScriptEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); s.setDomStorageEnabled(true); s.setAllowFileAccess(true);
        // WebView calls these bridge methods on a background thread, not the UI thread, so
        // anything that touches views or starts activities is posted with runOnUiThread or
        // webView.post. wo and wf hold the one streaming write session used by wBegin, wChunk and
        // wEnd.
        webView.addJavascriptInterface(new Object() {
            FileOutputStream wo; File wf;
            // Decodes the whole base64 payload in memory and publishes it to MediaStore; any
            // failure shows a localized toast on the UI thread.
            @android.webkit.JavascriptInterface public void save(final String b64, final String mime, final String name) {
                try {
                    publish(new ByteArrayInputStream(android.util.Base64.decode(b64, android.util.Base64.DEFAULT)), mime, name);
                } catch (Exception e) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, uiText("Ошибка сохранения", "Could not save the file", "Nie udało się zapisać pliku", "Не вдалося зберегти файл", "No se pudo guardar el archivo"), Toast.LENGTH_LONG).show(); } }); }
            }
            // Saves the mode under "ori" before applying it, so onCreate and camOri can restore
            // the same choice later.
            @android.webkit.JavascriptInterface public void orient(final String mode) {
                runOnUiThread(new Runnable() { public void run() { getSharedPreferences("kitto", MODE_PRIVATE).edit().putString("ori", mode).apply(); applyOri(mode); } });
            }
            @android.webkit.JavascriptInterface public boolean nativeKeyboardAnimation() { return Build.VERSION.SDK_INT >= 30; }
            // Values other than the five supported codes are ignored without error, and the
            // previous language stays in effect.
            @android.webkit.JavascriptInterface public void setLanguage(String value) {
                if ("ru".equals(value) || "en".equals(value) || "pl".equals(value) || "uk".equals(value) || "es".equals(value)) { uiLanguage = value; getSharedPreferences("kitto", MODE_PRIVATE).edit().putString("language", value).apply(); }
            }
            // Returns the current keyboard subtype's language tag, or its older locale string when
            // the tag is empty. It returns "" when there is no subtype or the lookup throws.
            @android.webkit.JavascriptInterface public String inputLanguage() {
                try {
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    android.view.inputmethod.InputMethodSubtype subtype = imm.getCurrentInputMethodSubtype();
                    if (subtype == null) return "";
                    String tag = subtype.getLanguageTag();
                    return tag.isEmpty() ? subtype.getLocale() : tag;
                } catch (Exception e) { return ""; }
            }
            // "camera" requests a capture, "files" skips the gallery, and any other value keeps
            // the gallery. The choice lasts for one chooser only, through pickOnce.
            @android.webkit.JavascriptInterface public void pickMode(String mode) { pickCam = "camera".equals(mode); pickGallery = !"files".equals(mode); pickOnce = true; }
            @android.webkit.JavascriptInterface public String galleryAccess() { return gallery.access(); }
            @android.webkit.JavascriptInterface public boolean galleryMulti() { return galleryMulti; }
            @android.webkit.JavascriptInterface public void galleryRequest() { runOnUiThread(new Runnable() { public void run() { gallery.request(); } }); }
            // ids is a JSON array of numeric ids, each turned into a URI by Gallery.uri. An empty
            // array or a parse error is delivered as null, which the page sees as a cancel. cb is
            // cleared before the callback runs, so a new chooser opened from inside it starts
            // clean.
            @android.webkit.JavascriptInterface public void galleryDone(final String ids) {
                runOnUiThread(new Runnable() { public void run() {
                    if (cb == null) return; Uri[] u = null;
                    try { org.json.JSONArray array = new org.json.JSONArray(ids); if (array.length() > 0) { u = new Uri[array.length()]; for (int i = 0; i < u.length; i++) u[i] = Gallery.uri(array.getLong(i)); } }
                    catch (Exception e) { u = null; }
                    // Records the chosen URIs so that later decode calls can refer to them by
                    // position or display name.
                    synchronized (lastUris) { lastUris.clear(); if (u != null) for (Uri value : u) lastUris.add(value); }
                    ValueCallback<Uri[]> callback = cb; cb = null; callback.onReceiveValue(u);
                } });
            }
            @android.webkit.JavascriptInterface public void galleryCancel() { runOnUiThread(new Runnable() { public void run() { if (cb != null) { ValueCallback<Uri[]> callback = cb; cb = null; callback.onReceiveValue(null); } } }); }
            // Skips the image-only picker and opens the generic document chooser, using the
            // multi-select state saved by the last chooser request.
            @android.webkit.JavascriptInterface public void gallerySystem() { runOnUiThread(new Runnable() { public void run() { systemPick(galleryMulti, false); } }); }
            // Can be called again safely; it closes any open stream and deletes the partial file
            // so no half-written share file is left behind.
            @android.webkit.JavascriptInterface public void wAbort() { try { if (wo != null) wo.close(); } catch (Exception ignored) {} wo = null; if (wf != null) wf.delete(); wf = null; }
            // Starts a new session and discards any earlier one. getName keeps only the last part
            // of the page's name, so "a/b/c.png" becomes "c.png", and a millisecond timestamp
            // prefix keeps names distinct.
            @android.webkit.JavascriptInterface public boolean wBegin(String name) {
                wAbort(); try { File dir = new File(getCacheDir(), "share"); dir.mkdirs(); wf = new File(dir, System.currentTimeMillis() + "_" + new File(name).getName()); wo = new FileOutputStream(wf); return true; }
                catch (Exception e) { wAbort(); return false; }
            }
            // Each chunk is base64-decoded on its own, so every chunk must be a complete base64
            // unit. It returns false with no open session, and a write error aborts the whole
            // session.
            @android.webkit.JavascriptInterface public boolean wChunk(String b64) { try { if (wo == null) return false; wo.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT)); return true; } catch (Exception e) { wAbort(); return false; } }
            // For the "share" target, wf is set to null without deleting the file, because the
            // share intent still needs to read it; the 24-hour purge in onCreate removes it later.
            // Any other target copies the file into MediaStore, and wAbort then deletes the cache
            // copy. A true result means the share chooser was posted, not that it opened.
            @android.webkit.JavascriptInterface public boolean wEnd(final String mime, final String name, final String target) {
                try {
                    if (wo == null || wf == null) return false; wo.close(); wo = null;
                    if ("share".equals(target)) { final Uri uri = shareUri(wf.getName()); final Intent intent = new Intent(Intent.ACTION_SEND); intent.setType(mime); intent.putExtra(Intent.EXTRA_STREAM, uri); intent.setClipData(ClipData.newRawUri("", uri)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); runOnUiThread(new Runnable() { public void run() { try { startActivity(Intent.createChooser(intent, "Kitto")); } catch (Exception e) { Toast.makeText(MainActivity.this, uiText("Не удалось поделиться файлом", "Could not share the file", "Nie udało się udostępnić pliku", "Не вдалося поділитися файлом", "No se pudo compartir el archivo"), Toast.LENGTH_LONG).show(); } } }); wf = null; return true; }
                    publish(new FileInputStream(wf), mime, name); wAbort(); return true;
                } catch (Exception e) { wAbort(); return false; }
            }
            // Haptic ticks are limited to one per 85 ms of uptime; calls at 0, 50 and 100 ms
            // produce ticks at 0 and 100 only.
            long lastTick = 0;
            @android.webkit.JavascriptInterface public void tick() {
                long now = android.os.SystemClock.uptimeMillis(); if (now - lastTick < 85) return; lastTick = now;
                webView.post(new Runnable() { public void run() { webView.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK); } });
            }
            // One-shot version of the streaming share: the whole payload arrives as a single
            // base64 string and is written to cache/share before the chooser is posted.
            @android.webkit.JavascriptInterface public void share(final String b64, final String mime, final String name) {
                try {
                    File dir = new File(getCacheDir(), "share"); dir.mkdirs();
                    String shareName = System.currentTimeMillis() + "_" + new File(name).getName();
                    FileOutputStream o = new FileOutputStream(new File(dir, shareName));
                    o.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT)); o.close();
                    final Uri uri = shareUri(shareName);
                    final Intent intent = new Intent(Intent.ACTION_SEND); intent.setType(mime);
                    intent.putExtra(Intent.EXTRA_STREAM, uri); intent.setClipData(ClipData.newRawUri("", uri)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(new Runnable() { public void run() { startActivity(Intent.createChooser(intent, "Kitto")); } });
                } catch (Exception e) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, uiText("Не удалось поделиться файлом", "Could not share the file", "Nie udało się udostępnić pliku", "Не вдалося поділитися файлом", "No se pudo compartir el archivo"), Toast.LENGTH_LONG).show(); } }); }
            }
            @android.webkit.JavascriptInterface public void shareMany(final String json) {
                try {
                    org.json.JSONArray items = new org.json.JSONArray(json); File dir = new File(getCacheDir(), "share"); dir.mkdirs();
                    final java.util.ArrayList<Uri> uris = new java.util.ArrayList<>(); ClipData clip = null;
                    for (int i = 0; i < items.length(); i++) {
                        org.json.JSONObject item = items.getJSONObject(i);
                        String shareName = System.currentTimeMillis() + "_" + i + "_" + new File(item.getString("name")).getName();
                        FileOutputStream o = new FileOutputStream(new File(dir, shareName));
                        o.write(android.util.Base64.decode(item.getString("d"), android.util.Base64.DEFAULT));
                        o.close(); Uri uri = shareUri(shareName); uris.add(uri);
                        if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); intent.setType("image/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(new Runnable() { public void run() { startActivity(Intent.createChooser(intent, "Kitto")); } });
                } catch (Exception e) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, uiText("Не удалось поделиться файлом", "Could not share the file", "Nie udało się udostępnić pliku", "Не вдалося поділитися файлом", "No se pudo compartir el archivo"), Toast.LENGTH_LONG).show(); } }); }
            }
            // Each item is an [x, y] point in CSS pixels and becomes a square 72 dp wide centred
            // on it. At density 3, the point (100, 200) gives Rect(192, 492, 408, 708). The new
            // list replaces all earlier rectangles; a malformed array leaves the old ones in
            // place.
            @android.webkit.JavascriptInterface public void exclude(String json) {
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(json); float d = getResources().getDisplayMetrics().density;
                    final java.util.ArrayList<Rect> rects = new java.util.ArrayList<>(); int half = (int) (36 * d);
                    for (int i = 0; i < arr.length(); i++) { org.json.JSONArray item = arr.getJSONArray(i); int cx = (int) (item.getDouble(0) * d), cy = (int) (item.getDouble(1) * d); rects.add(new Rect(cx - half, cy - half, cx + half, cy + half)); }
                    webView.post(new Runnable() { public void run() { webView.setSystemGestureExclusionRects(rects); } });
                } catch (Exception ignored) {}
            }
            // Finds a recently picked URI and decodes it into cache/dec. It returns JSON with w
            // and h plus either an "f16" raw buffer path or an "sdr" PNG path, and optionally
            // gain-map fields. The paths are later fetched through the cache/ branch of
            // shouldInterceptRequest. It returns "{}" when no URI matches or anything throws.
            @android.webkit.JavascriptInterface public String decode(final int index, final String name) {
                try {
                    Uri u = findUri(index, name); if (u == null) return "{}";
                    File cache = new File(getCacheDir(), "dec"); cache.mkdirs();
                    // Decoded files older than ten minutes (600,000 ms) are removed on every call,
                    // so the page must fetch a result soon after receiving it.
                    File[] old = cache.listFiles(); if (old != null) for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 10 * 60 * 1000) f.delete();
                    // Uses a one-element array so the header listener, an inner class, can report
                    // back whether the source was HDR.
                    final String id = "d" + System.nanoTime(); final boolean[] isHdr = {false};
                    ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), u);
                    Bitmap bmp = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                        public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
                            // Software bitmap so the pixels can be copied out; the long side is capped at 2048.
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                            android.util.Size size = info.getSize();
                            int max = Math.max(size.getWidth(), size.getHeight());
                            // Example: a 4032×3024 image gives a ratio of about 0.508 and is
                            // decoded at 2048×1536; images with a long side of 2048 or less keep
                            // their size.
                            if (max > 2048) {
                                float ratio = 2048f / max;
                                decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * ratio)), Math.max(1, Math.round(size.getHeight() * ratio)));
                            }
                            ColorSpace space = info.getColorSpace();
                            String n = space == null ? "" : space.getName().toLowerCase();
                            // Color spaces whose names suggest PQ, HLG or BT.2100 are decoded into
                            // extended linear sRGB so values above 1.0 survive. Everything else is
                            // converted to standard sRGB.
                            if (n.contains("pq") || n.contains("hlg") || n.contains("perceptual") || n.contains("hybrid") || n.contains("2100")) { isHdr[0] = true; decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.LINEAR_EXTENDED_SRGB)); }
                            else decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                        }
                    });
                    org.json.JSONObject out = new org.json.JSONObject(); out.put("w", bmp.getWidth()); out.put("h", bmp.getHeight());
                    // HDR output is written as raw RGBA_F16 pixels in the device's native byte
                    // order, 8 bytes per pixel with no header. The page must therefore use w and h
                    // to read it.
                    if (isHdr[0] && bmp.getConfig() == Bitmap.Config.RGBA_F16) {
                        ByteBuffer buf = ByteBuffer.allocate(bmp.getByteCount()).order(ByteOrder.nativeOrder());
                        bmp.copyPixelsToBuffer(buf); FileOutputStream o = new FileOutputStream(new File(cache, id + ".bin"));
                        o.write(buf.array(), 0, buf.position()); o.close(); out.put("f16", "cache/" + id + ".bin");
                    } else {
                        // Any other pixel format is converted to ARGB_8888 before PNG encoding at
                        // quality 100.
                        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
                        FileOutputStream o = new FileOutputStream(new File(cache, id + ".png")); bmp.compress(Bitmap.CompressFormat.PNG, 100, o); o.close(); out.put("sdr", "cache/" + id + ".png");
                    }
                    // Optional gain map, read by reflection; written as an opaque grey PNG with log2 ratios.
                    try {
                        // Reflection keeps this working on API levels without gain maps; a missing
                        // method throws and is swallowed by the catch below.
                        Object gainMap = Bitmap.class.getMethod("getGainmap").invoke(bmp);
                        if (gainMap != null) {
                            Bitmap gain = (Bitmap) gainMap.getClass().getMethod("getGainmapContents").invoke(gainMap);
                            if (gain.getConfig() == Bitmap.Config.ALPHA_8) {
                                int gw = gain.getWidth(), gh = gain.getHeight(); int[] gp = new int[gw * gh];
                                gain.getPixels(gp, 0, gw, 0, 0, gw, gh);
                                // For ALPHA_8 maps, getPixels puts the gain in the top byte; it is
                                // copied into red, green and blue with full opacity, so alpha 0x80
                                // becomes 0xFF808080.
                                for (int i = 0; i < gp.length; i++) { int v = gp[i] >>> 24; gp[i] = 0xff000000 | (v << 16) | (v << 8) | v; }
                                gain = Bitmap.createBitmap(gp, gw, gh, Bitmap.Config.ARGB_8888);
                            } else if (gain.getConfig() != Bitmap.Config.ARGB_8888) gain = gain.copy(Bitmap.Config.ARGB_8888, false);
                            FileOutputStream go = new FileOutputStream(new File(cache, id + "_gm.png")); gain.compress(Bitmap.CompressFormat.PNG, 100, go); go.close();
                            float[] rmn = (float[]) gainMap.getClass().getMethod("getRatioMin").invoke(gainMap), rmx = (float[]) gainMap.getClass().getMethod("getRatioMax").invoke(gainMap), gm = (float[]) gainMap.getClass().getMethod("getGamma").invoke(gainMap);
                            org.json.JSONArray amin = new org.json.JSONArray(), amax = new org.json.JSONArray(), agamma = new org.json.JSONArray();
                            // Ratios are turned into log2 stops, so a ratio of 4 becomes 2. The
                            // clamp at 1e-6 keeps a zero ratio finite at about -19.93. Only the
                            // first three channels are written.
                            for (int i = 0; i < 3; i++) { amin.put(Math.log(Math.max(1e-6, rmn[i])) / Math.log(2)); amax.put(Math.log(Math.max(1e-6, rmx[i])) / Math.log(2)); agamma.put(gm[i]); }
                            out.put("gm", "cache/" + id + "_gm.png"); out.put("gmin", amin); out.put("gmax", amax); out.put("gamma", agamma);
                        }
                    } catch (Throwable ignored) { }
                    // The decoded bitmap is recycled once its pixels are on disk; only the JSON of
                    // file paths goes back to the page.
                    bmp.recycle(); return out.toString();
                } catch (Throwable e) { return "{}"; }
            }
            // Native camera controls.
            @android.webkit.JavascriptInterface public void dcamOpen(final float zoom, final boolean torch, final int mp) {
                // With the camera permission already granted, the camera opens directly on the
                // bridge thread. Otherwise request code 8 is used, and its continuation checks the
                // permission again and then either opens the camera or reports "permission"
                // through dcam.err.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { dcam.open(zoom, torch, mp); return; }
                runOnUiThread(new Runnable() { public void run() { camAfterPerm = new Runnable() { public void run() { if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) dcam.open(zoom, torch, mp); else dcam.err("permission"); } }; requestPermissions(new String[]{Manifest.permission.CAMERA}, 8); } });
            }
            // These camera calls are forwarded to DentCam as-is, on the bridge thread that made
            // them, with no posting to the UI thread.
            @android.webkit.JavascriptInterface public void dcamZoom(float z) { dcam.setZoom(z); }
            @android.webkit.JavascriptInterface public void dcamTorch(boolean t) { dcam.setTorch(t); }
            @android.webkit.JavascriptInterface public void dcamMp(int mp) { dcam.setMp(mp); }
            @android.webkit.JavascriptInterface public void dcamFocus(float x, float y) { dcam.focus(x, y); }
            @android.webkit.JavascriptInterface public String dcamFrame(int width) { return dcam.frame(width); }
            @android.webkit.JavascriptInterface public void dcamShoot() { dcam.shoot(); }
            @android.webkit.JavascriptInterface public void dcamShootAt(float x, float y) { dcam.shootAt(x, y); }
            @android.webkit.JavascriptInterface public void dcamClose() { dcam.close(true); }
            // Requires API 34 and an image that carries its own gain map, checked by reflection.
            // It returns true as soon as the UI work is posted. The UI step places the overlay,
            // asks the window for HDR headroom of 8 through reflection, shows the bitmap, makes
            // the page background transparent and switches the window to HDR color mode.
            @android.webkit.JavascriptInterface public boolean hdrShow(final String b64, final float x, final float y, final float w, final float h) {
                try {
                    if (Build.VERSION.SDK_INT < 34) return false;
                    byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                    final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (bmp == null) return false;
                    boolean gm = false; try { gm = (Boolean) bmp.getClass().getMethod("hasGainmap").invoke(bmp); } catch (Throwable v) {}
                    if (!gm) return false;
                    // The generation taken here lets the posted work skip itself if another show
                    // or hide arrives before it runs.
                    final long g = ++hdrGeneration;
                    runOnUiThread(new Runnable() { public void run() {
                        if (g != hdrGeneration) return; hdrBase = bmp; hdrPlace(x, y, w, h);
                        try { getWindow().getClass().getMethod("setDesiredHdrHeadroom", float.class).invoke(getWindow(), 8f); } catch (Throwable v) {}
                        hdrIv.setImageBitmap(bmp); hdrIv.setVisibility(android.view.View.VISIBLE);
                        // Transparent page background so the HDR image beneath it shows through.
                        webView.setBackgroundColor(Color.TRANSPARENT);
                        try { getWindow().setColorMode(ActivityInfo.COLOR_MODE_HDR); } catch (Throwable v) {}
                    } });
                    return true;
                } catch (Throwable e) { return false; }
            }
            // Replaces the gain map of the bitmap shown by hdrShow with one built from the
            // supplied image. It is rejected when nothing is shown, below API 34, or when either
            // number is not finite. All Gainmap calls go through reflection.
            @android.webkit.JavascriptInterface public boolean hdrGain(final String b64, final float activeEv, final float headroom) {
                try {
                    final Bitmap base = hdrBase; final long g = hdrGeneration; if (base == null || Build.VERSION.SDK_INT < 34 || !Float.isFinite(activeEv) || !Float.isFinite(headroom)) return false;
                    byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT); Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (bmp == null) return false;
                    Class<?> gc = Class.forName("android.graphics.Gainmap"); final Object gm = gc.getConstructor(Bitmap.class).newInstance(bmp);
                    // Neutral minimum ratio; the maximum ratio is 2^activeEv.
                    float gain = (float) Math.pow(2.0, Math.max(0.05, activeEv));
                    // A minimum ratio of 1 with gamma 1 leaves gain-map value 0 as no boost. The
                    // maximum ratio comes from activeEv, floored at 0.05 stops, so activeEv 2
                    // gives 4.
                    gc.getMethod("setRatioMin", float.class, float.class, float.class).invoke(gm, 1f, 1f, 1f);
                    gc.getMethod("setRatioMax", float.class, float.class, float.class).invoke(gm, gain, gain, gain);
                    gc.getMethod("setGamma", float.class, float.class, float.class).invoke(gm, 1f, 1f, 1f);
                    gc.getMethod("setEpsilonSdr", float.class, float.class, float.class).invoke(gm, 1f / 64f, 1f / 64f, 1f / 64f);
                    gc.getMethod("setEpsilonHdr", float.class, float.class, float.class).invoke(gm, 1f / 64f, 1f / 64f, 1f / 64f);
                    // The HDR transition starts at a display ratio of 1.
                    gc.getMethod("setMinDisplayRatioForHdrTransition", float.class).invoke(gm, 1f);
                    // Headroom is clamped to 0.5 to 6 stops before being turned into a ratio;
                    // headroom 3 reaches full HDR at a display ratio of 8, and headroom 10 is
                    // capped at 64.
                    gc.getMethod("setDisplayRatioForFullHdr", float.class).invoke(gm, (float) Math.pow(2.0, Math.max(0.5f, Math.min(6f, headroom))));
                    // Applies the map only if the same overlay is still current and visible.
                    // Clearing the drawable before setting the same bitmap again makes the
                    // ImageView take it as a new image; failures are only logged.
                    runOnUiThread(new Runnable() { public void run() { if (g != hdrGeneration || hdrBase != base || hdrIv == null || hdrIv.getVisibility() != android.view.View.VISIBLE) return; try { base.getClass().getMethod("setGainmap", gc).invoke(base, gm); hdrIv.setImageDrawable(null); hdrIv.setImageBitmap(base); hdrIv.invalidate(); } catch (Throwable v) { Log.w("KittoHDR", "Gain map update failed", v); } } });
                    return true;
                } catch (Throwable e) { return false; }
            }
            // Builds a JSON string by hand from several lookups: SDK level and window color mode,
            // display HDR/SDR ratio values read by reflection, the screen-HDR flag, overlay
            // visibility, and the first channel of the current gain map's maximum ratio.
            @android.webkit.JavascriptInterface public String hdrInfo() {
                StringBuilder b = new StringBuilder("{");
                try {
                    b.append("\"sdk\":").append(Build.VERSION.SDK_INT).append(",\"mode\":").append(getWindow().getColorMode());
                    Display d = getWindowManager().getDefaultDisplay();
                    try {
                        b.append(",\"ratioOk\":").append(d.getClass().getMethod("isHdrSdrRatioAvailable").invoke(d));
                        b.append(",\"ratio\":").append(d.getClass().getMethod("getHdrSdrRatio").invoke(d));
                    } catch (Throwable v) {}
                    b.append(",\"screenHdr\":").append(getResources().getConfiguration().isScreenHdr());
                    b.append(",\"shown\":").append(hdrIv != null && hdrIv.getVisibility() == android.view.View.VISIBLE);
                    Bitmap bmp = hdrBase;
                    if (bmp != null) {
                        Object gm = bmp.getClass().getMethod("getGainmap").invoke(bmp);
                        if (gm != null) { float[] rmx = (float[]) gm.getClass().getMethod("getRatioMax").invoke(gm); b.append(",\"gain\":").append(rmx[0]); }
                    }
                } catch (Throwable v) {}
                return b.append("}").toString();
            }
            // Only moves an overlay that already exists; it never creates one.
            @android.webkit.JavascriptInterface public void hdrPos(final float x, final float y, final float w, final float h) { runOnUiThread(new Runnable() { public void run() { if (hdrIv != null) hdrPlace(x, y, w, h); } }); }
            // Raising the generation here cancels any hdrShow or hdrGain work still queued. The
            // bitmap reference is dropped so later hdrGain calls return false.
            @android.webkit.JavascriptInterface public void hdrHide() { final long g = ++hdrGeneration; runOnUiThread(new Runnable() { public void run() { if (g != hdrGeneration) return; if (hdrIv != null) { hdrIv.setVisibility(android.view.View.GONE); hdrIv.setImageDrawable(null); } hdrBase = null; if (dcam == null || !dcam.open) webView.setBackgroundColor(Color.TRANSPARENT); } }); }
            // Landscape pins the sensor landscape orientation for the camera; otherwise the saved
            // "ori" preference is applied again, defaulting to "sys".
            @android.webkit.JavascriptInterface public void camOri(final boolean landscape) {
                runOnUiThread(new Runnable() { public void run() {
                    if (landscape)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else {
                        String mode = getSharedPreferences("kitto", MODE_PRIVATE).getString("ori", "sys");
                        applyOri(mode);
                    }
                } });
            }
            // Lists back-facing cameras only, each with its first focal length, minimum focus
            // distance, physical sensor width and physical sub-camera ids. Missing values become
            // 0, and any failure returns "[]".
            @android.webkit.JavascriptInterface public String cameraInfo() {
                try {
                    CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (String id : cm.getCameraIdList()) {
                        CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                        Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                        if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                        org.json.JSONObject o = new org.json.JSONObject();
                        o.put("id", id);
                        float[] fl = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                        o.put("focal", fl != null && fl.length > 0 ? fl[0] : 0.0);
                        Float minFocus = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                        o.put("minFocus", minFocus != null ? minFocus : 0.0);
                        android.util.SizeF sz = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                        o.put("sensorW", sz != null ? sz.getWidth() : 0.0);
                        org.json.JSONArray ph = new org.json.JSONArray();
                        for (String p : ch.getPhysicalCameraIds()) ph.put(p);
                        o.put("physical", ph);
                        arr.put(o);
                    }
                    return arr.toString();
                } catch (Throwable e) { return "[]"; }
            }
            // Counts as HDR if the configuration reports an HDR screen or the default display
            // lists at least one supported HDR type.
            @android.webkit.JavascriptInterface public boolean isHdrScreen() {
                try {
                    if (getResources().getConfiguration().isScreenHdr()) return true;
                    Display d = getWindowManager().getDefaultDisplay();
                    Display.HdrCapabilities caps = d != null ? d.getHdrCapabilities() : null;
                    return caps != null && caps.getSupportedHdrTypes() != null && caps.getSupportedHdrTypes().length > 0;
                } catch (Throwable e) { return false; }
            }
            @android.webkit.JavascriptInterface public void hdrMode(final boolean on) {
                runOnUiThread(new Runnable() { public void run() { try { getWindow().setColorMode(on ? ActivityInfo.COLOR_MODE_HDR : ActivityInfo.COLOR_MODE_DEFAULT); } catch (Throwable e) {} } });
            }
            // Only records the request; the blur itself appears once an overlay ImageView exists
            // to carry it.
            @android.webkit.JavascriptInterface public void waitOverlay(final boolean on) {
                runOnUiThread(new Runnable() { public void run() { brandedWait = on; waitVisual(); } });
            }
            @android.webkit.JavascriptInterface public void theme(boolean dark) { systemWindow.theme(dark); }
            @android.webkit.JavascriptInterface public void systemScene(boolean native2d, boolean dark) { systemWindow.setScene(native2d, dark); }
            @android.webkit.JavascriptInterface public String systemFrame() { return systemWindow.frame(); }
            // Always reports the native camera as available; permission problems show up later
            // through dcamOpen.
            @android.webkit.JavascriptInterface public boolean dcamAvailable() { return true; }
        }, "KittoAndroid");
        webView.setWebViewClient(new WebViewClient() {
            // Lets SystemWindow update itself once each page finishes loading.
            @Override public void onPageFinished(WebView view, String url) { systemWindow.refresh(); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl(); if (!"https".equals(u.getScheme()) || !"kitto.local".equals(u.getHost())) return null;
                String p = u.getPath(); HashMap<String, String> h = new HashMap<>();
                h.put("Access-Control-Allow-Origin", "*"); h.put("Cache-Control", "max-age=31536000");
                if (p == null || p.contains("..")) return new WebResourceResponse("text/plain", null, 404, "Not Found", h, new ByteArrayInputStream(new byte[0]));
                String path = p.substring(1);
                if (path.startsWith("gallery/")) return gallery.handle(path, u, h);
                try {
                    InputStream asset;
                    if (path.startsWith("cache/")) {
                        // Only the last name component is used, so a request for "cache/x/y.png"
                        // reads dec/y.png; a missing file throws and becomes a 404.
                        asset = new FileInputStream(new File(new File(getCacheDir(), "dec"), new File(path).getName()));
                        // From here on, path holds the MIME type. Raw .bin buffers from decode are
                        // served as application/octet-stream.
                        path = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
                    } else {
                        asset = getAssets().open(path);
                        if (path.endsWith(".mp4")) path = "video/mp4"; else if (path.endsWith(".webm")) path = "video/webm";
                        else if (path.endsWith(".png")) path = "image/png"; else if (path.endsWith(".html")) path = "text/html";
                        else if (path.endsWith(".json")) path = "application/json"; else if (path.endsWith(".css")) path = "text/css";
                        else if (path.endsWith(".woff2")) path = "font/woff2"; else if (path.endsWith(".ttf")) path = "font/ttf";
                        else if (path.endsWith(".js") || path.endsWith(".mjs")) path = "application/javascript";
                        else if (path.endsWith(".wasm")) path = "application/wasm"; else path = "application/octet-stream";
                    }
                    return new WebResourceResponse(path, null, 200, "OK", h, asset);
                } catch (Exception e) { return new WebResourceResponse("text/plain", null, 404, "Not Found", h, new ByteArrayInputStream(new byte[0])); }
            }
            // The app origin and the bundled kitto.html stay in the WebView, other http and https
            // links open in an outside activity, and every other scheme is blocked without any
            // action.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if ("https".equals(u.getScheme()) && "kitto.local".equals(u.getHost())) return false;
                if ("file".equals(u.getScheme()) && "/android_asset/kitto.html".equals(u.getPath())) return false;
                if ("https".equals(u.getScheme()) || "http".equals(u.getScheme()))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Only camera capture is ever granted; a request without video capture is denied. When
            // the app lacks the camera permission, any earlier pending request is denied,
            // replaced, and the permission is asked for with code 7.
            @Override public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() { public void run() {
                    boolean cam = false; for (String r : request.getResources()) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) cam = true;
                    if (!cam) { request.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                    else { if (pendingPerm != null) try { pendingPerm.deny(); } catch (Exception ignored) {} pendingPerm = request; requestPermissions(new String[]{Manifest.permission.CAMERA}, 7); }
                } });
            }
            @Override public boolean onShowFileChooser(WebView w, final ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser that is still open is answered with null first, so the WebView never
                // waits on two callbacks at once.
                if (MainActivity.this.cb != null) MainActivity.this.cb.onReceiveValue(null); MainActivity.this.cb = cb;
                final boolean multi = p != null && p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                // Takes the one-shot gallery choice from pickMode and resets it, so later choosers
                // default to the in-page gallery.
                final boolean g = pickOnce ? pickGallery : true; pickOnce = false; pickGallery = true;
                // Without the camera permission, this chooser is answered with null after the
                // permission dialog, whatever the answer; the page has to ask again to take a
                // photo.
                if (pickCam && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { pickCam = false; MainActivity.this.cb = null; camAfterPerm = new Runnable() { public void run() { cb.onReceiveValue(null); } }; requestPermissions(new String[]{Manifest.permission.CAMERA}, 8); return true; }
                // The capture file goes into cache/share, where cam_ files older than 24 hours are
                // purged first. If setting up or launching the intent throws, the code continues
                // to the gallery or system picker instead.
                if (pickCam) { pickCam = false; try { File d = new File(getCacheDir(), "share"); d.mkdirs();
                    if (d.listFiles() != null) for (File f : d.listFiles()) if (f.getName().startsWith("cam_") && f.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) f.delete();
                    camFile = new File(d, "cam_" + System.currentTimeMillis() + ".jpg"); camUri = shareUri(camFile.getName());
                    Intent c = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); c.putExtra(MediaStore.EXTRA_OUTPUT, camUri); c.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); c.setClipData(ClipData.newRawUri("photo", camUri)); startActivityForResult(c, 2); return true;
                } catch (Exception ex) { camUri = null; camFile = null; } }
                // Asks the page's KittoGallery to open. Only the result "1" means the page took
                // over; a missing object, an exception or 0 opens the system image picker instead.
                if (g) { galleryMulti = multi; webView.evaluateJavascript("(function(){try{return window.KittoGallery&&KittoGallery.open("+multi+")?1:0}catch(e){return 0}})()", new ValueCallback<String>() { public void onReceiveValue(String r) { if (!"1".equals(r)) systemPick(multi, true); } }); return true; }
                return systemPick(multi, false);
            }
        });
        // Asks for a crossfade rotation animation; platforms that reject the attribute are
        // ignored.
        try { android.view.WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.rotationAnimation = android.view.WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE; getWindow().setAttributes(lp); } catch (Exception e) {}
        String ori = getSharedPreferences("kitto", MODE_PRIVATE).getString("ori", "sys");
        // At launch, a saved "land" or "port" pin is dropped in favour of "sys" when system
        // auto-rotate is on; otherwise the saved mode is used as-is.
        applyOri(autoRot() && ("land".equals(ori) || "port".equals(ori)) ? "sys" : ori);
        webView.loadUrl("https://kitto.local/kitto.html");
    }
    /**
     * Builds a content URI on the app's own ".share" authority; the name is URI-encoded so spaces
     * and other reserved characters survive.
     */
    Uri shareUri(String name) { return Uri.parse("content://" + getPackageName() + ".share/" + Uri.encode(name)); }
    /**
     * Writes src into MediaStore. JPEG, PNG, WebP and DNG go to Pictures/Kitto and every other
     * type to Downloads/Kitto, with a timestamp prefix on the name. The row stays pending until
     * fully written, is deleted if anything fails, and src is closed in every case.
     */
    Uri publish(InputStream src, String mime, String name) throws Exception {
        boolean image = mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/webp") || mime.equals("image/x-adobe-dng");
        ContentValues v = new ContentValues(); v.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "_" + new File(name).getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime); v.put(MediaStore.MediaColumns.RELATIVE_PATH, image ? Environment.DIRECTORY_PICTURES + "/Kitto" : Environment.DIRECTORY_DOWNLOADS + "/Kitto");
        v.put(MediaStore.MediaColumns.IS_PENDING, 1); Uri u = null;
        try { u = getContentResolver().insert(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("No output URI");
            OutputStream o = getContentResolver().openOutputStream(u); if (o == null) throw new IOException("No output stream");
            // Copies through a 64 KiB buffer until read returns -1, closing the output even when a
            // write throws.
            try { byte[] b = new byte[65536]; for (int n; (n = src.read(b)) != -1;) o.write(b, 0, n); } finally { o.close(); }
            v = new ContentValues(); v.put(MediaStore.MediaColumns.IS_PENDING, 0); getContentResolver().update(u, v, null, null); return u;
        } catch (Exception e) { if (u != null) try { getContentResolver().delete(u, null, null); } catch (Exception ignored) {} throw e; }
        finally { try { src.close(); } catch (Exception ignored) {} }
    }
    /**
     * A rotation or theme change is handled in place: SystemWindow refreshes and an open camera
     * lays itself out again.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); if (systemWindow != null) systemWindow.refresh(); if (dcam != null && dcam.open) dcam.relayout(); }
    /**
     * An open camera is closed and the page is told through KDENT.ncb. The page is then asked to
     * save its project, with errors ignored. Both scripts are queued before super.onPause while
     * the page is still running.
     */
    @Override protected void onPause() {
        if (dcam != null && dcam.open) {
            dcam.close(true);
            webView.evaluateJavascript("window.KDENT&&KDENT.ncb&&KDENT.ncb({closed:true})", null);
        }
        // Save the editor project while the page is still alive.
        if (webView != null) webView.evaluateJavascript(
            "if(typeof saveProj==='function')saveProj().catch(function(){})", null);
        super.onPause();
    }
    /**
     * The pending chooser callback is answered with null so WebView is not left waiting; the
     * bridge is removed before the WebView is destroyed.
     */
    @Override protected void onDestroy() { if (oel != null) oel.disable();
        if (cb != null) { cb.onReceiveValue(null); cb = null; }
        if (webView != null) { webView.removeJavascriptInterface("KittoAndroid"); webView.destroy(); }
        super.onDestroy();
    }
    @SuppressWarnings("deprecation") @Override protected void onActivityResult(int rc, int res, Intent data) { super.onActivityResult(rc, res, data);
        if (rc == 2 && cb != null) {
            // A capture counts only if the result is OK and the file has data; camera results are
            // not added to lastUris.
            Uri[] r = res == RESULT_OK && camFile != null && camFile.length() > 0 ? new Uri[]{ camUri } : null;
            camUri = null; camFile = null; cb.onReceiveValue(r); cb = null; return;
        }
        // Request code 1 covers both system pickers; any other code, or no pending callback, is
        // ignored.
        if (rc != 1 || cb == null) return;
        Uri[] r = null; if (res == RESULT_OK && data != null) {
            ClipData c = data.getClipData();
            // Multi-select results come through ClipData and single ones through getData; when
            // both exist, ClipData wins.
            if (c != null && c.getItemCount() > 0) { r = new Uri[c.getItemCount()]; for (int i = 0; i < r.length; i++) r[i] = c.getItemAt(i).getUri(); }
            else if (data.getData() != null) r = new Uri[]{ data.getData() }; }
        synchronized (lastUris) { lastUris.clear(); if (r != null) for (Uri u : r) lastUris.add(u); } cb.onReceiveValue(r); cb = null;
    }
    /**
     * Code 7 answers the pending web camera request, code 8 runs the stored camera continuation
     * once, and code 9 passes gallery.access() to the page's KittoGallery.permission.
     */
    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] grants) { super.onRequestPermissionsResult(rc, perms, grants);
        if (rc == 7 && pendingPerm != null) { try { if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) pendingPerm.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }); else pendingPerm.deny(); } catch (Exception ignored) {} pendingPerm = null; }
        if (rc == 8 && camAfterPerm != null) { Runnable r = camAfterPerm; camAfterPerm = null; r.run(); }
        if (rc == 9 && webView != null) webView.evaluateJavascript("window.KittoGallery&&KittoGallery.permission('"+gallery.access()+"')", null);
    }
    /**
     * True only when the system auto-rotate setting is exactly 1; a failed read counts as off.
     */
    boolean autoRot() { try { return android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1; } catch (Exception e) { return false; } }
    /**
     * "land" and "port" pin that orientation; with auto-rotate on, a listener releases the pin
     * once the device is physically turned that way. "auto" allows all four orientations, and any
     * other value hands control back to the system.
     */
    void applyOri(String mode) {
        if ("land".equals(mode) || "port".equals(mode)) {
            forced = mode; setRequestedOrientation("land".equals(mode)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (autoRot()) {
                if (oel == null) oel = new OrientationEventListener(this) { public void onOrientationChanged(int o) {
                    if (o < 0 || forced == null) return;
                    // Landscape counts within 25° of 90 or 270. Portrait counts below 25, above
                    // 335 or between 155 and 205. For example, 10 and 170 count as portrait, 90
                    // counts as landscape, and 45 counts as neither.
                    boolean land = (o > 65 && o < 115) || (o > 245 && o < 295);
                    boolean port = !(o >= 25 && o <= 335 && (o <= 155 || o >= 205));
                    if (("land".equals(forced) && land) || ("port".equals(forced) && port)) {
                        // Once the device matches the pin, control goes back to the system and the
                        // listener stops itself; a later applyOri can enable it again.
                        forced = null; setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); disable();
                    }
                } };
                // On devices without a usable orientation sensor, the pin stays until another mode
                // is applied.
                if (oel.canDetectOrientation()) oel.enable();
            }
        } else { forced = null; if (oel != null) oel.disable();
            setRequestedOrientation("auto".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }
    }
    /**
     * Returns false at once when no chooser is pending. For images it uses the photo picker on API
     * 33 and later, and GET_CONTENT for images before that. If launching fails, it falls back to
     * the generic chooser over several MIME types; if that fails too, the callback gets null.
     */
    boolean systemPick(boolean multi, boolean img) {
        if (cb == null) return false;
        if (img) { Intent p; if (Build.VERSION.SDK_INT >= 33) { p = new Intent(MediaStore.ACTION_PICK_IMAGES); p.setType("image/*"); if (multi) p.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit()); }
            else { p = new Intent(Intent.ACTION_GET_CONTENT); p.addCategory(Intent.CATEGORY_OPENABLE); p.setType("image/*"); if (multi) p.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); }
            try { startActivityForResult(p, 1); return true; } catch (Exception ignored) {} }
        Intent f = new Intent(Intent.ACTION_GET_CONTENT); f.addCategory(Intent.CATEGORY_OPENABLE); f.setType("*/*");
        f.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{ "image/*", "application/octet-stream", "application/x-hdr", "application/x-exr" });
        if (multi) f.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(Intent.createChooser(f, "Фото"), 1); return true; }
        catch (Exception e) { ValueCallback<Uri[]> c = cb; cb = null; if (c != null) c.onReceiveValue(null); return false; }
    }
    /**
     * A non-empty name is matched first against each remembered URI's display name, skipping URIs
     * whose query fails. Otherwise the index is used if in range, so with three URIs and no name
     * match, index 3 returns null.
     */
    Uri findUri(int index, String name) { synchronized (lastUris) { if (name != null && name.length() > 0) for (Uri u : lastUris) { try { Cursor c = getContentResolver().query(u, new String[]{ MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null); if (c != null) { try { if (c.moveToFirst() && name.equals(c.getString(0))) return u; } finally { c.close(); } } } catch (Exception ignored) {} } return index >= 0 && index < lastUris.size() ? lastUris.get(index) : null; } }
    /**
     * The page's kittoBack decides first; only a "1" result means it handled the press. Any other
     * result sends the task to the background instead of finishing the activity.
     */
    @Override public void onBackPressed() { webView.evaluateJavascript("(function(){try{return window.kittoBack?window.kittoBack():0}catch(e){return 0}})()", new ValueCallback<String>() { public void onReceiveValue(String r) { if (!"1".equals(r)) moveTaskToBack(true); } }); }
}

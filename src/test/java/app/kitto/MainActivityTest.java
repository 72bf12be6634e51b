/*
 * Checks MainActivity end to end through its bridge calls, WebView clients and Robolectric
 * shadows. The helpers build PNG and UTF-8 payloads, seed aged cache files, find published
 * MediaStore rows and unwrap chooser and picker intents, while Page's static helpers start the
 * activity, make the calls, fetch kitto.local URLs and read the last script. The tests cover
 * startup cleanup, serving, link routing, saving and sharing, pickers and the page gallery,
 * decoding, HDR, orientation, haptics, back and the lifecycle.
 */
package app.kitto;

import static app.kitto.Page.b64;
import static app.kitto.Page.call;
import static app.kitto.Page.get;
import static app.kitto.Page.js;
import static app.kitto.Page.read;
import static app.kitto.Page.start;
import static app.kitto.Page.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Gainmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * A blank PNG of the given size, used both as a payload and as the expected bytes.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /** The MediaStore row whose display name ends with suffix: id, name, relative path, pending. */
    static Cursor published(ContentResolver r, Uri table, String suffix) {
        // The cursor is returned open and on the matching row for the caller to close. Saved names
        // gain a prefix, so "sub/p.png" is found by the suffix "_p.png".
        Cursor c = r.query(table, new String[]{ MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING }, null, null, null);
        while (c.moveToNext()) if (c.getString(1).endsWith(suffix)) return c;
        throw new AssertionError("nothing published as " + suffix);
    }

    static Intent shared(MainActivity a) {
        // Shares go out wrapped in a chooser; the send intent itself is its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    static Intent picked(ClipData clip) { Intent i = new Intent(); i.setClipData(clip); return i; }

    static File file(File dir, String name, String text, long age) throws Exception {
        dir.mkdirs(); File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(utf8(text)); }
        // The age is subtracted from now as the last-modified time, so a file can be made to look
        // 25 hours old.
        f.setLastModified(System.currentTimeMillis() - age); return f;
    }

    // Job 1
    @Test public void startSweepsOldShareFilesClearsWebCacheRestoresOrientationAndLoadsPage() throws Exception {
        File share = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share");
        // Startup deletes the 25-hour-old file from cache/share and keeps the new one.
        File old = file(share, "old.png", "x", 25L * 3600 * 1000), fresh = file(share, "new.png", "x", 0);
        // A saved "auto" orientation starts as FULL_SENSOR.
        RuntimeEnvironment.getApplication().getSharedPreferences("kitto", 0).edit().putString("ori", "auto").commit();
        MainActivity a = start();
        assertFalse(old.exists()); assertTrue(fresh.exists());
        assertTrue(shadowOf(a.webView).wasClearCacheCalled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.getRequestedOrientation());
        assertEquals("https://kitto.local/kitto.html", shadowOf(a.webView).getLastLoadedUrl());
        // A second start of the same install leaves the WebView cache alone.
        assertFalse("the same install does not clear the cache again", shadowOf(start().webView).wasClearCacheCalled());
    }

    // Job 2
    @Test public void servesAssetsAndDecodedFilesAndRefusesMissingOrDottedPaths() throws Exception {
        MainActivity a = start();
        WebResourceResponse page = get(a, "https://kitto.local/kitto.html");
        assertEquals(200, page.getStatusCode()); assertEquals("text/html", page.getMimeType());
        assertTrue(text(page.getData()).contains("window.KittoGallery"));
        file(new File(a.getCacheDir(), "dec"), "d1.png", "pixels", 0);
        WebResourceResponse dec = get(a, "https://kitto.local/cache/d1.png");
        assertEquals("image/png", dec.getMimeType()); assertEquals("pixels", text(dec.getData()));
        // Files from cache/dec carry an open CORS header.
        assertEquals("*", dec.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(404, get(a, "https://kitto.local/missing.js").getStatusCode());
        assertEquals(404, get(a, "https://kitto.local/cache/d2.png").getStatusCode());
        // A dotted path is refused even though it would reach an existing file.
        assertEquals(404, get(a, "https://kitto.local/cache/../dec/d1.png").getStatusCode());
        // Other hosts get null, so the WebView loads them itself.
        assertNull(get(a, "https://example.org/kitto.html"));
    }

    @Test public void linksLoadInPlaceOpenOutsideOrAreDropped() {
        MainActivity a = start(); WebViewClient c = a.webView.getWebViewClient();
        // kitto.local and asset URLs stay in the WebView (false), intent: URLs are swallowed
        // without starting anything, and other web links open outside through ACTION_VIEW.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, Page.request("https://kitto.local/other.html")));
        assertFalse(c.shouldOverrideUrlLoading(a.webView, Page.request("file:///android_asset/kitto.html")));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, Page.request("intent://x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(a.webView, Page.request("http://example.org/a")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals("http://example.org/a", view.getDataString());
    }

    // Job 3
    @Test public void saveAndChunkedWritePublishToPicturesAndDownloads() throws Exception {
        MainActivity a = start(); ContentResolver r = a.getContentResolver();
        call(a, "save", b64(png(4, 3)), "image/png", "sub/p.png");
        try (Cursor c = published(r, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_p.png")) {
            // The folder in "sub/p.png" is dropped: the row lands in Pictures/Kitto, is no longer
            // pending and holds the same bytes; a trailing slash is stripped before comparing.
            assertEquals("Pictures/Kitto", c.getString(2).replaceAll("/$", "")); assertEquals(0, c.getInt(3));
            assertArrayEquals(png(4, 3), read(r.openInputStream(Gallery.uri(c.getLong(0)))));
        }
        // Base64 pieces "ab" then "c" make "abc", and wEnd with "save" publishes it to
        // Download/Kitto.
        assertTrue((Boolean) call(a, "wBegin", "notes.txt"));
        assertTrue((Boolean) call(a, "wChunk", b64(utf8("ab")))); assertTrue((Boolean) call(a, "wChunk", b64(utf8("c"))));
        assertTrue((Boolean) call(a, "wEnd", "text/plain", "notes.txt", "save"));
        try (Cursor c = published(r, MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_notes.txt")) {
            assertEquals("Download/Kitto", c.getString(2).replaceAll("/$", ""));
            assertEquals("abc", text(r.openInputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath(c.getString(0)).build())));
        }
        assertEquals("the cache copy is gone", 0, new File(a.getCacheDir(), "share").list().length);
    }

    @Test public void failedSaveToastsInTheLanguageSetAndChunkedWriteRulesHold() throws Exception {
        MainActivity a = start();
        // "a" is not valid Base64, so the save fails and toasts in the default language.
        call(a, "save", "a", "image/png", "p.png");
        assertEquals("Ошибка сохранения", ShadowToast.getTextOfLatestToast());
        // After "en" then "de" the toast is in English, and a fresh start reports "en".
        call(a, "setLanguage", "en"); call(a, "setLanguage", "de");
        call(a, "save", "a", "image/png", "p.png");
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
        assertEquals("en", start().uiLanguage);
        // Chunks and wEnd without wBegin return false; a bad chunk mid-write drops it and empties
        // cache/share, as wAbort does for a begun write.
        assertFalse("no write begun", (Boolean) call(a, "wChunk", b64(utf8("a"))));
        assertFalse((Boolean) call(a, "wEnd", "text/plain", "a.txt", "save"));
        call(a, "wBegin", "a.txt"); call(a, "wChunk", b64(utf8("a")));
        assertFalse("a bad chunk drops the write", (Boolean) call(a, "wChunk", "a"));
        assertEquals(0, new File(a.getCacheDir(), "share").list().length);
        call(a, "wBegin", "b.txt"); call(a, "wAbort");
        assertEquals(0, new File(a.getCacheDir(), "share").list().length);
    }

    // Job 4
    @Test public void shareSendsAUriThatAnotherAppCanOpen() throws Exception {
        MainActivity a = start();
        // "dir/n.txt" goes out as a share-authority URI with read permission; through the provider
        // it reads "hello", has type text/plain and a 5-byte size, and its name ends "_n.txt".
        call(a, "share", b64(utf8("hello")), "text/plain", "dir/n.txt");
        Intent send = shared(a); Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Intent.ACTION_SEND, send.getAction()); assertEquals("app.kitto.share", u.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver r = a.getContentResolver();
        assertEquals("hello", text(r.openInputStream(u)));
        assertEquals("text/plain", r.getType(u));
        try (Cursor c = r.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst()); assertTrue(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith("_n.txt"));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void shareManyAndChunkedShareSendEveryFile() throws Exception {
        MainActivity a = start(); ContentResolver r = a.getContentResolver();
        // Two items both named a.png still become two URIs, A then B, sent as ACTION_SEND_MULTIPLE
        // with one clip item each.
        call(a, "shareMany", new JSONArray().put(new JSONObject().put("name", "a.png").put("d", b64(utf8("A")))).put(new JSONObject().put("name", "a.png").put("d", b64(utf8("B")))).toString());
        Intent send = shared(a); List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction()); assertEquals(2, send.getClipData().getItemCount());
        assertEquals("A", text(r.openInputStream(uris.get(0))));
        assertEquals("B", text(r.openInputStream(uris.get(1))));
        // A chunked write ended with "share" goes out as a one-file send.
        call(a, "wBegin", "c.png"); call(a, "wChunk", b64(utf8("C"))); assertTrue((Boolean) call(a, "wEnd", "image/png", "c.png", "share"));
        Uri u = shared(a).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("C", text(r.openInputStream(u))); assertEquals("image/png", r.getType(u));
    }

    // Job 5
    @Test public void systemPickerHandsTheUrisToThePageAndKeepsThem() throws Exception {
        MainActivity a = start(); Uri[][] got = new Uri[1][];
        call(a, "pickMode", "files");
        // Files mode starts GET_CONTENT allowing several items; the picked URIs reach the callback
        // in order and are kept as lastUris.
        assertTrue(Page.choose(a, true, got));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent inner = picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction()); assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri one = Uri.parse("content://p/1"), two = Uri.parse("content://p/2");
        ClipData clip = ClipData.newRawUri("", one); clip.addItem(new ClipData.Item(two));
        shadowOf(a).receiveResult(picker, MainActivity.RESULT_OK, picked(clip));
        assertArrayEquals(new Uri[]{ one, two }, got[0]); assertEquals(List.of(one, two), a.lastUris);
    }

    @Test public void galleryModeAsksThePageFirstAndFallsBackToThePhotoPicker() {
        MainActivity a = start(); Uri[][] got = new Uri[1][];
        Page.choose(a, false, got);
        // Gallery mode first runs KittoGallery.open(false); the reply "0" starts the system photo
        // picker instead.
        assertTrue(js(a).contains("KittoGallery.open(false)"));
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Page.choose(a, false, new Uri[1][]);
        // A second chooser answers the one still waiting with null.
        assertArrayEquals("a new chooser answers the waiting one", null, got[0]);
    }

    @Test public void cameraCaptureAsksPermissionThenGivesTheWrittenFile() throws Exception {
        MainActivity a = start(); Uri[][] got = new Uri[1][];
        call(a, "pickMode", "camera"); Page.choose(a, false, got);
        // Camera mode asks the permission with code 8, and a denial leaves got[0] null.
        assertEquals(8, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(8, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertNull(got[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call(a, "pickMode", "camera"); Page.choose(a, false, got);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The capture output is a share-provider URI; once bytes are written there, RESULT_OK
        // returns it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction()); assertEquals("app.kitto.share", out.getAuthority());
        try (java.io.OutputStream o = a.getContentResolver().openOutputStream(out)) { o.write(utf8("jpeg")); }
        shadowOf(a).receiveResult(capture, MainActivity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{ out }, got[0]);
        call(a, "pickMode", "camera"); Page.choose(a, false, got);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, null);
        // A capture that wrote nothing returns null.
        assertNull("a capture that wrote nothing is a cancel", got[0]);
    }

    // Job 6
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void pageGalleryListsPhotosWithThumbnailsAndReturnsThePickedIds() throws Exception {
        MainActivity a = start();
        call(a, "save", b64(png(40, 30)), "image/png", "old.png");
        call(a, "save", b64(png(40, 30)), "image/png", "new.png");
        // DATE_ADDED 1 puts old.png far in the past, so gallery/list, newest first, starts with
        // new.png.
        ContentValues added = new ContentValues(); added.put(MediaStore.MediaColumns.DATE_ADDED, 1);
        try (Cursor c = published(a.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_old.png")) { a.getContentResolver().update(Gallery.uri(c.getLong(0)), added, null, null); }
        // Access starts as "none"; galleryRequest uses code 9 and the grant pushes
        // permission('full') to the page.
        assertEquals("none", call(a, "galleryAccess"));
        call(a, "galleryRequest");
        assertEquals(9, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        a.onRequestPermissionsResult(9, new String[]{ Manifest.permission.READ_MEDIA_IMAGES }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("window.KittoGallery&&KittoGallery.permission('full')", js(a));
        WebResourceResponse list = get(a, "https://kitto.local/gallery/list");
        assertEquals("application/json", list.getMimeType());
        JSONArray photos = new JSONArray(text(list.getData()));
        assertEquals(2, photos.length()); assertTrue(photos.getJSONObject(0).getString("name").endsWith("_new.png"));
        long id = photos.getJSONObject(0).getLong("id");
        WebResourceResponse thumb = get(a, "https://kitto.local/gallery/thumb/" + id);
        assertEquals("image/jpeg", thumb.getMimeType());
        // The 40 by 30 photo fits the 256 thumbnail bound, so its thumbnail keeps width 40.
        assertEquals(40, BitmapFactory.decodeStream(thumb.getData()).getWidth());
        Uri[][] got = new Uri[1][];
        // galleryDone takes a JSON array of ids and answers the chooser with their content URIs.
        Page.choose(a, true, got); call(a, "galleryDone", "[" + id + "]");
        assertArrayEquals(new Uri[]{ Gallery.uri(id) }, got[0]); assertEquals(List.of(Gallery.uri(id)), a.lastUris);
    }

    @Test public void pageGalleryCancelsOrHandsOverToTheSystemPicker() throws Exception {
        MainActivity a = start(); Uri[][] got = new Uri[1][];
        // galleryMulti reports the chooser's multiple flag; gallerySystem hands over to
        // GET_CONTENT with multiple allowed.
        Page.choose(a, true, got); assertTrue((Boolean) call(a, "galleryMulti"));
        call(a, "gallerySystem");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction()); assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // got[0] is preset to an empty array, so a null proves the callback ran with null.
        got[0] = new Uri[0]; call(a, "galleryCancel"); assertNull(got[0]);
        Page.choose(a, false, got); got[0] = new Uri[0];
        call(a, "galleryDone", "[]"); assertNull("an empty pick is a cancel", got[0]);
    }

    @Test public void galleryAccessIsPartialForSelectedPhotosAndOtherPathsAreMissing() throws Exception {
        MainActivity a = start();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals("partial", call(a, "galleryAccess"));
        // "other" matches no route, "x" is no number and 99 is no photo, so all three get 404.
        for (String p : new String[]{ "gallery/other", "gallery/thumb/x", "gallery/thumb/99" }) assertEquals(p, 404, get(a, "https://kitto.local/" + p).getStatusCode());
    }

    // Job 7
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void decodeWritesAPngCappedAt2048AndServesIt() throws Exception {
        MainActivity a = start(); Uri[][] got = new Uri[1][];
        call(a, "save", b64(png(3000, 1000)), "image/png", "wide.png");
        call(a, "save", b64(png(300, 200)), "image/png", "small.png");
        ContentResolver r = a.getContentResolver(); Cursor wide = published(r, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_wide.png"), small = published(r, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_small.png");
        call(a, "pickMode", "files"); Page.choose(a, true, got);
        ClipData clip = ClipData.newRawUri("", Gallery.uri(wide.getLong(0))); clip.addItem(new ClipData.Item(Gallery.uri(small.getLong(0))));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, picked(clip));
        // The small image's name selects it over index 0: 300 by 200, with its sdr path served as
        // PNG.
        JSONObject out = new JSONObject((String) call(a, "decode", 0, small.getString(1)));
        assertEquals(300, out.getInt("w")); assertEquals(200, out.getInt("h"));
        WebResourceResponse png = get(a, "https://kitto.local/" + out.getString("sdr"));
        assertEquals("image/png", png.getMimeType()); assertEquals(300, BitmapFactory.decodeStream(png.getData()).getWidth());
        // With an empty name index 0, the first pick, is used: 3000 by 1000 is capped to 2048
        // wide, and 1000 × 2048 / 3000 = 682.7 rounds to 683.
        JSONObject capped = new JSONObject((String) call(a, "decode", 0, ""));
        assertEquals(2048, capped.getInt("w")); assertEquals(683, capped.getInt("h"));
        // Index 5 is past the two picks and gives "{}".
        assertEquals("{}", call(a, "decode", 5, ""));
    }

    // Job 10
    @Test public void pageCameraRequestIsGrantedAfterThePermission() {
        MainActivity a = start(); String[] answer = new String[1];
        // Audio capture is denied at once; video capture asks the camera permission with code 7
        // and grants the page's request once it is given.
        a.webView.getWebChromeClient().onPermissionRequest(request(answer, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("deny", answer[0]);
        a.webView.getWebChromeClient().onPermissionRequest(request(answer, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(7, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
    }

    static PermissionRequest request(String[] answer, String resource) {
        // answer[0] records the reply: "deny", or "grant " with the granted resources.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://kitto.local/"); }
            public String[] getResources() { return new String[]{ resource }; }
            public void grant(String[] r) { answer[0] = "grant " + String.join(",", r); }
            public void deny() { answer[0] = "deny"; }
        };
    }

    /** The platform's Ultra HDR decoder, which the host lacks: each image comes back with its gain map. */
    @Implements(BitmapFactory.class) public static class UltraHdrDecoder {
        @Implementation protected static Bitmap decodeByteArray(byte[] data, int offset, int length) {
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888); b.setGainmap(new Gainmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ALPHA_8))); return b;
        }
    }

    // Job 11
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(shadows = UltraHdrDecoder.class, qualifiers = "xxhdpi")
    public void hdrShowsTheImageUnderThePageWithItsGainBlurAndColorMode() throws Exception {
        MainActivity a = start();
        // At xxhdpi density 3, a box at (10, 20) sized 100 by 50 gives a 300-pixel width and a
        // 60-pixel top margin, and the window turns to HDR color mode.
        assertTrue((Boolean) call(a, "hdrShow", "AAAA", 10f, 20f, 100f, 50f));
        ImageView iv = (ImageView) a.rootFL.getChildAt(0); FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv.getLayoutParams();
        assertEquals(300, lp.width); assertEquals(60, lp.topMargin); assertEquals(ActivityInfo.COLOR_MODE_HDR, a.getWindow().getColorMode());
        // hdrGain with 2 and 10 is expected to give ratio max 4 and a full-HDR display ratio of
        // 64.
        assertTrue((Boolean) call(a, "hdrGain", "AAAA", 2f, 10f));
        assertEquals(4f, a.hdrBase.getGainmap().getRatioMax()[0], 0.01); assertEquals(64f, a.hdrBase.getGainmap().getDisplayRatioForFullHdr(), 0.01);
        call(a, "waitOverlay", true); assertTrue(a.brandedWaitApplied);
        // hdrPos resizes the shown view: 10 CSS pixels times density 3 is 30.
        call(a, "hdrPos", 0f, 0f, 10f, 10f); assertEquals(30, iv.getLayoutParams().width);
        assertTrue(new JSONObject((String) call(a, "hdrInfo")).getBoolean("shown"));
        call(a, "hdrHide"); assertEquals(View.GONE, iv.getVisibility());
        // Once hidden, the image takes no gain; hdrMode(false) then restores the default color
        // mode.
        assertFalse("no gain without a shown image", (Boolean) call(a, "hdrGain", "AAAA", 2f, 2f));
        call(a, "hdrMode", false); assertEquals(ActivityInfo.COLOR_MODE_DEFAULT, a.getWindow().getColorMode());
        assertFalse((Boolean) call(a, "isHdrScreen"));
    }

    @Test public void anImageWithoutAGainMapIsNotShown() throws Exception {
        MainActivity a = start();
        // A plain PNG has no gain map, so hdrShow returns false and makes no image view.
        assertFalse((Boolean) call(a, "hdrShow", b64(png(4, 4)), 0f, 0f, 4f, 4f)); assertNull(a.hdrIv);
    }

    // Job 12
    @Test public void orientationIsSavedAppliedAndFollowedByTheCamera() throws Exception {
        MainActivity a = start();
        // orient applies the choice and saves it under "ori"; camOri(true) overrides with
        // landscape, camOri(false) returns to the saved portrait, and "sys" gives UNSPECIFIED.
        call(a, "orient", "land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals("land", a.getSharedPreferences("kitto", 0).getString("ori", null));
        call(a, "orient", "port"); call(a, "camOri", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        call(a, "camOri", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        call(a, "orient", "sys");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test public void withAutoRotateASavedLockStartsAsSystemAndLiftsOnceTurned() throws Exception {
        // With auto-rotate on, a saved "land" lock starts unlocked; reapplied, it holds through
        // -1, the unknown orientation, and 0, and 270 lifts it.
        android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
        RuntimeEnvironment.getApplication().getSharedPreferences("kitto", 0).edit().putString("ori", "land").commit();
        MainActivity a = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        call(a, "orient", "land");
        a.oel.onOrientationChanged(-1); a.oel.onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        a.oel.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    // Job 15
    @Test @Config(qualifiers = "xxhdpi") public void tickIsThrottledAndExcludeMapsPointsToSquares() throws Exception {
        MainActivity a = start();
        // The first tick performs CLOCK_TICK; 40 ms later a tick posts nothing and 90 ms later one
        // posts again, so ticks within 85 ms are dropped.
        call(a, "tick"); shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(a.webView).lastHapticFeedbackPerformed());
        ShadowSystemClock.advanceBy(Duration.ofMillis(40)); call(a, "tick");
        assertTrue("a tick within 85 ms is dropped", shadowOf(android.os.Looper.getMainLooper()).isIdle());
        ShadowSystemClock.advanceBy(Duration.ofMillis(50)); call(a, "tick");
        assertFalse(shadowOf(android.os.Looper.getMainLooper()).isIdle());
        call(a, "exclude", "[[10,20]]"); shadowOf(android.os.Looper.getMainLooper()).idle();
        // At density 3 the point (10, 20) is (30, 60) pixels and gets a square 108 pixels each
        // way: 30−108 = −78, 60−108 = −48, 30+108 = 138, 60+108 = 168.
        assertEquals(List.of(new Rect(-78, -48, 138, 168)), a.webView.getSystemGestureExclusionRects());
    }

    // Job 16
    @Test public void backAsksThePageFirstThenMovesToTheBackground() {
        MainActivity a = start();
        a.onBackPressed();
        // Back first runs window.kittoBack(); "1" means the page handled it and the activity
        // stays, "0" moves the task to the back.
        assertTrue(js(a).contains("window.kittoBack()"));
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(a.isFinishing());
        a.onBackPressed(); shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test public void pauseSavesTheProjectAndDestroyAnswersAWaitingChooser() {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get(); Uri[][] got = new Uri[1][];
        Page.choose(a, false, got); got[0] = new Uri[0];
        c.pause();
        // Pausing runs saveProj() in the page; destroying answers the waiting chooser with null
        // and destroys the WebView.
        assertTrue(js(a).contains("saveProj()"));
        c.stop().destroy();
        assertNull(got[0]); assertTrue(shadowOf(a.webView).wasDestroyCalled());
    }
}

/*
 * Answers the page's questions about photo access and serves the device's image library to it as
 * in-app URLs. access() reports the current grant as "full", "partial" or "none", and request()
 * asks for it under request code 9. handle() turns gallery/ paths into JSON or JPEG responses read
 * from MediaStore, reusing the caller's header map. uri() turns a MediaStore id into the content
 * URI that thumbnails and picked results share.
 */
package app.kitto;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/** The device's photos for the page's own gallery: access, the permission request and gallery/ URLs. */
public class Gallery {
    final Activity act;
    Gallery(Activity a) { act = a; }

    /**
     * Full access is checked first, so a device that granted both permissions reports "full";
     * below API 34 "partial" is never returned.
     */
    String access() {
        if (act.checkSelfPermission(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return "full";
        if (Build.VERSION.SDK_INT >= 34 && act.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) return "partial";
        return "none";
    }

    /**
     * On API 34 and up both permissions are asked together, which lets the user grant only some
     * photos; the answer arrives in the activity's permission result under code 9.
     */
    void request() {
        act.requestPermissions(Build.VERSION.SDK_INT >= 34 ? new String[]{ Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
            : new String[]{ Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE }, 9);
    }

    static Uri uri(long id) { return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id); }

    /** gallery/list is the images as JSON, newest first; gallery/thumb/<id> is one thumbnail as JPEG. */
    WebResourceResponse handle(String path, Uri uri, HashMap<String, String> h) {
        try {
            if (path.equals("gallery/list")) {
                org.json.JSONArray a = new org.json.JSONArray();
                // The projection order fixes the indexes read below: 0 id, 1 name, 2 width, 3
                // height, 4 date added.
                Cursor c = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_ADDED }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                try { while (c.moveToNext()) a.put(new org.json.JSONObject().put("id", c.getLong(0)).put("name", c.getString(1)).put("w", c.getInt(2)).put("h", c.getInt(3)).put("date", c.getLong(4))); }
                finally { c.close(); }
                return new WebResourceResponse("application/json", "utf-8", 200, "OK", h, new ByteArrayInputStream(a.toString().getBytes("UTF-8")));
            }
            if (path.startsWith("gallery/thumb/")) {
                // The id is the URI's last segment, so "x" throws and ends as the 404 below; 256
                // by 256 is a bound, so a 40 by 30 photo comes back 40 wide.
                Bitmap b = act.getContentResolver().loadThumbnail(uri(Long.parseLong(uri.getLastPathSegment())), new Size(256, 256), null);
                ByteArrayOutputStream o = new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.JPEG, 85, o);
                return new WebResourceResponse("image/jpeg", null, 200, "OK", h, new ByteArrayInputStream(o.toByteArray()));
            }
        } catch (Exception e) {}
        // Unmatched paths, and any failure while querying or encoding, get an empty 404 instead of
        // an exception.
        return new WebResourceResponse("text/plain", null, 404, "Not Found", h, new ByteArrayInputStream(new byte[0]));
    }
}

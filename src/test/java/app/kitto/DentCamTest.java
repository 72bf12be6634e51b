/*
 * Drives the native camera through the page's bridge calls under Robolectric with native graphics.
 * camera() and withCamera() register shadow cameras, open() calls dcamOpen and then gives the
 * preview a surface, idle() drains the camera and main loopers, and message() reads the JSON of
 * the last script sent to the page. The tests check that reported state, the capture request
 * fields and the camera view in the root layout.
 */
package app.kitto;

import static app.kitto.Page.call;
import static app.kitto.Page.js;
import static app.kitto.Page.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DentCamTest {
    /** A camera as the device lists it; 0x22 and 0x21 are the HAL formats of preview and JPEG streams. */
    static void camera(MainActivity a, String id, int facing, Size... jpeg) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics(); ShadowCameraCharacteristics s = shadowOf(ch);
        // Both preview sizes are 4:3; the JPEG sizes come from the caller, so one camera can offer
        // several shot sizes.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, new Size(2560, 1920)).addOutputSize(0x22, new Size(1440, 1080));
        for (Size j : jpeg) map.addOutputSize(0x21, j);
        s.set(CameraCharacteristics.LENS_FACING, facing); s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000)); s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 10f)); s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{ 4.2f }); s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{ 0 });
        shadowOf(a.getSystemService(CameraManager.class)).addCamera(id, ch);
    }

    static void idle(MainActivity a) {
        // Three rounds drain work that bounces between the camera thread and the main thread; the
        // camera looper is skipped while the handler is null, as after a close.
        for (int i = 0; i < 3; i++) { if (a.dcam.handler != null) shadowOf(a.dcam.handler.getLooper()).idle(); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** The page opens the camera; the renderer then gives the preview its surface. */
    static JSONObject open(MainActivity a, float zoom) throws Exception {
        call(a, "dcamOpen", zoom, true, 12); idle(a);
        // The preview is the root's first child, under the page; giving it a SurfaceTexture and
        // calling its listener directly makes the surface available.
        TextureView tv = (TextureView) a.rootFL.getChildAt(0); SurfaceTexture st = new SurfaceTexture(false);
        tv.setSurfaceTexture(st); tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight()); idle(a);
        return message(a);
    }

    static JSONObject message(MainActivity a) throws Exception {
        // The last script must end in an ncb(...) call; the text between "ncb(" and the final
        // character is parsed, so ncb({"ready":true}) yields {"ready":true}.
        String s = js(a); return new JSONObject(s.substring(s.indexOf("ncb(") + 4, s.length() - 1));
    }

    static MainActivity withCamera(MainActivity a) {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera(a, "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(4000, 3000));
        camera(a, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(8000, 6000), new Size(4000, 3000), new Size(1920, 1080));
        return a;
    }

    // Job 8
    @Test public void nativeCameraPreviewsControlsShootsAndCloses() throws Exception {
        MainActivity a = withCamera(start());
        assertTrue((Boolean) call(a, "dcamAvailable"));
        JSONObject ready = open(a, 2f);
        // Asking for 12 megapixels gives the 4000 by 3000 shot, and the largest size, 8000 by
        // 6000, is 48 megapixels.
        assertTrue(ready.getBoolean("ready")); assertEquals(4000, ready.getInt("shotW")); assertEquals(48, ready.getInt("maxMP"));
        assertEquals(2, ready.getDouble("zoom"), 0); assertTrue(ready.getBoolean("flash")); assertEquals(a.dcam.tv.getWidth(), ready.getDouble("w"), 1);
        assertEquals(new Size(1440, 1080), a.dcam.pvSize);
        call(a, "dcamZoom", 3f); call(a, "dcamTorch", false); idle(a);
        assertEquals(3, message(a).getDouble("zoom"), 0);
        assertEquals(3f, a.dcam.previewBuilder.get(CaptureRequest.CONTROL_ZOOM_RATIO), 0);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) a.dcam.previewBuilder.get(CaptureRequest.FLASH_MODE));
        call(a, "dcamFocus", 0.5f, 0.5f); idle(a);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) a.dcam.previewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        // 50 megapixels picks 8000 by 6000, the largest offered; a different reader proves the
        // session was rebuilt.
        ImageReader old = a.dcam.reader; call(a, "dcamMp", 50); idle(a);
        assertTrue("a new size rebuilds the session", old != a.dcam.reader); assertEquals(new Size(8000, 6000), a.dcam.shotSize);
        byte[] jpeg = android.util.Base64.decode((String) call(a, "dcamFrame", 320), 0);
        assertEquals(320, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        call(a, "dcamShootAt", 0.5f, 0.5f); idle(a);
        // Nothing reports an AF lock here, so only the 1.5 second wait on the camera looper can
        // fire the shot.
        shadowOf(a.dcam.handler.getLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("shot after 1.5 s without an AF lock", a.dcam.fired);
        // An 8 by 6 red frame is handed straight to the reader's private listener, as if the
        // camera had produced it.
        ImageReader frame = ImageReader.newInstance(8, 6, PixelFormat.RGBA_8888, 1);
        Canvas c = frame.getSurface().lockCanvas(null); c.drawColor(Color.RED); frame.getSurface().unlockCanvasAndPost(c);
        Field listener = ImageReader.class.getDeclaredField("mListener"); listener.setAccessible(true);
        ((ImageReader.OnImageAvailableListener) listener.get(a.dcam.reader)).onImageAvailable(frame); idle(a);
        JSONObject shot = message(a);
        // The shot is written under cache/dec and served back through the kitto.local cache path
        // as JPEG.
        assertTrue(new File(new File(a.getCacheDir(), "dec"), shot.getString("shot")).length() > 0);
        assertEquals(90, shot.getInt("ori")); assertEquals("image/jpeg", Page.get(a, "https://kitto.local/cache/" + shot.getString("shot")).getMimeType());
        call(a, "dcamShoot"); idle(a);
        call(a, "dcamClose"); idle(a);
        assertNull(a.dcam.tv); assertEquals(1, a.rootFL.getChildCount()); assertTrue(!a.dcam.open);
    }

    @Test public void rotationRefitsTheCameraAndPauseClosesIt() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(); MainActivity a = withCamera(c.get()); open(a, 1f);
        // An empty script clears the last one, so the next message comes from the refit.
        a.webView.evaluateJavascript("", null);
        // Main looper time moves 300 ms before draining, so work delayed up to that long after the
        // configuration change runs.
        a.onConfigurationChanged(a.getResources().getConfiguration()); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); idle(a);
        assertTrue("the box is reported again", message(a).getBoolean("ready"));
        c.pause();
        assertTrue(!a.dcam.open); assertNull(a.dcam.tv); assertNull(a.dcam.handler);
    }

    @Test public void previewBoxShotSizeAndTapRegionFollowTheirRules() {
        DentCam d = start().dcam;
        // In portrait 1080 wide the 4:3 box is 1080 × 4/3 = 1440 tall; in landscape it is 1440
        // wide.
        d.root.layout(0, 0, 1080, 2340); assertEquals(1440, d.viewParams().height);
        d.root.layout(0, 0, 2340, 1080); assertEquals(1440, d.viewParams().width);
        assertEquals(new Size(5000, 3750), DentCam.near43(new Size[]{ new Size(8000, 6000), new Size(5000, 3750), new Size(1920, 1080) }, 12000000, false));
        d.active = new Rect(0, 0, 4000, 3000); d.setRegions(1f, 0f);
        // With a 4000 by 3000 active array, the tap at (1, 0) gives a 240-pixel square at the
        // array's origin.
        assertEquals(new Rect(0, 0, 240, 240), d.regions[0].getRect());
    }

    // Job 9
    @Test public void cameraInfoListsTheBackCameras() throws Exception {
        MainActivity a = withCamera(start());
        JSONArray list = new JSONArray((String) call(a, "cameraInfo"));
        // The front camera is left out, so only id 0 is listed, with its focal length 4.2.
        assertEquals(1, list.length()); assertEquals("0", list.getJSONObject(0).getString("id")); assertEquals(4.2, list.getJSONObject(0).getDouble("focal"), 0.01);
    }

    @Test public void openReportsAMissingPermissionOrCamera() throws Exception {
        MainActivity a = start();
        call(a, "dcamOpen", 1f, false, 12);
        // Request code 8 asks for the camera; a denial posts "permission", and once granted with
        // no camera registered the error is "no-camera".
        assertEquals(8, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(8, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_DENIED }); idle(a);
        assertEquals("permission", message(a).getString("error"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call(a, "dcamOpen", 1f, false, 12); idle(a);
        assertEquals("no-camera", message(a).getString("error"));
    }
}

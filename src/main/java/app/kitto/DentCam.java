/*
 * Runs a back-camera Camera2 preview in a TextureView placed behind a WebView, and reports its
 * state and results to page JavaScript as JSON through KDENT.ncb. open() runs on the UI thread: it
 * picks a camera and sizes, adds the view, and hooks layout and display listeners. When the
 * surface becomes available, startCamera opens the device, then makeSession starts the repeating
 * preview and calls sendInfo. The setters and shoot, focus and shootAt post their work to the
 * "dentcam" handler thread, where apply() builds each request from the shared fields zoom, torch
 * and regions. JPEG captures arrive in the ImageReader, and saveShot writes them to the cache and
 * reports them.
 */
package app.kitto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// 背面カメラのCamera2ライブプレビュー
// プレビュー=TextureView（WebViewの背面に配置）
// 本体シャッター=JPEG 1枚（保存先はキャッシュ dec/）→コールバック
public class DentCam {
  /**
   * The host activity, the page view and the container the preview is inserted into, all fixed at
   * construction.
   */
  final Activity act;
  final WebView web;
  final FrameLayout root;
  DentCam(Activity a, WebView w, FrameLayout r){act = a; web = w; root = r;}

  /**
   * Background thread and its handler, which run camera callbacks and posted work; close() nulls
   * handler, so public calls made later return at once.
   */
  HandlerThread thread;
  Handler handler;
  CameraDevice dev;
  CameraCaptureSession session;
  TextureView tv;
  CaptureRequest.Builder previewBuilder;
  ImageReader reader;
  String camId;
  CameraCharacteristics chars;
  /**
   * Defaults only; open() overwrites zoom, torch and mp before the camera starts.
   */
  float zoom = 5.0f;
  boolean torch = true;
  int mp = 12;
  Size pvSize, shotSize;
  Rect active;
  /**
   * Set in onOpened and cleared on disconnect, error or close; close() uses it to decide whether
   * to reset the WebView background.
   */
  boolean open = false;
  /**
   * Guards fire() so that one shootAt produces a single still, even though both the AF callback
   * and the timeout call it.
   */
  boolean fired;
  /**
   * Null means requests carry no AF/AE regions; a tap sets one rectangle that later apply() calls
   * reuse until setZoom clears it.
   */
  MeteringRectangle[] regions = null;
  DisplayManager.DisplayListener dispL;
  /**
   * Rotation in degrees at the last refit; the display listener compares against it so it refits
   * only on a real rotation change.
   */
  int lastRot = -1;
  final View.OnLayoutChangeListener rootL = new View.OnLayoutChangeListener(){
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob){
      // Ignores layout passes where the root's width and height are unchanged, so moves alone do
      // not refit.
      if(r - l == or - ol && b - t == ob - ot) return;
      refit();
    }
  };

  /**
   * evaluateJavascript is posted to the UI thread, which WebView requires; the && guard makes the
   * call do nothing if the page has no KDENT.ncb. json is inserted raw, so it must be a valid JS
   * expression.
   */
  void cb(final String json){
    act.runOnUiThread(new Runnable(){ public void run(){
      web.evaluateJavascript("window.KDENT&&KDENT.ncb&&KDENT.ncb(" + json + ")", null);
    }});
  }

  void err(String e){
    // Wraps the message as {"error": e}; a JSON failure is swallowed, so errors never throw to
    // callers.
    try{ JSONObject j = new JSONObject(); j.put("error", e); cb(j.toString()); }catch(Exception x){}
  }

  // 背面カメラのうち最大ズーム倍率のものを自動選択
  String pickCamera(CameraManager cm) throws Exception {
    // Among back-facing cameras it keeps the largest maximum zoom; a missing value counts as 1,
    // and strict > keeps the earlier id on ties. Ids with 10 and 30 give the 30 one; no back
    // camera returns null.
    String best = null; float bestZ = -1;
    for(String id : cm.getCameraIdList()){
      CameraCharacteristics c = cm.getCameraCharacteristics(id);
      Integer f = c.get(CameraCharacteristics.LENS_FACING);
      if(f == null || f != CameraCharacteristics.LENS_FACING_BACK) continue;
      float z;
      if(Build.VERSION.SDK_INT >= 30){
        Range<Float> zr = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        z = (zr != null) ? zr.getUpper() : 1f;
      }else{
        Float mz = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        z = (mz != null) ? mz : 1f;
      }
      if(best == null || z > bestZ){ best = id; bestZ = z; }
    }
    return best;
  }

  // 4:3に近いサイズのうち、leq=trueなら最大、falseなら面積がmに最も近いものを返す
  static Size near43(Size[] sz, long m, boolean leq){
    Size best = null;
    for(Size s : sz){
      // The 4:3 check allows an error of width/50. 4000x3000 gives 12000-12000 = 0 and passes;
      // 1920x1080 gives 5760-4320 = 1440 > 38 and is skipped.
      if(Math.abs(s.getWidth() * 3 - s.getHeight() * 4) > s.getWidth() / 50) continue;
      long px = (long)s.getWidth() * s.getHeight();
      if(best != null){
        long bestPx = (long)best.getWidth() * best.getHeight();
        // With leq true, m is ignored and only a strictly larger area replaces best; with leq
        // false the area nearest m wins. Ties keep the earlier size, and no 4:3 size returns null.
        if(leq ? (px <= bestPx) : (Math.abs(px - m) >= Math.abs(bestPx - m))) continue;
      }
      best = s;
    }
    return best;
  }

  /**
   * Pixel count of the largest 4:3 JPEG size, or 0 when none exists or when chars or the map is
   * unavailable; sendInfo reports it as maxMP.
   */
  long maxPixels(){
    try{
      StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      Size best = near43(map.getOutputSizes(ImageFormat.JPEG), 0, true);
      if(best == null) return 0;
      return (long)best.getWidth() * best.getHeight();
    }catch(Exception e){ return 0; }
  }

  public void open(final float z, final boolean t, final int m){
    act.runOnUiThread(new Runnable(){ public void run(){
      try{
        // Tears down any earlier session, thread and view first, so open() can be called again
        // without leaking the camera.
        close(false);
        zoom = z; torch = t; mp = m;
        thread = new HandlerThread("dentcam");
        thread.start();
        handler = new Handler(thread.getLooper());
        CameraManager cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
        camId = pickCamera(cm);
        if(camId == null){ err("no-camera"); return; }
        chars = cm.getCameraCharacteristics(camId);
        Integer so = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Defaults to 90 when the sensor orientation is not reported; setRegions, focus and the
        // JPEG orientation all depend on it.
        sensorOri = (so == null) ? 90 : so;
        active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        StreamConfigurationMap smap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // プレビュー: 4:3で幅1920以下の最大
        Size[] sizes = smap.getOutputSizes(SurfaceTexture.class);
        pvSize = null;
        for(Size s : sizes){
          // A tighter tolerance than near43: 1440x1080 gives 4320-4320 = 0 and passes.
          if(Math.abs(s.getWidth() * 3 - s.getHeight() * 4) > 4) continue;
          if(s.getWidth() > 1920) continue;
          if(pvSize == null || s.getWidth() > pvSize.getWidth()) pvSize = s;
        }
        // If no 4:3 size of width 1920 or less exists, it falls back to the first listed size,
        // whatever its aspect.
        if(pvSize == null) pvSize = sizes[0];
        chooseShot();
        // 画面中央に4:3の箱で配置（WebViewの背面）
        tv = new TextureView(act);
        // Index 0 puts the preview before the WebView in drawing order, so it shows through the
        // page's transparent background.
        root.addView(tv, 0, viewParams());
        lastRot = rotDeg();
        // Removing first keeps a reopen from adding the same listener twice.
        root.removeOnLayoutChangeListener(rootL);
        root.addOnLayoutChangeListener(rootL); // レイアウト変化で再フィット
        try{
          DisplayManager dm = (DisplayManager) act.getSystemService(Context.DISPLAY_SERVICE);
          // Unregisters a listener left over from an earlier open before replacing it.
          if(dispL != null) dm.unregisterDisplayListener(dispL);
          dispL = new DisplayManager.DisplayListener(){
            public void onDisplayAdded(int id){}
            public void onDisplayRemoved(int id){}
            public void onDisplayChanged(int id){
              if(tv != null && rotDeg() != lastRot) refit();
            }
          };
          // Delivered on the main looper, so refit touches views on the UI thread.
          dm.registerDisplayListener(dispL, new Handler(Looper.getMainLooper()));
        }catch(Throwable e){}
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
          public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob){
            // On each size change of the preview box it rescales the preview and reports the new
            // geometry; sendInfo runs on the camera thread.
            if(r - l != or - ol || b - t != ob - ot){
              transform();
              if(handler != null) handler.post(new Runnable(){ public void run(){ sendInfo(); }});
            }
          }
        });
        web.setBackgroundColor(Color.TRANSPARENT);
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
          // The camera opens only once the surface exists, because makeSession needs
          // tv.getSurfaceTexture().
          public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h){
            transform(); startCamera();
          }
          public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h){ transform(); }
          // Returning true lets the view release the SurfaceTexture itself.
          public boolean onSurfaceTextureDestroyed(SurfaceTexture s){ return true; }
          public void onSurfaceTextureUpdated(SurfaceTexture s){}
        });
      }catch(Throwable e){ err("open:" + e); }
    }});
  }

  public void relayout(){
    if(tv == null) return;
    act.runOnUiThread(new Runnable(){ public void run(){
      // It refits once after the requested layout and again 300 ms later, to catch a size that
      // settles late.
      root.requestLayout();
      root.post(new Runnable(){ public void run(){ refit(); }});
      root.postDelayed(new Runnable(){ public void run(){ refit(); }}, 300);
    }});
  }

  // 現在の画面回転（度）
  int rotDeg(){
    int r = act.getWindowManager().getDefaultDisplay().getRotation();
    // Maps the Surface.ROTATION_* constants to 0, 90, 180 or 270.
    return (r == Surface.ROTATION_90) ? 90 : (r == Surface.ROTATION_180) ? 180 : (r == Surface.ROTATION_270) ? 270 : 0;
  }
  int sensorOri = 90;

  // 現在の画面向きから中央配置する4:3の箱サイズを計算
  FrameLayout.LayoutParams viewParams(){
    // Fits a box of 3:4 in portrait or 4:3 in landscape into the root. A 1080x2400 root gives
    // 1080x1440; a 2400x1080 root gives 1440x1080. A root not yet measured gives 0x0.
    int W = root.getWidth(), H = root.getHeight();
    int bw, bh;
    if(W <= H){
      bw = W; bh = Math.round(bw * 4f / 3f);
      if(bh > H){ bh = H; bw = Math.round(bh * 3f / 4f); }
    }else{
      bh = H; bw = Math.round(bh * 4f / 3f);
      if(bw > W){ bw = W; bh = Math.round(bw * 3f / 4f); }
    }
    return new FrameLayout.LayoutParams(bw, bh, Gravity.CENTER);
  }
  // 画面回転に合わせてプレビューを回転・拡大してTextureViewに収める
  void transform(){
    if(tv == null || pvSize == null) return;
    // The view has no size before layout, and the mapping would divide by zero, so it skips until
    // layout gives one.
    int vw = tv.getWidth(), vh = tv.getHeight(); if(vw == 0 || vh == 0) return;
    int rot = act.getWindowManager().getDefaultDisplay().getRotation();
    Matrix m = new Matrix();
    RectF vr = new RectF(0, 0, vw, vh);
    // The buffer is landscape, so its height and width are swapped to compare it against the
    // rotated view.
    RectF br = new RectF(0, 0, pvSize.getHeight(), pvSize.getWidth()); // センサ(横長)→表示(縦長)で回転
    float cx = vr.centerX(), cy = vr.centerY();
    // In rotation 0 the identity matrix is kept, and in 180 the preview is only turned. For 90 or
    // 270 it maps the view onto the swapped buffer rectangle, then scales by the larger ratio so
    // the preview fills the box and crops any overflow.
    if(rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270){
      br.offset(cx - br.centerX(), cy - br.centerY());
      m.setRectToRect(vr, br, Matrix.ScaleToFit.FILL);
      // Example: a 1440x1080 view with a 1440x1080 buffer gives max(1080/1080, 1440/1440) = 1, so
      // no extra zoom.
      float sc = Math.max((float)vh / pvSize.getHeight(), (float)vw / pvSize.getWidth());
      m.postScale(sc, sc, cx, cy);
      // Surface rotations are 0 to 3, so ROTATION_90 gives -90 degrees and ROTATION_270 gives +90.
      m.postRotate(90 * (rot - 2), cx, cy);
    }else if(rot == Surface.ROTATION_180){
      m.postRotate(180, cx, cy);
    }
    tv.setTransform(m);
  }
  void refit(){
    if(tv == null || root.getWidth() == 0) return;
    lastRot = rotDeg();
    FrameLayout.LayoutParams lp = viewParams();
    ViewGroup.LayoutParams vl = tv.getLayoutParams();
    // Setting layout params starts a new layout, so it is done only when the box size actually
    // differs.
    if(vl == null || vl.width != lp.width || vl.height != lp.height) tv.setLayoutParams(lp);
    // Posted so that transform reads the view size after the new layout has applied.
    tv.post(new Runnable(){ public void run(){
      transform();
      if(handler != null) handler.post(new Runnable(){ public void run(){ sendInfo(); }});
    }});
  }

  // 本体シャッター解像度: 4:3で1650万画素以下の最大（mp 40以上は上限なし）
  void chooseShot(){
    // mp is only compared with 40, so any value below 40 behaves the same.
    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
    shotSize = null;
    for(Size s : sizes){
      if(Math.abs(s.getWidth() * 3 - s.getHeight() * 4) > s.getWidth() / 50) continue;
      long px = (long)s.getWidth() * s.getHeight();
      // Below an mp of 40 the cap is 16.5M pixels. 4624x3468 (about 16.0M) passes, and 8000x6000
      // (48M) is skipped. An mp of 40 or more lifts the cap.
      if(mp < 40 && px > 16500000L) continue;
      if(shotSize == null || px > (long)shotSize.getWidth() * shotSize.getHeight()) shotSize = s;
    }
    // This fallback runs when every 4:3 size is over the cap; it takes the one nearest 12M pixels.
    // If no size is 4:3 at all, near43 also returns null and the first listed size is used.
    if(shotSize == null) shotSize = near43(sizes, 12000000, false); // それも無ければ12MP近傍
    if(shotSize == null) shotSize = sizes[0];
  }

  void startCamera(){
    try{
      CameraManager cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
      // Callbacks run on the camera thread; a successful open goes straight to makeSession.
      cm.openCamera(camId, new CameraDevice.StateCallback(){
        public void onOpened(CameraDevice d){ dev = d; open = true; makeSession(); }
        public void onDisconnected(CameraDevice d){ d.close(); dev = null; open = false; err("disconnected"); }
        public void onError(CameraDevice d, int c){ d.close(); dev = null; open = false; err("camera-error-" + c); }
      }, handler);
    }catch(SecurityException e){ err("permission"); }
    catch(Throwable e){ err("start:" + e); }
  }

  void makeSession(){
    try{
      // It closes the old session and reader first, so setMp and the retry in onConfigureFailed
      // can rebuild on the open device.
      if(session != null){ try{ session.close(); }catch(Exception e){} session = null; }
      if(reader != null){ reader.close(); reader = null; }
      SurfaceTexture st = tv.getSurfaceTexture();
      // Sets the preview buffer to pvSize, the size transform() assumes.
      st.setDefaultBufferSize(pvSize.getWidth(), pvSize.getHeight());
      Surface ps = new Surface(st);
      // Allows up to two JPEGs to be held at once; saveShot closes each image to free its slot.
      reader = ImageReader.newInstance(shotSize.getWidth(), shotSize.getHeight(), ImageFormat.JPEG, 2);
      reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener(){
        public void onImageAvailable(ImageReader r){ saveShot(r); }
      }, handler);
      previewBuilder = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      // Only the preview surface is a repeating target. The reader surface is configured into the
      // session so stills can target it without reconfiguring.
      previewBuilder.addTarget(ps);
      apply(previewBuilder);
      dev.createCaptureSession(Arrays.asList(ps, reader.getSurface()),
        new CameraCaptureSession.StateCallback(){
          public void onConfigured(CameraCaptureSession s){
            session = s;
            try{
              s.setRepeatingRequest(previewBuilder.build(), null, handler);
              sendInfo();
            }catch(Exception e){ err("repeat:" + e); }
          }
          public void onConfigureFailed(CameraCaptureSession s){
            // A failed high-resolution session drops to mp 12 and rebuilds once; a second failure
            // at 12 reports "session", so this does not loop.
            if(mp >= 40){ mp = 12; chooseShot(); makeSession(); err("mp50-failed"); }
            else err("session");
          }
        }, handler);
    }catch(Throwable e){ err("session:" + e); }
  }

  void apply(CaptureRequest.Builder b){
    // Every request is built here, so preview and still share zoom, torch and metering settings.
    b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
    b.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    if(Build.VERSION.SDK_INT >= 30){
      Range<Float> zr = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
      // Clamps zoom to the device range: 5 within 0.6–10 stays 5, and 5 within 1–2 becomes 2.
      float z = (zr == null) ? 1f : Math.max(zr.getLower(), Math.min(zr.getUpper(), zoom));
      b.set(CaptureRequest.CONTROL_ZOOM_RATIO, z);
    }else if(active != null){
      Float mz = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
      float cap = (mz == null) ? 1f : mz;
      float z = Math.max(1f, Math.min(cap, zoom));
      // Before API 30, zoom is a centred crop of the active array: a 4000x3000 array at zoom 5
      // gives an 800x600 crop around the centre.
      int cw = Math.round(active.width() / z), ch = Math.round(active.height() / z);
      int cx = active.centerX(), cy = active.centerY();
      b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(cx - cw / 2, cy - ch / 2, cx + cw / 2, cy + ch / 2));
    }
    if(regions != null){
      // The same rectangle meters both focus and exposure.
      b.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
      b.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
    }
  }

  // 画面上の正規化座標(x,y)→センサー座標へ回転してメータリング矩形を設定
  void setRegions(float nx, float ny){
    if(active == null) return;
    // It turns screen-normalised coordinates into sensor orientation. With sensorOri 90 in
    // portrait (rot 90), a tap at (0.25, 0.5) maps to (0.5, 0.75).
    int rot = (sensorOri - rotDeg() + 360) % 360;
    float ix = nx, iy = ny;
    if(rot == 90){ ix = ny; iy = 1 - nx; }
    else if(rot == 270){ ix = 1 - ny; iy = nx; }
    else if(rot == 180){ ix = 1 - nx; iy = 1 - ny; }
    int cx = Math.round(ix * active.width()), cy = Math.round(iy * active.height());
    // The half-size is 6% of the array width, and the rectangle is clamped to the array's bounds.
    // The weight 999 is near the top of the 0–1000 range MeteringRectangle accepts.
    int hw = Math.round(active.width() * 0.06f);
    Rect r = new Rect(Math.max(0, cx - hw), Math.max(0, cy - hw),
                      Math.min(active.width() - 1, cx + hw), Math.min(active.height() - 1, cy + hw));
    regions = new MeteringRectangle[]{ new MeteringRectangle(r, 999) };
  }

  void sendInfo(){
    try{
      JSONObject j = new JSONObject();
      j.put("ready", true);
      // Before API 30 the zoom range is reported as 1 to 1.
      float zmin = 1f, zmax = 1f;
      if(Build.VERSION.SDK_INT >= 30){
        Range<Float> zr = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if(zr != null){ zmin = zr.getLower(); zmax = zr.getUpper(); }
      }
      j.put("zoomMin", zmin); j.put("zoomMax", zmax); j.put("zoom", zoom);
      j.put("maxMP", Math.round(maxPixels() / 1e6));
      j.put("shotW", shotSize.getWidth()); j.put("shotH", shotSize.getHeight());
      j.put("mp", mp);
      Boolean flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
      j.put("flash", flash != null && flash);
      // TextureViewの位置と大きさ（dp, WebView基準）を報告
      float den = act.getResources().getDisplayMetrics().density;
      int[] vloc = new int[2]; tv.getLocationInWindow(vloc);
      int[] wloc = new int[2]; web.getLocationInWindow(wloc);
      // Position and size are in dp relative to the WebView's window location, so the page can
      // align overlays with the preview box.
      j.put("x", (vloc[0] - wloc[0]) / den); j.put("y", (vloc[1] - wloc[1]) / den);
      j.put("w", tv.getWidth() / den); j.put("h", tv.getHeight() / den);
      cb(j.toString());
    }catch(Exception e){}
  }

  // 設定変更を現在のリクエストへ再流し込み
  void repeat(){
    // Does nothing until a session is configured; later setting changes reach the camera through
    // onConfigured.
    if(session == null || previewBuilder == null) return;
    try{ apply(previewBuilder); session.setRepeatingRequest(previewBuilder.build(), null, handler); }catch(Exception e){}
  }
  public void setZoom(final float z){
    if(handler == null) return;
    // Posting to the camera thread orders the change after pending camera work; clearing regions
    // drops any tap metering for the new zoom.
    handler.post(new Runnable(){ public void run(){ zoom = z; regions = null; repeat(); sendInfo(); }});
  }
  public void setTorch(final boolean t){
    if(handler == null) return;
    // Only the torch changes; repeat() rebuilds the whole preview request.
    handler.post(new Runnable(){ public void run(){ torch = t; repeat(); }});
  }
  public void setMp(final int m){
    if(handler == null) return;
    handler.post(new Runnable(){ public void run(){
      mp = m; chooseShot();
      // The new still size takes effect only by rebuilding the session; without an open device it
      // is used when makeSession next runs.
      if(dev != null) makeSession();
    }});
  }

  // JS向け: 現在のプレビュー（低解像度JPEG Base64）を返す
  public String frame(final int width){
    // Blocks the caller up to 400 ms while the UI thread grabs the bitmap; on timeout, no surface
    // or failure it returns "".
    if(tv == null) return "";
    // A one-element array lets the UI runnable hand back its result.
    final String[] out = {""};
    final CountDownLatch latch = new CountDownLatch(1);
    act.runOnUiThread(new Runnable(){ public void run(){
      try{
        if(tv.isAvailable()){
          // The height keeps the view's aspect, and max(1, …) avoids dividing by zero. A width
          // of 320 on a 1080x1440 view gives h = 427.
          int h = Math.round(width * (float)tv.getHeight() / Math.max(1, tv.getWidth()));
          Bitmap b = tv.getBitmap(width, h);
          if(b != null){
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 80, bo);
            // The bitmap is recycled right after compression; NO_WRAP keeps the Base64 on a single
            // line.
            b.recycle();
            out[0] = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
          }
        }
      }catch(Throwable e){}
      latch.countDown();
    }});
    try{ latch.await(400, TimeUnit.MILLISECONDS); }catch(InterruptedException e){}
    return out[0];
  }

  // JS向け: AFを掛けずに即シャッター
  public void shoot(){
    // Captures straight away without an AF trigger. Before open() or after close() the call is
    // dropped.
    if(handler == null) return;
    handler.post(new Runnable(){ public void run(){ try{
      if(session == null){ err("no-session"); return; }
      CaptureRequest.Builder still = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      still.addTarget(reader.getSurface());
      apply(still);
      // Stored so that saveShot can report the screen rotation at capture time.
      shotRot = rotDeg();
      // Orientation is (sensor − screen) mod 360: sensor 90 gives 90 at rotation 0, 0 at 90, and
      // 180 at 270.
      still.set(CaptureRequest.JPEG_ORIENTATION, (sensorOri - shotRot + 360) % 360);
      still.set(CaptureRequest.JPEG_QUALITY, (byte)95);
      session.capture(still.build(), null, handler);
    }catch(Throwable e){ err("shoot:" + e); }}});
  }

  // タップフォーカス: 正規化座標→メータリング矩形でAFを掛け、4秒後に連続AFへ戻す
  public void focus(final float nx, final float ny){
    if(handler == null) return;
    handler.post(new Runnable(){ public void run(){
      try{
        if(active == null || session == null) return;
        // Same coordinate mapping and rectangle as setRegions.
        int rot = (sensorOri - rotDeg() + 360) % 360;
        float ix = nx, iy = ny;
        if(rot == 90){ ix = ny; iy = 1 - nx; }
        else if(rot == 270){ ix = 1 - ny; iy = nx; }
        else if(rot == 180){ ix = 1 - nx; iy = 1 - ny; }
        int cx = Math.round(ix * active.width()), cy = Math.round(iy * active.height());
        int hw = Math.round(active.width() * 0.06f);
        Rect r = new Rect(Math.max(0, cx - hw), Math.max(0, cy - hw),
                          Math.min(active.width() - 1, cx + hw), Math.min(active.height() - 1, cy + hw));
        regions = new MeteringRectangle[]{ new MeteringRectangle(r, 999) };
        // The repeating request is stopped before the one-shot capture sends AF_TRIGGER_START.
        session.stopRepeating();
        apply(previewBuilder);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        session.capture(previewBuilder.build(), null, handler);
        // Reset to IDLE before repeating, so the trigger is not resent with every frame.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        session.setRepeatingRequest(previewBuilder.build(), null, handler);
        // 一定時間後に連続オートへ戻す
        handler.postDelayed(new Runnable(){ public void run(){
          try{
            // After 4000 ms it returns to continuous AF but keeps the tap regions; close() nulls
            // previewBuilder only indirectly, so the check guards a rebuilt state.
            if(previewBuilder == null) return;
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            session.setRepeatingRequest(previewBuilder.build(), null, handler);
          }catch(Exception e){}
        }}, 4000);
      }catch(Exception e){}
    }});
  }

  int shotRot = 0; // 撮影時の画面回転（JPEG_ORIENTATION算出に使用）

  // 本体シャッター（1回だけ）: 撮影後はAFトリガーを解除して連続AFのプレビューへ戻す
  void fire(){
    // Both the lock callback, which runs on every locked frame, and the 1.5 s timeout call this;
    // the flag makes only the first call capture.
    if(fired) return; // 二重防止
    fired = true;
    try{
      CaptureRequest.Builder cap = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      cap.addTarget(reader.getSurface());
      apply(cap);
      // AF mode AUTO keeps the lens where the tap focus left it during the still.
      cap.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
      shotRot = rotDeg();
      cap.set(CaptureRequest.JPEG_ORIENTATION, (sensorOri - shotRot + 360) % 360);
      cap.set(CaptureRequest.JPEG_QUALITY, (byte)95);
      session.capture(cap.build(), null, handler);
      // CANCEL releases the AF lock. The new repeating request has no callback, which stops the
      // lock checks from shootAt.
      previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
      session.capture(previewBuilder.build(), null, handler);
      previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
      previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      session.setRepeatingRequest(previewBuilder.build(), null, handler);
    }catch(Throwable e){ err("fire:" + e); }
  }

  // タップ位置でAFを掛け、ロックしたら撮影。1.5秒以内にロックしなくても撮る
  public void shootAt(final float nx, final float ny){
    if(handler == null) return;
    handler.post(new Runnable(){ public void run(){
      try{
        if(session == null || dev == null){ err("no-session"); return; }
        setRegions(nx, ny);
        // The flag is reset before arming, so each shootAt may fire once.
        fired = false;
        apply(previewBuilder);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // The callback is attached to both the trigger capture and the repeating preview; the
        // first result with a locked AF state, focused or not, fires the still.
        CameraCaptureSession.CaptureCallback cb = new CameraCaptureSession.CaptureCallback(){
          public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest q, TotalCaptureResult r){
            Integer st = r.get(CaptureResult.CONTROL_AF_STATE);
            if(st == null) return;
            if(st == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || st == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) fire();
          }
        };
        session.stopRepeating();
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        session.capture(previewBuilder.build(), cb, handler);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        session.setRepeatingRequest(previewBuilder.build(), cb, handler);
        // The fallback fires after 1500 ms if no lock was reported; fired prevents a second still.
        handler.postDelayed(new Runnable(){ public void run(){ fire(); }}, 1500);
      }catch(Throwable e){ err("shootAt:" + e); }
    }});
  }

  void saveShot(ImageReader r){
    Image img = null;
    try{
      // 最新の画像だけ取得
      img = r.acquireLatestImage(); if(img == null) return;
      Image.Plane[] planes = img.getPlanes();
      // For JPEG, plane 0 holds the whole compressed file.
      ByteBuffer buf = planes[0].getBuffer();
      byte[] bytes = new byte[buf.remaining()];
      buf.get(bytes);
      File dir = new File(act.getCacheDir(), "dec");
      dir.mkdirs();
      // 1時間以上前の dcam_*.jpg を削除
      File[] old = dir.listFiles();
      if(old != null) for(File o : old){
        // 3600000 ms is one hour, so files older than that are deleted.
        if(o.getName().startsWith("dcam_") && o.lastModified() < System.currentTimeMillis() - 3600000L) o.delete();
      }
      File f = new File(dir, "dcam_" + System.currentTimeMillis() + ".jpg");
      FileOutputStream fo = new FileOutputStream(f);
      try{ fo.write(bytes); }finally{ fo.close(); }
      JSONObject j = new JSONObject();
      // Only the file name is sent. The page gets the pixel size plus the sensor and screen
      // rotations to orient the image itself.
      j.put("shot", f.getName());
      j.put("w", img.getWidth());
      j.put("h", img.getHeight());
      j.put("ori", sensorOri);
      j.put("rot", shotRot);
      cb(j.toString());
    }catch(Throwable e){ err("save:" + e); }
    finally{ if(img != null) img.close(); }
  }

  public void close(boolean keep){
    // Releases the session, the device, the reader, then the thread, each in its own try, so one
    // failure does not stop the rest.
    try{ if(session != null){ session.close(); session = null; } }catch(Exception e){}
    try{ if(dev != null){ dev.close(); dev = null; } }catch(Exception e){}
    try{ if(reader != null){ reader.close(); reader = null; } }catch(Exception e){}
    // quitSafely lets work already queued finish; nulling handler makes later public calls return
    // at once.
    try{ if(thread != null){ thread.quitSafely(); thread = null; handler = null; } }catch(Exception e){}
    try{
      root.removeOnLayoutChangeListener(rootL);
      if(dispL != null){
        ((DisplayManager) act.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(dispL);
        dispL = null;
      }
    }catch(Throwable e){}
    if(tv != null){
      // tv is cleared at once so listeners and transform stop, while the view is removed on the UI
      // thread.
      final TextureView tvv = tv; tv = null;
      act.runOnUiThread(new Runnable(){ public void run(){ root.removeView(tvv); }});
    }
    // With keep true, the background is reset even when the camera never opened.
    if(open || keep){
      open = false;
      act.runOnUiThread(new Runnable(){ public void run(){ web.setBackgroundColor(Color.TRANSPARENT); }});
    }
  }
}

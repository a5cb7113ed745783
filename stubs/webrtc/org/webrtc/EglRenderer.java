// Stand-in for the WebRTC library class org.webrtc.EglRenderer, written for this project to run on the JVM.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders frames to an EGL surface. There is no GL on the JVM: between init and release each
 * frame that arrives while not paused counts as rendered, and the frame listeners get it as a
 * Bitmap (converted from I420 in Java). Frames are handled on the thread that delivers them.
 */
public class EglRenderer implements VideoSink {
  /** One-shot: a listener is removed once it has had a frame. */
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  private static class FrameListenerAndParams {
    final FrameListener listener;
    final float scale;

    FrameListenerAndParams(FrameListener listener, float scale) {
      this.listener = listener;
      this.scale = scale;
    }
  }

  protected final String name;
  private final Object lock = new Object();
  private final List<FrameListenerAndParams> frameListeners = new CopyOnWriteArrayList<>();
  private RendererCommon.GlDrawer drawer;
  private boolean hasSurface;
  private volatile boolean paused;
  private volatile boolean mirror;
  private volatile float layoutAspectRatio;
  private int framesReceived;
  private int framesDropped;
  private int framesRendered;

  public EglRenderer(String name) {
    this.name = name;
  }

  public void init(EglBase.Context sharedContext, int[] configAttributes,
      RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      if (this.drawer != null) {
        throw new IllegalStateException(name + "Already initialized");
      }
      this.drawer = drawer;
      framesReceived = framesDropped = framesRendered = 0;
    }
    Logging.d("EglRenderer", name + "Initialized");
  }

  public void createEglSurface(SurfaceTexture surfaceTexture) {
    synchronized (lock) {
      hasSurface = true;
    }
  }

  /** Drops the surface and runs the callback once that is done. */
  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (lock) {
      hasSurface = false;
    }
    completionCallback.run();
  }

  /** Frees the drawer and listeners; frames are dropped until init is called again. */
  public void release() {
    int received;
    int rendered;
    synchronized (lock) {
      if (drawer == null) {
        return;
      }
      drawer.release();
      drawer = null;
      hasSurface = false;
      frameListeners.clear();
      received = framesReceived;
      rendered = framesRendered;
    }
    Logging.d("EglRenderer", name + "Released: frames received " + received + ", rendered " + rendered);
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public void setLayoutAspectRatio(float layoutAspectRatio) {
    this.layoutAspectRatio = layoutAspectRatio;
  }

  /** Frames are dropped until disableFpsReduction. */
  public void pauseVideo() {
    paused = true;
  }

  public void disableFpsReduction() {
    paused = false;
  }

  /** The listener gets the next rendered frame, scaled by scale (null when that is 0 pixels). */
  public void addFrameListener(FrameListener listener, float scale) {
    frameListeners.add(new FrameListenerAndParams(listener, scale));
  }

  public void removeFrameListener(FrameListener listener) {
    frameListeners.removeIf(entry -> entry.listener == listener);
  }

  @Override
  public void onFrame(VideoFrame frame) {
    synchronized (lock) {
      framesReceived++;
      if (drawer == null || paused) {
        framesDropped++;
        return;
      }
      framesRendered++;
    }
    for (FrameListenerAndParams entry : frameListeners) {
      if (frameListeners.remove(entry)) {
        entry.listener.onFrame(toBitmap(frame, entry.scale));
      }
    }
  }

  /** The upright (rotated) frame, scaled by nearest neighbour, converted with BT.601. */
  private static Bitmap toBitmap(VideoFrame frame, float scale) {
    int outWidth = (int) (scale * frame.getRotatedWidth());
    int outHeight = (int) (scale * frame.getRotatedHeight());
    if (outWidth <= 0 || outHeight <= 0) {
      return null;
    }
    VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
    int width = i420.getWidth();
    int height = i420.getHeight();
    int rotation = ((frame.getRotation() % 360) + 360) % 360;
    int[] pixels = new int[outWidth * outHeight];
    for (int v = 0; v < outHeight; v++) {
      for (int u = 0; u < outWidth; u++) {
        int ru = (int) ((long) u * frame.getRotatedWidth() / outWidth);
        int rv = (int) ((long) v * frame.getRotatedHeight() / outHeight);
        int x = rotation == 0 ? ru : rotation == 90 ? rv : rotation == 180 ? width - 1 - ru : width - 1 - rv;
        int y = rotation == 0 ? rv : rotation == 90 ? height - 1 - ru : rotation == 180 ? height - 1 - rv : ru;
        int yy = (i420.getDataY().get(y * i420.getStrideY() + x) & 0xFF) - 16;
        int uu = (i420.getDataU().get(y / 2 * i420.getStrideU() + x / 2) & 0xFF) - 128;
        int vv = (i420.getDataV().get(y / 2 * i420.getStrideV() + x / 2) & 0xFF) - 128;
        int r = clamp((298 * yy + 409 * vv + 128) >> 8);
        int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
        int b = clamp((298 * yy + 516 * uu + 128) >> 8);
        pixels[v * outWidth + u] = 0xFF000000 | (r << 16) | (g << 8) | b;
      }
    }
    i420.release();
    return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}

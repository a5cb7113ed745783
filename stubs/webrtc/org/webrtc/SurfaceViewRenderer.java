// Stand-in for the WebRTC library class org.webrtc.SurfaceViewRenderer, written for this project to run on the JVM.
package org.webrtc;

import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that renders the frames it is given through an EglRenderer, reports the first
 * frame and each change of size or rotation, and measures itself to the video by scaling type.
 */
public class SurfaceViewRenderer extends SurfaceView
    implements VideoSink, RendererCommon.RendererEvents {
  private final EglRenderer eglRenderer = new EglRenderer("SurfaceViewRenderer: ");
  private final Object layoutLock = new Object();
  private RendererCommon.RendererEvents rendererEvents;
  private boolean initialized;
  private boolean isRenderingPaused;
  private boolean isFirstFrameRendered;
  private int frameWidth;
  private int frameHeight;
  private int frameRotation;
  // Read on the main thread only (layout).
  private int rotatedFrameWidth;
  private int rotatedFrameHeight;
  private RendererCommon.ScalingType scalingTypeMatch = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private RendererCommon.ScalingType scalingTypeMismatch = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private boolean enableFixedSize;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** The events (may be null) are called on the thread that delivers frames. */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    synchronized (layoutLock) {
      this.rendererEvents = rendererEvents;
      initialized = true;
      isRenderingPaused = false;
      isFirstFrameRendered = false;
      frameWidth = frameHeight = frameRotation = 0;
    }
  }

  public void release() {
    synchronized (layoutLock) {
      initialized = false;
    }
    eglRenderer.release();
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    eglRenderer.addFrameListener(listener, scale);
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    eglRenderer.removeFrameListener(listener);
  }

  /** Kept for the real view's fixed-size surface; the JVM has no surface to resize. */
  public void setEnableHardwareScaler(boolean enabled) {
    enableFixedSize = enabled;
  }

  public void setMirror(boolean mirror) {
    eglRenderer.setMirror(mirror);
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    setScalingType(scalingType, scalingType);
  }

  public void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation,
      RendererCommon.ScalingType scalingTypeMismatchOrientation) {
    scalingTypeMatch = scalingTypeMatchOrientation;
    scalingTypeMismatch = scalingTypeMismatchOrientation;
    requestLayout();
  }

  public void pauseVideo() {
    synchronized (layoutLock) {
      isRenderingPaused = true;
    }
    eglRenderer.pauseVideo();
  }

  public void disableFpsReduction() {
    synchronized (layoutLock) {
      isRenderingPaused = false;
    }
    eglRenderer.disableFpsReduction();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    boolean first = false;
    boolean resized = false;
    int width = frame.getBuffer().getWidth();
    int height = frame.getBuffer().getHeight();
    synchronized (layoutLock) {
      if (initialized && !isRenderingPaused) {
        first = !isFirstFrameRendered;
        isFirstFrameRendered = true;
        resized = width != frameWidth || height != frameHeight
            || frame.getRotation() != frameRotation;
        frameWidth = width;
        frameHeight = height;
        frameRotation = frame.getRotation();
      }
    }
    if (first) {
      onFirstFrameRendered();
    }
    if (resized) {
      onFrameResolutionChanged(width, height, frame.getRotation());
    }
    eglRenderer.onFrame(frame);
  }

  @Override
  public void onFirstFrameRendered() {
    RendererCommon.RendererEvents events = rendererEvents;
    if (events != null) {
      events.onFirstFrameRendered();
    }
  }

  /** Tells the events, then lays the view out again for the upright video size. */
  @Override
  public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    RendererCommon.RendererEvents events = rendererEvents;
    if (events != null) {
      events.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
    }
    boolean upright = rotation % 180 == 0;
    Runnable relayout = () -> {
      rotatedFrameWidth = upright ? videoWidth : videoHeight;
      rotatedFrameHeight = upright ? videoHeight : videoWidth;
      requestLayout();
    };
    if (Looper.myLooper() == Looper.getMainLooper()) {
      relayout.run();
    } else {
      post(relayout);
    }
  }

  /** Largest size the scaling type allows for the video's aspect; an exact spec wins. */
  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int maxWidth = getDefaultSize(Integer.MAX_VALUE, widthSpec);
    int maxHeight = getDefaultSize(Integer.MAX_VALUE, heightSpec);
    if (rotatedFrameWidth == 0 || rotatedFrameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
      setMeasuredDimension(maxWidth, maxHeight);
      return;
    }
    float frameAspect = rotatedFrameWidth / (float) rotatedFrameHeight;
    float displayAspect = maxWidth / (float) maxHeight;
    RendererCommon.ScalingType type =
        (frameAspect > 1.0f) == (displayAspect > 1.0f) ? scalingTypeMatch : scalingTypeMismatch;
    Point size = RendererCommon.getDisplaySize(type, frameAspect, maxWidth, maxHeight);
    if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
      size.x = maxWidth;
    }
    if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
      size.y = maxHeight;
    }
    setMeasuredDimension(size.x, size.y);
  }
}

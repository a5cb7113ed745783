// Stand-in for the WebRTC library class org.webrtc.SurfaceTextureHelper, written for this project to run on the JVM.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A SurfaceTexture with its own handler thread. Capturers deliver their frames on that thread;
 * frames written to the SurfaceTexture reach the listener as OES texture frames.
 */
public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private final int oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
  private final SurfaceTexture surfaceTexture;
  private final YuvConverter yuvConverter = new YuvConverter();
  private volatile VideoSink listener;
  private volatile int textureWidth;
  private volatile int textureHeight;
  private volatile boolean isQuitting;

  private SurfaceTextureHelper(HandlerThread thread) {
    this.thread = thread;
    this.handler = new Handler(thread.getLooper());
    this.surfaceTexture = new SurfaceTexture(oesTextureId);
  }

  /** Starts a handler thread of that name; the shared context is not needed without GL. */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    HandlerThread thread = new HandlerThread(threadName);
    thread.start();
    return new SurfaceTextureHelper(thread);
  }

  public Handler getHandler() {
    return handler;
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {
    if (textureWidth <= 0 || textureHeight <= 0) {
      throw new IllegalArgumentException(
          "Texture size must be positive: " + textureWidth + "x" + textureHeight);
    }
    surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    this.textureWidth = textureWidth;
    this.textureHeight = textureHeight;
  }

  public void startListening(VideoSink listener) {
    if (this.listener != null) {
      throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    }
    this.listener = listener;
    surfaceTexture.setOnFrameAvailableListener(st -> deliverTextureFrame(), handler);
  }

  public void stopListening() {
    listener = null;
    surfaceTexture.setOnFrameAvailableListener(null);
  }

  /** Stops listening, releases the SurfaceTexture and ends the handler thread. */
  public void dispose() {
    if (isQuitting) {
      return;
    }
    isQuitting = true;
    stopListening();
    surfaceTexture.release();
    thread.quitSafely();
  }

  private void deliverTextureFrame() {
    VideoSink sink = listener;
    if (sink == null || isQuitting) {
      return;
    }
    if (textureWidth == 0 || textureHeight == 0) {
      throw new IllegalStateException("Texture size has not been set.");
    }
    surfaceTexture.updateTexImage();
    float[] matrix = new float[16];
    surfaceTexture.getTransformMatrix(matrix);
    VideoFrame frame = new VideoFrame(
        new TextureBufferImpl(textureWidth, textureHeight, VideoFrame.TextureBuffer.Type.OES,
            oesTextureId, RendererCommon.convertMatrixToAndroidGraphicsMatrix(matrix), handler,
            yuvConverter, null),
        0, surfaceTexture.getTimestamp());
    sink.onFrame(frame);
    frame.release();
  }
}

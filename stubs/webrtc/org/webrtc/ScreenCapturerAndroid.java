// Stand-in for the WebRTC library class org.webrtc.ScreenCapturerAndroid, written for this project to run on the JVM.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Screen capture: keeps the projection permission data and callback, and delivers blank I420
 * frames of the requested size at the requested rate (there is no screen to read on the JVM).
 */
public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private final FrameTicker ticker = new FrameTicker();
  private boolean isDisposed;

  public ScreenCapturerAndroid(
      Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  @Override
  public synchronized void initialize(
      SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    checkNotDisposed();
    if (capturerObserver == null) {
      throw new RuntimeException("capturerObserver not set.");
    }
    if (surfaceTextureHelper == null) {
      throw new RuntimeException("surfaceTextureHelper not set.");
    }
    ticker.initialize(surfaceTextureHelper, capturerObserver);
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    checkNotDisposed();
    ticker.start(width, height, framerate);
  }

  @Override
  public synchronized void stopCapture() {
    checkNotDisposed();
    ticker.stop();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    checkNotDisposed();
    ticker.change(width, height, framerate);
  }

  @Override
  public synchronized void dispose() {
    ticker.stop();
    isDisposed = true;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  private void checkNotDisposed() {
    if (isDisposed) {
      throw new RuntimeException("capturer is disposed.");
    }
  }
}

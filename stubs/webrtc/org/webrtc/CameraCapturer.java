// Stand-in for the WebRTC library's package-private camera capturer (the base of Camera1Capturer
// and Camera2Capturer), written for this project to run on the JVM. With no camera to open it
// delivers blank I420 frames at the requested size and rate, and switches between the cameras
// its enumerator lists.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

class CameraCapturer implements CameraVideoCapturer {
  /** The formats the stand-in cameras offer, frame rates in fps * 1000. */
  static final List<CaptureFormat> FORMATS =
      Arrays.asList(
          new CaptureFormat(640, 480, 15000, 30000),
          new CaptureFormat(1280, 720, 15000, 30000),
          new CaptureFormat(1920, 1080, 15000, 30000));

  private final CameraEnumerator enumerator;
  private final CameraEventsHandler events;
  private final FrameTicker ticker;
  private volatile String cameraName;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      throw new IllegalArgumentException(
          "Camera name " + cameraName + " does not match any known camera device.");
    }
    this.cameraName = cameraName;
    this.enumerator = enumerator;
    this.events = eventsHandler;
    this.ticker =
        new FrameTicker() {
          @Override
          void onFirstFrame() {
            if (events != null) {
              events.onFirstFrameAvailable();
            }
          }
        };
  }

  @Override
  public void initialize(
      SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    // The application context is ignored here, whereas the library's capturer keeps it to open the
    // camera device.
    ticker.initialize(surfaceTextureHelper, capturerObserver);
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    if (events != null && !ticker.isRunning()) {
      events.onCameraOpening(cameraName);
    }
    ticker.start(width, height, framerate);
  }

  @Override
  public void stopCapture() {
    if (ticker.stop() && events != null) {
      events.onCameraClosed();
    }
  }

  /** Like the real capturer: stops and starts again at the new format. */
  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    stopCapture();
    startCapture(width, height, framerate);
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    List<String> names = Arrays.asList(enumerator.getDeviceNames());
    if (names.size() < 2) {
      reportSwitchError("No camera to switch to.", switchEventsHandler);
      return;
    }
    String next = names.get((names.indexOf(cameraName) + 1) % names.size());
    switchCamera(switchEventsHandler, next);
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      reportSwitchError(
          "Attempted to switch to unknown camera device " + cameraName, switchEventsHandler);
      return;
    }
    if (!ticker.isRunning()) {
      reportSwitchError("switchCamera: camera is not running.", switchEventsHandler);
      return;
    }
    // Unlike the library's capturer, nothing here rejects a second switch while one is still
    // pending, so two quick calls both run their switch and both report done.
    ticker.post(
        () -> {
          if (events != null) {
            events.onCameraClosed();
            events.onCameraOpening(cameraName);
          }
          this.cameraName = cameraName;
          if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
          }
        });
  }

  private static void reportSwitchError(String error, CameraSwitchHandler handler) {
    Logging.e("CameraCapturer", error);
    if (handler != null) {
      handler.onCameraSwitchError(error);
    }
  }
}

// Stand-in for the WebRTC library interface org.webrtc.CameraVideoCapturer, written for this project to run on the JVM.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  /** Switches to the next camera; the answer goes to the handler. */
  void switchCamera(CameraSwitchHandler switchEventsHandler);

  /** Switches to the named camera; the answer goes to the handler. */
  void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}

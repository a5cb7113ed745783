// Stand-in for the WebRTC library class org.webrtc.Camera1Enumerator, written for this project to run on the JVM.
package org.webrtc;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/** Lists the cameras android.hardware.Camera reports. */
public class Camera1Enumerator implements CameraEnumerator {
  private final boolean captureToTexture;

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  @Override
  public String[] getDeviceNames() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      String name = getDeviceName(i);
      if (name != null) {
        names.add(name);
      }
    }
    return names.toArray(new String[0]);
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Camera.CameraInfo info = getCameraInfo(getCameraIndex(deviceName));
    return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    Camera.CameraInfo info = getCameraInfo(getCameraIndex(deviceName));
    return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  @Override
  public List<CaptureFormat> getSupportedFormats(String deviceName) {
    // Called only so that an unknown name throws; every camera then gets the fixed
    // CameraCapturer.FORMATS, unlike WebRTC, which opens the camera and reads its preview sizes
    // and frame rates.
    getCameraIndex(deviceName);
    return new ArrayList<>(CameraCapturer.FORMATS);
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // Returns a CameraCapturer and ignores captureToTexture, unlike WebRTC, which returns a
    // Camera1Capturer built with that flag.
    return new CameraCapturer(deviceName, eventsHandler, this);
  }

  private static int getCameraIndex(String deviceName) {
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      if (deviceName.equals(getDeviceName(i))) {
        return i;
      }
    }
    throw new IllegalArgumentException("No such camera: " + deviceName);
  }

  private static String getDeviceName(int index) {
    Camera.CameraInfo info = getCameraInfo(index);
    if (info == null) {
      return null;
    }
    String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
  }

  private static Camera.CameraInfo getCameraInfo(int index) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    try {
      Camera.getCameraInfo(index, info);
    } catch (Exception e) {
      Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + index, e);
      return null;
    }
    return info;
  }
}

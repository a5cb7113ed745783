// Stand-in for the WebRTC library class org.webrtc.Camera2Enumerator, written for this project to run on the JVM.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/** Lists the cameras CameraManager reports, with their lens facing. */
public class Camera2Enumerator implements CameraEnumerator {
  private static final String TAG = "Camera2Enumerator";
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** False when a camera is only LEGACY level or the cameras cannot be read. */
  public static boolean isSupported(Context context) {
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      for (String id : manager.getCameraIdList()) {
        Integer level =
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
          return false;
        }
      }
    } catch (Exception e) {
      Logging.e(TAG, "Failed to check if camera2 is supported", e);
      return false;
    }
    return true;
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (Exception e) {
      Logging.e(TAG, "Camera access exception", e);
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return lensFacing(deviceName) == CameraMetadata.LENS_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return lensFacing(deviceName) == CameraMetadata.LENS_FACING_BACK;
  }

  @Override
  public List<CaptureFormat> getSupportedFormats(String deviceName) {
    // Gives the fixed CameraCapturer.FORMATS for any name, unlike WebRTC, which reads each
    // camera's output sizes and frame-rate ranges from its characteristics.
    return new ArrayList<>(CameraCapturer.FORMATS);
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // Returns a CameraCapturer, unlike WebRTC, which returns a Camera2Capturer built from the
    // context and the name.
    return new CameraCapturer(deviceName, eventsHandler, this);
  }

  private int lensFacing(String deviceName) {
    try {
      Integer facing =
          cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing == null ? -1 : facing;
    } catch (Exception e) {
      Logging.e(TAG, "Camera access exception", e);
      return -1;
    }
  }
}

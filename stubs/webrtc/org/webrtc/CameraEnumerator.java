// Stand-in for the WebRTC library interface org.webrtc.CameraEnumerator, written for this project to run on the JVM.
package org.webrtc;

import java.util.List;
import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  boolean isBackFacing(String deviceName);

  List<CaptureFormat> getSupportedFormats(String deviceName);

  CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

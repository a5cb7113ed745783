// Stand-in for the WebRTC library interface org.webrtc.CapturerObserver, written for this project to run on the JVM.
package org.webrtc;

/** What a VideoCapturer reports to: start, stop and each captured frame. */
public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}

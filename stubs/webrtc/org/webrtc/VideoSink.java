// Stand-in for the WebRTC library interface org.webrtc.VideoSink, written for this project to run on the JVM.
package org.webrtc;

/** Receives frames; a sink that keeps a frame past onFrame must retain it. */
public interface VideoSink {
  void onFrame(VideoFrame frame);
}

// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

public class RtpReceiver {
  private final String id;
  private final MediaStreamTrack track;
  private volatile FrameDecryptor frameDecryptor;
  // Counted while the remote side sends to this receiver.
  volatile long framesDecoded;
  volatile long bytesReceived;
  volatile long packetsReceived;
  volatile int frameWidth;
  volatile int frameHeight;

  RtpReceiver(String id, MediaStreamTrack track) {
    this.id = id;
    this.track = track;
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public void setFrameDecryptor(FrameDecryptor frameDecryptor) {
    this.frameDecryptor = frameDecryptor;
  }

  public FrameDecryptor getFrameDecryptor() {
    return frameDecryptor;
  }
}

// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
  private final String id = UUID.randomUUID().toString();
  private final PeerConnection owner;
  private MediaStreamTrack track;
  private volatile FrameEncryptor frameEncryptor;
  private RtpParameters parameters;
  // Counts the frames and bytes that reach this sender while its connection is up.
  volatile long framesSent;
  volatile long bytesSent;
  volatile long packetsSent;
  volatile int frameWidth;
  volatile int frameHeight;
  private final VideoSink counter;

  RtpSender(PeerConnection owner, MediaStreamTrack track, List<RtpParameters.Encoding> encodings) {
    this.owner = owner;
    counter = this::count;
    List<RtpParameters.Encoding> list = new ArrayList<>();
    if (encodings == null || encodings.isEmpty()) {
      list.add(new RtpParameters.Encoding(null, true, null));
    } else {
      list.addAll(encodings);
    }
    parameters = new RtpParameters(UUID.randomUUID().toString(), list);
    setTrack(track, false);
  }

  private void count(VideoFrame frame) {
    MediaStreamTrack t = track;
    if (t == null || !t.enabled() || !owner.isMediaFlowing() || !anyEncodingActive()) return;
    int w = frame.getRotatedWidth();
    int h = frame.getRotatedHeight();
    framesSent++;
    // Bytes are taken as the raw I420 frame size and packets as 1200-byte pieces rounded up, so
    // 640x480 gives 460800 bytes and 384 packets, not what an encoder would send.
    long bytes = (long) w * h * 3 / 2;
    bytesSent += bytes;
    packetsSent += (bytes + 1199) / 1200;
    frameWidth = w;
    frameHeight = h;
  }

  private boolean anyEncodingActive() {
    for (RtpParameters.Encoding e : parameters.encodings) {
      if (e.active) return true;
    }
    return false;
  }

  public String id() {
    return id;
  }

  public synchronized MediaStreamTrack track() {
    return track;
  }

  /**
   * takeOwnership is ignored, so a replaced track is never disposed here, unlike the library,
   * which disposes a track it owns.
   */
  public synchronized boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
    if (track instanceof VideoTrack) ((VideoTrack) track).removeSink(counter);
    track = newTrack;
    if (track instanceof VideoTrack) ((VideoTrack) track).addSink(counter);
    return true;
  }

  public synchronized RtpParameters getParameters() {
    RtpParameters copy = new RtpParameters(parameters.transactionId, new ArrayList<>(parameters.encodings));
    copy.degradationPreference = parameters.degradationPreference;
    copy.codecs.addAll(parameters.codecs);
    return copy;
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
    this.parameters = parameters;
    return true;
  }

  public void setFrameEncryptor(FrameEncryptor frameEncryptor) {
    this.frameEncryptor = frameEncryptor;
  }

  public FrameEncryptor getFrameEncryptor() {
    return frameEncryptor;
  }

  public void dispose() {
    setTrack(null, false);
  }
}

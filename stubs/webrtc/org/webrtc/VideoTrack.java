// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  /** Hands a frame to every sink; a disabled track delivers nothing. */
  void deliver(VideoFrame frame) {
    if (!enabled() || state() == State.ENDED) return;
    for (VideoSink sink : sinks) {
      sink.onFrame(frame);
    }
  }

  @Override
  public void dispose() {
    sinks.clear();
    super.dispose();
  }
}

// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile int maxLandscapeWidth;
  private volatile int maxLandscapeHeight;
  private volatile int maxFps;
  private volatile long lastFrameNs;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      if (maxFps > 0 && lastFrameNs != 0 && frame.getTimestampNs() - lastFrameNs < 1_000_000_000L / maxFps * 9 / 10) {
        return;
      }
      lastFrameNs = frame.getTimestampNs();
      VideoFrame adapted = adapt(frame);
      for (VideoTrack track : tracks) {
        track.deliver(adapted);
      }
      if (adapted != frame) adapted.release();
    }
  };

  VideoSource() {}

  /** Scales a frame down to fit the requested format, keeping its aspect ratio. */
  private VideoFrame adapt(VideoFrame frame) {
    int w = frame.getBuffer().getWidth();
    int h = frame.getBuffer().getHeight();
    int maxLong = Math.max(maxLandscapeWidth, maxLandscapeHeight);
    int maxShort = Math.min(maxLandscapeWidth, maxLandscapeHeight);
    if (maxLong <= 0 || (Math.max(w, h) <= maxLong && Math.min(w, h) <= maxShort)) return frame;
    double scale = Math.min((double) maxLong / Math.max(w, h), (double) maxShort / Math.min(w, h));
    int sw = Math.max(2, (int) (w * scale) & ~1);
    int sh = Math.max(2, (int) (h * scale) & ~1);
    return new VideoFrame(frame.getBuffer().cropAndScale(0, 0, w, h, sw, sh), frame.getRotation(), frame.getTimestampNs());
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void adaptOutputFormat(int width, int height, int fps) {
    maxLandscapeWidth = Math.max(width, height);
    maxLandscapeHeight = Math.min(width, height);
    maxFps = fps;
  }

  /** Screencast content changes only how a real encoder adapts; nothing here depends on it. */
  public void setIsScreencast(boolean isScreencast) {}

  public void dispose() {
    tracks.clear();
  }
}

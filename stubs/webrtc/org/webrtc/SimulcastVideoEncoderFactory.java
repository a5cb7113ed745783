// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimulcastVideoEncoderFactory implements VideoEncoderFactory {
  private final VideoEncoderFactory primary;
  private final VideoEncoderFactory fallback;

  public SimulcastVideoEncoderFactory(VideoEncoderFactory primary, VideoEncoderFactory fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>(Arrays.asList(primary.getSupportedCodecs()));
    for (VideoCodecInfo c : fallback.getSupportedCodecs()) {
      boolean known = false;
      for (VideoCodecInfo p : codecs) known |= p.name.equals(c.name) && p.params.equals(c.params);
      if (!known) codecs.add(c);
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }
}

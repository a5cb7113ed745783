// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;

  public VideoCodecInfo(String name, Map<String, String> params) {
    this.name = name;
    this.params = params;
  }

  static VideoCodecInfo h264(String profileLevelId) {
    Map<String, String> params = new HashMap<>();
    params.put("level-asymmetry-allowed", "1");
    params.put("packetization-mode", "1");
    params.put("profile-level-id", profileLevelId);
    return new VideoCodecInfo("H264", params);
  }

  static VideoCodecInfo vp8() {
    return new VideoCodecInfo("VP8", new HashMap<>());
  }
}

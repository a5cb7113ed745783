// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists codecs only; the library class also carries a list of header extension capabilities.
 */
public class RtpCapabilities {
  public static class CodecCapability {
    public int preferredPayloadType;
    public String name;
    public MediaStreamTrack.MediaType kind;
    public Integer clockRate;
    public Integer numChannels;
    public Map<String, String> parameters = new HashMap<>();
    public String mimeType;

    public CodecCapability() {}

    CodecCapability(int payloadType, String name, MediaStreamTrack.MediaType kind, int clockRate,
        Integer numChannels, Map<String, String> parameters) {
      this.preferredPayloadType = payloadType;
      this.name = name;
      this.kind = kind;
      this.clockRate = clockRate;
      this.numChannels = numChannels;
      this.parameters.putAll(parameters);
      this.mimeType = (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio/" : "video/") + name;
    }
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) {
    this.codecs = codecs;
  }
}

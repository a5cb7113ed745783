// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no RTCP or header extension fields, which the library class carries, and its codec list
 * always starts empty.
 */
public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public String rid;
    public boolean active = true;
    public double bitratePriority = 1.0;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Integer maxFramerate;
    public Integer numTemporalLayers;
    public Double scaleResolutionDownBy;
    public String scalabilityMode;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }
  }

  public static class Codec {
    public int payloadType;
    public String name;
    public MediaStreamTrack.MediaType kind;
    public Integer clockRate;
    public Integer numChannels;
    public Map<String, String> parameters = new HashMap<>();
  }

  public final String transactionId;
  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings;
  public final List<Codec> codecs = new ArrayList<>();

  RtpParameters(String transactionId, List<Encoding> encodings) {
    this.transactionId = transactionId;
    this.encodings = encodings;
  }
}

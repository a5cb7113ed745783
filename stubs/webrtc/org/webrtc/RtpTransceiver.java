// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection {
    /**
     * STOPPED and INACTIVE share the SDP word inactive, and fromSdp checks in declaration order,
     * so "inactive" always reads back as INACTIVE, never STOPPED.
     */
    SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive"), STOPPED("inactive");

    final String sdp;

    RtpTransceiverDirection(String sdp) {
      this.sdp = sdp;
    }

    boolean sends() {
      return this == SEND_RECV || this == SEND_ONLY;
    }

    boolean receives() {
      return this == SEND_RECV || this == RECV_ONLY;
    }

    static RtpTransceiverDirection of(boolean send, boolean receive) {
      return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
    }

    static RtpTransceiverDirection fromSdp(String attribute) {
      for (RtpTransceiverDirection d : values()) {
        if (d.sdp.equals(attribute)) return d;
      }
      return null;
    }
  }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    final List<RtpParameters.Encoding> sendEncodings;

    public RtpTransceiverInit() {
      this(RtpTransceiverDirection.SEND_RECV);
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this(direction, Collections.emptyList());
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this(direction, streamIds, Collections.emptyList());
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
        List<RtpParameters.Encoding> sendEncodings) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
      this.sendEncodings = new ArrayList<>(sendEncodings);
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpCapabilities capabilities;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  final List<String> streamIds;
  String mid;
  private volatile RtpTransceiverDirection direction;
  // What the remote description says the other side does on this m-line.
  volatile boolean remoteSends;
  volatile boolean remoteReceives;
  volatile boolean trackFired;
  List<RtpCapabilities.CodecCapability> codecPreferences;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, RtpReceiver receiver,
      RtpTransceiverDirection direction, List<String> streamIds, RtpCapabilities capabilities) {
    this.capabilities = capabilities;
    this.mediaType = mediaType;
    this.sender = sender;
    this.receiver = receiver;
    this.direction = direction;
    this.streamIds = streamIds;
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public String getMid() {
    return mid;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public boolean isStopped() {
    return direction == RtpTransceiverDirection.STOPPED;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    if (isStopped()) return false;
    this.direction = direction;
    return true;
  }

  /** The outcome of setCodecPreferences: an error when a codec is not one the sender offers. */
  public static final class Result {
    private final Exception error;

    Result(Exception error) {
      this.error = error;
    }

    public boolean isError() {
      return error != null;
    }

    public Exception error() {
      return error;
    }
  }

  public Result setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    if (codecs == null || codecs.isEmpty()) {
      codecPreferences = null;
      return new Result(null);
    }
    for (RtpCapabilities.CodecCapability c : codecs) {
      boolean known = false;
      for (RtpCapabilities.CodecCapability offered : capabilities.codecs) {
        known |= offered.preferredPayloadType == c.preferredPayloadType && offered.name.equalsIgnoreCase(c.name);
      }
      if (!known) {
        return new Result(new IllegalArgumentException("Invalid codec preferences: missing codec " + c.name + "/" + c.preferredPayloadType));
      }
    }
    codecPreferences = new ArrayList<>(codecs);
    return new Result(null);
  }

  public void stop() {
    direction = RtpTransceiverDirection.STOPPED;
  }
}

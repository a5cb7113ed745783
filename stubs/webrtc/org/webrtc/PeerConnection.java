// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
// Writes and parses real SDP text, runs the ICE and connection states once both descriptions are
// set, and counts the media that its senders and receivers carry.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(Collections.singletonList(url));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) {
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public boolean enableCpuOveruseDetection = true;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  /** One m-line of a parsed description. */
  private static final class MLine {
    String kind;
    String mid;
    String direction = "sendrecv";
    final List<String> payloadTypes = new ArrayList<>();
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int REMOTE_WIDTH = 640;
  private static final int REMOTE_HEIGHT = 480;
  private static final int REMOTE_FPS = 15;

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final String iceUfrag = randomToken(8);
  private final String icePwd = randomToken(24);
  private final String fingerprint = randomFingerprint();
  private final long sessionId = Math.abs(RANDOM.nextLong() % 1_000_000_000_000L);
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
  private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private int nextMid;
  private ScheduledFuture<?> remoteMedia;
  // The time from the first description to the second: the signaling round trip.
  private long negotiationStartNs;
  private volatile long roundTripNs;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
  }

  private static String randomToken(int length) {
    String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return sb.toString();
  }

  private static String randomFingerprint() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      if (i > 0) sb.append(':');
      sb.append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
    }
    return sb.toString();
  }

  boolean isMediaFlowing() {
    return connectionState == PeerConnectionState.CONNECTED;
  }

  // ---- Tracks and transceivers ----

  public RtpSender addTrack(MediaStreamTrack track) {
    return addTrack(track, Collections.emptyList());
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = mediaTypeOf(track);
    synchronized (this) {
      // A transceiver of the same kind that the remote offer created and that sends nothing yet is
      // reused, as the real library does.
      for (RtpTransceiver t : transceivers) {
        if (t.getMediaType() == type && t.getSender().track() == null && !t.isStopped()) {
          t.getSender().setTrack(track, false);
          t.streamIds.addAll(streamIds);
          t.setDirection(t.getDirection().receives()
              ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
              : RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
          // No onRenegotiationNeeded is posted on this reuse path, whereas the real library
          // signals that renegotiation is needed when a track is added.
          return t.getSender();
        }
      }
    }
    return addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(
        RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds)).getSender();
  }

  /**
   * Nothing posts onRenegotiationNeeded here, unlike the real library, which signals renegotiation
   * after a track is removed.
   */
  public boolean removeTrack(RtpSender sender) {
    synchronized (this) {
      for (RtpTransceiver t : transceivers) {
        if (t.getSender() == sender) {
          sender.setTrack(null, false);
          t.setDirection(t.getDirection().receives()
              ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
              : RtpTransceiver.RtpTransceiverDirection.INACTIVE);
          return true;
        }
      }
    }
    return false;
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    return newTransceiver(mediaTypeOf(track), track, init);
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    return newTransceiver(mediaType, null, init);
  }

  private static MediaStreamTrack.MediaType mediaTypeOf(MediaStreamTrack track) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified");
    return track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
  }

  private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track,
      RtpTransceiver.RtpTransceiverInit init) {
    if (init == null) init = new RtpTransceiver.RtpTransceiverInit();
    String receiverTrackId = UUID.randomUUID().toString();
    MediaStreamTrack remoteTrack = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        ? new VideoTrack(receiverTrackId) : new AudioTrack(receiverTrackId);
    RtpTransceiver t = new RtpTransceiver(type, new RtpSender(this, track, init.sendEncodings),
        new RtpReceiver(UUID.randomUUID().toString(), remoteTrack), init.direction, new ArrayList<>(init.streamIds),
        factory.getRtpSenderCapabilities(type));
    synchronized (this) {
      transceivers.add(t);
    }
    factory.post(observer::onRenegotiationNeeded);
    return t;
  }

  public synchronized List<RtpTransceiver> getTransceivers() {
    return new ArrayList<>(transceivers);
  }

  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> list = new ArrayList<>();
    for (RtpTransceiver t : transceivers) list.add(t.getSender());
    return list;
  }

  public synchronized List<RtpReceiver> getReceivers() {
    List<RtpReceiver> list = new ArrayList<>();
    for (RtpTransceiver t : transceivers) list.add(t.getReceiver());
    return list;
  }

  // ---- SDP ----

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    // The constraints are ignored in this stub; the real library reads options such as IceRestart
    // and OfferToReceiveAudio from them.
    factory.post(() -> {
      if (signalingState == SignalingState.CLOSED) {
        sdpObserver.onCreateFailure("PeerConnection is closed");
        return;
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(null)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    factory.post(() -> {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
        return;
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
          writeSdp(parse(remoteDescription.description))));
    });
  }

  private synchronized String writeSdp(List<MLine> remote) {
    List<RtpTransceiver> lines = new ArrayList<>();
    for (RtpTransceiver t : transceivers) {
      if (remote == null) {
        if (t.mid == null) t.mid = String.valueOf(nextMid++);
        lines.add(t);
      } else if (t.mid != null) {
        lines.add(t);
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append("v=0\r\n")
        .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\nt=0 0\r\n")
        .append("a=group:BUNDLE");
    for (RtpTransceiver t : lines) sb.append(' ').append(t.mid);
    sb.append("\r\na=msid-semantic: WMS\r\n");
    for (RtpTransceiver t : lines) {
      List<RtpCapabilities.CodecCapability> codecs = t.codecPreferences != null
          ? t.codecPreferences : factory.getRtpSenderCapabilities(t.getMediaType()).codecs;
      boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      sb.append("m=").append(video ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF");
      for (RtpCapabilities.CodecCapability c : codecs) sb.append(' ').append(c.preferredPayloadType);
      RtpTransceiver.RtpTransceiverDirection dir = t.getDirection();
      if (remote != null) {
        dir = RtpTransceiver.RtpTransceiverDirection.of(dir.sends() && t.remoteReceives, dir.receives() && t.remoteSends);
      }
      sb.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
          .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
          .append("a=ice-pwd:").append(icePwd).append("\r\n")
          .append("a=ice-options:trickle\r\n")
          .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
          .append("a=setup:").append(remote == null ? "actpass" : "active").append("\r\n")
          .append("a=mid:").append(t.mid).append("\r\n")
          .append('a').append('=').append(dir.sdp).append("\r\n");
      MediaStreamTrack track = t.getSender().track();
      if (track != null && dir.sends()) {
        String stream = t.streamIds.isEmpty() ? "-" : t.streamIds.get(0);
        sb.append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n");
      }
      sb.append("a=rtcp-mux\r\n");
      if (video) sb.append("a=rtcp-rsize\r\n");
      for (RtpCapabilities.CodecCapability c : codecs) {
        sb.append("a=rtpmap:").append(c.preferredPayloadType).append(' ').append(c.name).append('/').append(c.clockRate);
        if (c.numChannels != null && c.numChannels > 1) sb.append('/').append(c.numChannels);
        sb.append("\r\n");
        if (video) sb.append("a=rtcp-fb:").append(c.preferredPayloadType).append(" nack\r\n");
        if (!c.parameters.isEmpty()) {
          StringBuilder fmtp = new StringBuilder();
          for (Map.Entry<String, String> e : c.parameters.entrySet()) {
            if (fmtp.length() > 0) fmtp.append(';');
            fmtp.append(e.getKey()).append('=').append(e.getValue());
          }
          sb.append("a=fmtp:").append(c.preferredPayloadType).append(' ').append(fmtp).append("\r\n");
        }
      }
    }
    return sb.toString();
  }

  /** The m-lines of a description, or null when the text is no SDP. */
  private static List<MLine> parse(String sdp) {
    // Only a leading v=0 and the m-, mid and direction lines are looked at, so text that is
    // malformed elsewhere still parses here; the real library rejects it.
    if (sdp == null || !sdp.startsWith("v=0")) return null;
    List<MLine> lines = new ArrayList<>();
    MLine current = null;
    for (String raw : sdp.split("\r?\n")) {
      String line = raw.trim();
      if (line.startsWith("m=")) {
        String[] parts = line.substring(2).split(" ");
        if (parts.length < 3) return null;
        current = new MLine();
        current.kind = parts[0];
        current.payloadTypes.addAll(Arrays.asList(parts).subList(3, parts.length));
        lines.add(current);
      } else if (current != null && line.startsWith("a=mid:")) {
        current.mid = line.substring(6);
      } else if (current != null && RtpTransceiver.RtpTransceiverDirection.fromSdp(line.length() > 2 ? line.substring(2) : "") != null) {
        current.direction = line.substring(2);
      }
    }
    return lines.isEmpty() ? null : lines;
  }

  /**
   * Any type other than OFFER is taken as a final answer; the real library also accepts PRANSWER
   * and ROLLBACK, each with its own signaling state.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    factory.post(() -> {
      if (parse(sdp.description) == null) {
        sdpObserver.onSetFailure("SessionDescription is NULL or has no media sections");
        return;
      }
      boolean offer = sdp.type == SessionDescription.Type.OFFER;
      if (offer ? signalingState != SignalingState.STABLE : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
        return;
      }
      synchronized (this) {
        localDescription = sdp;
        markNegotiation();
      }
      setSignaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      if (!offer) applyRemote();
      connectIfReady();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    factory.post(() -> {
      List<MLine> lines = sdp == null ? null : parse(sdp.description);
      if (lines == null) {
        sdpObserver.onSetFailure("Failed to parse SessionDescription");
        return;
      }
      boolean offer = sdp.type == SessionDescription.Type.OFFER;
      if (offer ? signalingState != SignalingState.STABLE : signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
        return;
      }
      synchronized (this) {
        remoteDescription = sdp;
        markNegotiation();
        for (MLine m : lines) {
          RtpTransceiver t = transceiverFor(m, offer);
          if (t != null) {
            t.remoteSends = m.direction.equals("sendrecv") || m.direction.equals("sendonly");
            t.remoteReceives = m.direction.equals("sendrecv") || m.direction.equals("recvonly");
          }
        }
      }
      setSignaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      if (!offer) applyRemote();
      connectIfReady();
    });
  }

  private void markNegotiation() {
    long now = System.nanoTime();
    if (signalingState == SignalingState.STABLE) {
      negotiationStartNs = now;
    } else {
      roundTripNs = Math.max(1, now - negotiationStartNs);
    }
  }

  private RtpTransceiver transceiverFor(MLine m, boolean createIfMissing) {
    MediaStreamTrack.MediaType type = "video".equals(m.kind)
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    for (RtpTransceiver t : transceivers) {
      if (m.mid != null && m.mid.equals(t.mid)) return t;
    }
    if (!createIfMissing) return null;
    for (RtpTransceiver t : transceivers) {
      if (t.mid == null && t.getMediaType() == type) {
        t.mid = m.mid;
        return t;
      }
    }
    RtpTransceiver t = newTransceiver(type, null,
        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    t.mid = m.mid;
    return t;
  }

  /** Fires onTrack for each receiver the remote side now sends to, once. */
  private void applyRemote() {
    List<RtpTransceiver> fired = new ArrayList<>();
    synchronized (this) {
      for (RtpTransceiver t : transceivers) {
        if (t.mid == null) continue;
        RtpTransceiver.RtpTransceiverDirection local = t.getDirection();
        if (t.remoteSends && local.receives() && !t.trackFired) {
          t.trackFired = true;
          fired.add(t);
        }
      }
    }
    for (RtpTransceiver t : fired) {
      // Each fired track gets a new empty stream with no id taken from the remote msid line; the
      // real library groups received tracks into the streams the remote side named.
      MediaStream stream = new MediaStream();
      observer.onAddTrack(t.getReceiver(), new MediaStream[] {stream});
      observer.onTrack(t);
    }
  }

  /** There is one loopback path, so a remote candidate adds nothing; it needs a remote description. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    // The candidate is neither parsed nor checked, so a malformed one still gives true once a
    // remote description is set; the real library returns false for it.
    return remoteDescription != null;
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  public synchronized SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public SignalingState signalingState() {
    return signalingState;
  }

  public PeerConnectionState connectionState() {
    return connectionState;
  }

  // ---- ICE and connection states ----

  private void setSignaling(SignalingState state) {
    signalingState = state;
    observer.onSignalingChange(state);
  }

  private void setIce(IceConnectionState state) {
    observer.onIceConnectionChange(state);
    observer.onStandardizedIceConnectionChange(state);
  }

  private void setConnection(PeerConnectionState state) {
    connectionState = state;
    observer.onConnectionChange(state);
  }

  private void connectIfReady() {
    if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null
        || connectionState == PeerConnectionState.CONNECTED) {
      return;
    }
    if (iceGatheringState != IceGatheringState.COMPLETE) {
      iceGatheringState = IceGatheringState.GATHERING;
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      String mid = transceivers.isEmpty() ? "0" : transceivers.get(0).mid;
      observer.onIceCandidate(new IceCandidate(mid, 0,
          "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + RANDOM.nextInt(10000)) + " typ host generation 0 ufrag " + iceUfrag));
      iceGatheringState = IceGatheringState.COMPLETE;
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
    runIce();
  }

  /**
   * The states jump to CONNECTED at once with no connectivity checks, so ICE never reports FAILED
   * in this stub.
   */
  private void runIce() {
    setIce(IceConnectionState.CHECKING);
    setConnection(PeerConnectionState.CONNECTING);
    setIce(IceConnectionState.CONNECTED);
    observer.onIceConnectionReceivingChange(true);
    setConnection(PeerConnectionState.CONNECTED);
    startRemoteMedia();
  }

  /** Remote video tracks get blank frames at a steady rate; remote audio is counted as bytes. */
  private synchronized void startRemoteMedia() {
    if (remoteMedia != null) return;
    remoteMedia = factory.scheduleAtFixedRate(() -> {
      if (!isMediaFlowing()) return;
      for (RtpTransceiver t : getTransceivers()) {
        RtpReceiver r = t.getReceiver();
        if (!t.remoteSends || !t.getDirection().receives()) continue;
        if (r.track() instanceof VideoTrack) {
          // Remote video is blank frames made here; nothing the other connection sends reaches
          // this track.
          JavaI420Buffer buffer = JavaI420Buffer.blank(REMOTE_WIDTH, REMOTE_HEIGHT);
          VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
          r.framesDecoded++;
          r.bytesReceived += REMOTE_WIDTH * REMOTE_HEIGHT * 3 / 2;
          r.frameWidth = REMOTE_WIDTH;
          r.frameHeight = REMOTE_HEIGHT;
          ((VideoTrack) r.track()).deliver(frame);
          frame.release();
        } else {
          // 32 kbps of audio.
          r.bytesReceived += 32_000 / 8 / REMOTE_FPS;
          factory.onRemoteAudio(true);
        }
        r.packetsReceived++;
      }
    }, 0, 1000 / REMOTE_FPS, TimeUnit.MILLISECONDS);
  }

  /** The device lost its network: a connected connection drops to DISCONNECTED. */
  void onNetworkLost() {
    factory.post(() -> {
      if (connectionState != PeerConnectionState.CONNECTED) return;
      setIce(IceConnectionState.DISCONNECTED);
      setConnection(PeerConnectionState.DISCONNECTED);
    });
  }

  /**
   * This only replays the state sequence, keeping the same ufrag and password and posting no
   * onRenegotiationNeeded; the real library marks negotiation as needed so the next offer carries
   * new ICE credentials.
   */
  public void restartIce() {
    factory.post(() -> {
      if (signalingState == SignalingState.CLOSED || localDescription == null || remoteDescription == null) return;
      runIce();
    });
  }

  // ---- Stats ----

  public void getStats(RTCStatsCollectorCallback callback) {
    factory.post(() -> callback.onStatsDelivered(buildStats()));
  }

  private RTCStatsReport buildStats() {
    long nowUs = System.nanoTime() / 1000;
    Map<String, RTCStats> map = new HashMap<>();
    for (RtpTransceiver t : getTransceivers()) {
      if (t.mid == null) continue;
      boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      String kind = video ? "video" : "audio";
      List<RtpCapabilities.CodecCapability> codecs = t.codecPreferences != null
          ? t.codecPreferences : factory.getRtpSenderCapabilities(t.getMediaType()).codecs;
      RtpCapabilities.CodecCapability first = codecs.get(0);
      String codecId = "COT" + t.mid + "_" + first.preferredPayloadType;
      Map<String, Object> codec = new HashMap<>();
      codec.put("mimeType", first.mimeType);
      codec.put("payloadType", (long) first.preferredPayloadType);
      codec.put("clockRate", (long) first.clockRate);
      map.put(codecId, new RTCStats(nowUs, "codec", codecId, codec));
      RtpSender s = t.getSender();
      if (s.track() != null && t.getDirection().sends()) {
        Map<String, Object> m = new HashMap<>();
        m.put("kind", kind);
        m.put("mediaType", kind);
        m.put("codecId", codecId);
        m.put("bytesSent", s.bytesSent);
        m.put("packetsSent", s.packetsSent);
        if (video) {
          m.put("framesEncoded", s.framesSent);
          m.put("framesSent", s.framesSent);
          m.put("frameWidth", (long) s.frameWidth);
          m.put("frameHeight", (long) s.frameHeight);
        }
        String id = "OT" + t.mid;
        map.put(id, new RTCStats(nowUs, "outbound-rtp", id, m));
      }
      RtpReceiver r = t.getReceiver();
      if (t.remoteSends && t.getDirection().receives()) {
        Map<String, Object> m = new HashMap<>();
        m.put("kind", kind);
        m.put("mediaType", kind);
        m.put("codecId", codecId);
        m.put("bytesReceived", r.bytesReceived);
        m.put("packetsReceived", r.packetsReceived);
        // packetsLost is fixed at zero here.
        m.put("packetsLost", 0L);
        if (video) {
          m.put("framesDecoded", r.framesDecoded);
          m.put("framesReceived", r.framesDecoded);
          m.put("frameWidth", (long) r.frameWidth);
          m.put("frameHeight", (long) r.frameHeight);
        }
        String id = "IT" + t.mid;
        map.put(id, new RTCStats(nowUs, "inbound-rtp", id, m));
      }
    }
    if (isMediaFlowing()) {
      Map<String, Object> pair = new HashMap<>();
      pair.put("state", "succeeded");
      pair.put("nominated", true);
      // The value is the signaling round trip measured by markNegotiation, not an ICE round-trip
      // time as in the real library.
      pair.put("currentRoundTripTime", roundTripNs / 1e9);
      map.put("CP1", new RTCStats(nowUs, "candidate-pair", "CP1", pair));
    }
    return new RTCStatsReport(nowUs, map);
  }

  // ---- Close ----

  public void close() {
    synchronized (this) {
      if (signalingState == SignalingState.CLOSED) return;
      signalingState = SignalingState.CLOSED;
      if (remoteMedia != null) remoteMedia.cancel(false);
      remoteMedia = null;
    }
    connectionState = PeerConnectionState.CLOSED;
    factory.onRemoteAudio(false);
    factory.post(() -> {
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }

  public void dispose() {
    close();
    for (RtpTransceiver t : getTransceivers()) {
      t.getSender().dispose();
      t.getReceiver().track().dispose();
    }
  }
}

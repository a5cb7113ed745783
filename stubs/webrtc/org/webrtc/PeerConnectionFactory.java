// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
// initialize() loads the project's small native library (stubs/webrtc/native), which holds the
// native methods of org.webrtc.SellyXorFrameCrypto and JniCommon. Each factory runs its
// connections' callbacks on one signaling thread.
package org.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    final String fieldTrials;

    private InitializationOptions(String fieldTrials) {
      this.fieldTrials = fieldTrials;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private String fieldTrials = "";

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(fieldTrials);
      }
    }
  }

  public static class Options {}

  public static class Builder {
    private VideoEncoderFactory videoEncoderFactory;
    private AudioDeviceModule audioDeviceModule;

    /**
     * The options are ignored in this stub.
     */
    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    /**
     * The decoder factory is dropped; decoding is never done here.
     */
    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(videoEncoderFactory, audioDeviceModule);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static synchronized void initialize(InitializationOptions options) {
    if (initialized) return;
    System.loadLibrary("jingle_peerconnection_so");
    initialized = true;
  }

  private final ScheduledExecutorService signalingThread = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });
  private final List<RtpCapabilities.CodecCapability> videoCodecs = new ArrayList<>();
  private final List<RtpCapabilities.CodecCapability> audioCodecs;
  private final AudioDeviceModule audioDeviceModule;

  // Live connections, told when the device loses its network, as the real network monitor does.
  private final Set<PeerConnection> connections = Collections.newSetFromMap(new WeakHashMap<>());
  private final ConnectivityManager connectivity = currentConnectivityManager();
  private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onLost(Network network) {
      List<PeerConnection> live;
      synchronized (connections) {
        live = new ArrayList<>(connections);
      }
      for (PeerConnection pc : live) pc.onNetworkLost();
    }
  };

  /** The running app's ConnectivityManager, or null where there is none. */
  private static ConnectivityManager currentConnectivityManager() {
    try {
      Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      return app == null ? null : app.getSystemService(ConnectivityManager.class);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  private PeerConnectionFactory(VideoEncoderFactory encoderFactory, AudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
    if (connectivity != null) connectivity.registerDefaultNetworkCallback(networkCallback);
    VideoCodecInfo[] codecs = encoderFactory != null
        ? encoderFactory.getSupportedCodecs() : new DefaultVideoEncoderFactory(null, false, false).getSupportedCodecs();
    int payloadType = 96;
    for (VideoCodecInfo c : codecs) {
      videoCodecs.add(new RtpCapabilities.CodecCapability(payloadType++, c.name,
          MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, 90000, null, c.params));
    }
    Map<String, String> opus = new LinkedHashMap<>();
    opus.put("minptime", "10");
    opus.put("useinbandfec", "1");
    // Audio offers only opus in this stub; the real factory lists further audio codecs.
    audioCodecs = Collections.singletonList(new RtpCapabilities.CodecCapability(111, "opus",
        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, 48000, 2, opus));
  }

  void post(Runnable task) {
    try {
      signalingThread.execute(task);
    } catch (java.util.concurrent.RejectedExecutionException disposed) {
      // The factory was disposed: its connections are gone.
    }
  }

  ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
    return signalingThread.scheduleAtFixedRate(task, delay, period, unit);
  }

  /** Remote audio reaching a connection starts the device module's playout. */
  void onRemoteAudio(boolean playing) {
    if (audioDeviceModule instanceof JavaAudioDeviceModule) {
      ((JavaAudioDeviceModule) audioDeviceModule).setPlayout(playing);
    }
  }

  /**
   * rtcConfig is ignored, so ICE servers and the bundle, TCP and gathering policies have no effect
   * here, unlike the real library.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    PeerConnection pc = new PeerConnection(this, observer);
    synchronized (connections) {
      connections.add(pc);
    }
    return pc;
  }

  /**
   * isScreencast is ignored in this stub.
   */
  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.tracks.add(track);
    return track;
  }

  /**
   * The constraints are ignored in this stub.
   */
  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
    return new RtpCapabilities(new ArrayList<>(
        mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? videoCodecs : audioCodecs));
  }

  public void dispose() {
    if (connectivity != null) connectivity.unregisterNetworkCallback(networkCallback);
    signalingThread.shutdown();
  }
}

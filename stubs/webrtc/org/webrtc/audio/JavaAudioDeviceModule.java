// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
// No audio device here: playout "starts" when a connection begins receiving remote audio.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public interface AudioTrackStateCallback {
    void onWebRtcAudioTrackStart();

    void onWebRtcAudioTrackStop();
  }

  public static class Builder {
    private AudioTrackStateCallback audioTrackStateCallback;

    Builder(Context context) {}

    public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
      audioTrackStateCallback = callback;
      return this;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(audioTrackStateCallback);
    }
  }

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  private final AudioTrackStateCallback audioTrackStateCallback;
  private boolean playing;

  private JavaAudioDeviceModule(AudioTrackStateCallback callback) {
    this.audioTrackStateCallback = callback;
  }

  /** Called by the stand-in engine when remote audio starts or stops playing out. */
  public synchronized void setPlayout(boolean playing) {
    if (this.playing == playing) return;
    this.playing = playing;
    if (audioTrackStateCallback == null) return;
    if (playing) {
      audioTrackStateCallback.onWebRtcAudioTrackStart();
    } else {
      audioTrackStateCallback.onWebRtcAudioTrackStop();
    }
  }

  @Override
  public void release() {
    setPlayout(false);
  }
}

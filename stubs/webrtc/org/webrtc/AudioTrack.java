// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  private volatile double volume = 1.0;

  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }

  public void setVolume(double volume) {
    this.volume = volume;
  }
}

// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}

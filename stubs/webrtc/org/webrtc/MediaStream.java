// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  MediaStream() {}
}

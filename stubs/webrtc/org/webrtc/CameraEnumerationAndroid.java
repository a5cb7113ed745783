// Stand-in for the WebRTC library class org.webrtc.CameraEnumerationAndroid, written for this project to run on the JVM.
package org.webrtc;

public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    /** Frame rates in frames per second times 1000, as Android reports them. */
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }

      @Override
      public String toString() {
        return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]";
      }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this(width, height, new FramerateRange(minFramerate, maxFramerate));
    }

    public CaptureFormat(int width, int height, FramerateRange framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override
    public String toString() {
      return width + "x" + height + "@" + framerate;
    }
  }
}

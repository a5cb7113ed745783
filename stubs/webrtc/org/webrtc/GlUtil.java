// Stand-in for the WebRTC library class org.webrtc.GlUtil, written for this project to run on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/** Texture names: with no GL context on the JVM, they are handed out from a counter. */
public class GlUtil {
  private static final AtomicInteger nextTextureId = new AtomicInteger(1);

  public static int generateTexture(int target) {
    return nextTextureId.getAndIncrement();
  }
}

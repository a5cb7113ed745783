// Stand-in for the WebRTC library class org.webrtc.GlRectDrawer, written for this project to run on the JVM.
package org.webrtc;

/** Draws textures as a full-viewport rectangle; with no GL context on the JVM, draws nothing. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
  public GlRectDrawer() {}

  @Override
  public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void release() {}
}

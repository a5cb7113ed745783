// Stand-in for the WebRTC library class org.webrtc.GlTextureFrameBuffer, written for this project to run on the JVM.
package org.webrtc;

import android.opengl.GLES20;

/** A texture of a given size and pixel format that can be drawn into. */
public class GlTextureFrameBuffer {
  private final int pixelFormat;
  private int textureId;
  private int width;
  private int height;

  public GlTextureFrameBuffer(int pixelFormat) {
    if (pixelFormat != GLES20.GL_LUMINANCE && pixelFormat != GLES20.GL_RGB
        && pixelFormat != GLES20.GL_RGBA) {
      throw new IllegalArgumentException("Invalid pixel format: " + pixelFormat);
    }
    this.pixelFormat = pixelFormat;
  }

  /** Makes the texture (on first use) and gives it this size. */
  public void setSize(int width, int height) {
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
    }
    if (textureId == 0) {
      textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
    }
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getTextureId() {
    return textureId;
  }

  public void release() {
    textureId = 0;
    width = 0;
    height = 0;
  }
}

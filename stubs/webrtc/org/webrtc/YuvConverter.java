// Stand-in for the WebRTC library class org.webrtc.YuvConverter, written for this project to run on the JVM.
package org.webrtc;

/**
 * Converts texture buffers to I420. The library reads the texture back through OpenGL; there is
 * no GL on the JVM, so the result is a black I420 buffer of the texture's size.
 */
public class YuvConverter {
  public YuvConverter() {}

  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer inputTextureBuffer) {
    return JavaI420Buffer.blank(inputTextureBuffer.getWidth(), inputTextureBuffer.getHeight());
  }
}

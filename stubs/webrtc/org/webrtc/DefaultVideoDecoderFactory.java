// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[] {VideoCodecInfo.h264("42e01f"), VideoCodecInfo.vp8()};
  }
}

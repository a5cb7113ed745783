// Stand-in for the maker's encoder factory of this name in its WebRTC build, written for this
// project to run on the JVM: it offers H264 in the constrained baseline profile only, then VP8.
package org.webrtc;

public class SellyBaselineVideoEncoderFactory implements VideoEncoderFactory {
  public SellyBaselineVideoEncoderFactory(EglBase.Context eglContext) {}

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[] {VideoCodecInfo.h264("42e01f"), VideoCodecInfo.vp8()};
  }
}

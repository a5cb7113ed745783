// Stand-in for the WebRTC library class of this name, written for this project to run on the JVM.
// There is no hardware encoder here: the codecs it would offer are listed.
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  private final boolean enableH264HighProfile;

  public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {
    this.enableH264HighProfile = enableH264HighProfile;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return enableH264HighProfile
        ? new VideoCodecInfo[] {VideoCodecInfo.h264("640c1f"), VideoCodecInfo.h264("42e01f"), VideoCodecInfo.vp8()}
        : new VideoCodecInfo[] {VideoCodecInfo.h264("42e01f"), VideoCodecInfo.vp8()};
  }
}

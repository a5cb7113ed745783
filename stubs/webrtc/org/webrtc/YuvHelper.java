// Stand-in for the WebRTC library class org.webrtc.YuvHelper, written for this project to run on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;

/** Pixel format conversions done in Java (the library does them in native libyuv). */
public class YuvHelper {
  /**
   * Converts libyuv "ABGR" (bytes R, G, B, A in memory) to I420 with BT.601 limited-range
   * coefficients; each chroma sample is the average of its 2x2 block (pixels inside the frame).
   * Indices are absolute, from 0 of each buffer.
   */
  public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
      ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int p = y * srcStride + x * 4;
        int r = src.get(p) & 0xFF;
        int g = src.get(p + 1) & 0xFF;
        int b = src.get(p + 2) & 0xFF;
        dstY.put(y * dstStrideY + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
      }
    }
    for (int cy = 0; cy < (height + 1) / 2; cy++) {
      for (int cx = 0; cx < (width + 1) / 2; cx++) {
        int r = 0;
        int g = 0;
        int b = 0;
        int n = 0;
        for (int y = cy * 2; y < Math.min(cy * 2 + 2, height); y++) {
          for (int x = cx * 2; x < Math.min(cx * 2 + 2, width); x++) {
            int p = y * srcStride + x * 4;
            r += src.get(p) & 0xFF;
            g += src.get(p + 1) & 0xFF;
            b += src.get(p + 2) & 0xFF;
            n++;
          }
        }
        r /= n;
        g /= n;
        b /= n;
        dstU.put(cy * dstStrideU + cx, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
        dstV.put(cy * dstStrideV + cx, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
      }
    }
  }
}

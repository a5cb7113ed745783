// Stand-in for the WebRTC library class org.webrtc.JavaI420Buffer, written for this project to run on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** An I420 buffer whose planes are Java ByteBuffers. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final RefCountDelegate refCountDelegate;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
    this.refCountDelegate = new RefCountDelegate(releaseCallback);
  }

  /** Wraps existing planes (from their current positions); the callback runs on the last release. */
  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
      ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    // Only null planes are rejected in this stub, while the library's wrap also throws when a
    // plane is not a direct buffer or is too small for its stride and height.
    if (dataY == null || dataU == null || dataV == null) {
      throw new IllegalArgumentException("Data buffers cannot be null.");
    }
    return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
        dataV.slice(), strideV, releaseCallback);
  }

  /** Allocates one direct buffer holding the three planes (stride = width, chroma rounded up). */
  public static JavaI420Buffer allocate(int width, int height) {
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    int sizeY = width * height;
    int sizeUV = chromaWidth * chromaHeight;
    ByteBuffer buffer = ByteBuffer.allocateDirect(sizeY + 2 * sizeUV);
    return new JavaI420Buffer(width, height, plane(buffer, 0, sizeY), width,
        plane(buffer, sizeY, sizeUV), chromaWidth, plane(buffer, sizeY + sizeUV, sizeUV),
        chromaWidth, null);
  }

  /** A black frame (Y=16, U=V=128) for the stand-in capturers, converters and tracks. */
  static JavaI420Buffer blank(int width, int height) {
    JavaI420Buffer buffer = allocate(width, height);
    fill(buffer.dataY, (byte) 16);
    fill(buffer.dataU, (byte) 128);
    fill(buffer.dataV, (byte) 128);
    return buffer;
  }

  private static ByteBuffer plane(ByteBuffer buffer, int offset, int size) {
    ByteBuffer view = buffer.duplicate();
    view.position(offset).limit(offset + size);
    return view.slice();
  }

  private static void fill(ByteBuffer plane, byte value) {
    byte[] chunk = new byte[Math.min(plane.capacity(), 8192)];
    Arrays.fill(chunk, value);
    ByteBuffer out = plane.duplicate();
    out.clear();
    while (out.hasRemaining()) {
      out.put(chunk, 0, Math.min(chunk.length, out.remaining()));
    }
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override
  public ByteBuffer getDataU() {
    return dataU.slice();
  }

  @Override
  public ByteBuffer getDataV() {
    return dataV.slice();
  }

  @Override
  public int getStrideY() {
    return strideY;
  }

  @Override
  public int getStrideU() {
    return strideU;
  }

  @Override
  public int getStrideV() {
    return strideV;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    refCountDelegate.retain();
  }

  @Override
  public void release() {
    refCountDelegate.release();
  }

  /** Copies the crop into a new buffer, scaling each plane by nearest neighbour. */
  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // This always copies into a new buffer, whereas the library returns a view that shares these
    // planes when the crop size equals the scale size, and it filters instead of picking the
    // nearest pixel when sizes differ.
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY,
        scaleWidth, scaleHeight);
    int cropChromaWidth = (cropX + cropWidth + 1) / 2 - cropX / 2;
    int cropChromaHeight = (cropY + cropHeight + 1) / 2 - cropY / 2;
    int outChromaWidth = (scaleWidth + 1) / 2;
    int outChromaHeight = (scaleHeight + 1) / 2;
    scalePlane(dataU, strideU, cropX / 2, cropY / 2, cropChromaWidth, cropChromaHeight, out.dataU,
        out.strideU, outChromaWidth, outChromaHeight);
    scalePlane(dataV, strideV, cropX / 2, cropY / 2, cropChromaWidth, cropChromaHeight, out.dataV,
        out.strideV, outChromaWidth, outChromaHeight);
    return out;
  }

  private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
      ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
    for (int y = 0; y < dstHeight; y++) {
      int srcRow = (y0 + (int) ((long) y * h / dstHeight)) * srcStride + x0;
      int dstRow = y * dstStride;
      if (w == dstWidth) {
        ByteBuffer row = src.duplicate();
        row.limit(srcRow + w).position(srcRow);
        ByteBuffer target = dst.duplicate();
        target.position(dstRow);
        target.put(row);
        continue;
      }
      for (int x = 0; x < dstWidth; x++) {
        dst.put(dstRow + x, src.get(srcRow + (int) ((long) x * w / dstWidth)));
      }
    }
  }
}

// Stand-in for the WebRTC library class org.webrtc.TextureBufferImpl, written for this project to run on the JVM.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/** A texture frame: texture id, type and transform, with the converter that makes it I420. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final Handler toI420Handler;
  private final YuvConverter yuvConverter;
  private final RefCountDelegate refCountDelegate;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
      Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.toI420Handler = toI420Handler;
    this.yuvConverter = yuvConverter;
    this.refCountDelegate = new RefCountDelegate(releaseCallback);
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public int getTextureId() {
    return id;
  }

  @Override
  public Matrix getTransformMatrix() {
    return transformMatrix;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  public Handler getToI420Handler() {
    return toI420Handler;
  }

  public YuvConverter getYuvConverter() {
    return yuvConverter;
  }

  /** No GL readback on the JVM: the converter's (black) I420 buffer of this size. */
  @Override
  public VideoFrame.I420Buffer toI420() {
    return yuvConverter != null
        ? yuvConverter.convert(this)
        : JavaI420Buffer.blank(width, height);
  }

  @Override
  public void retain() {
    refCountDelegate.retain();
  }

  @Override
  public void release() {
    refCountDelegate.release();
  }

  /** Shares the texture: a new buffer whose transform selects the crop, holding a reference. */
  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    Matrix matrix = new Matrix(transformMatrix);
    matrix.preTranslate(cropX / (float) width, (height - cropY - cropHeight) / (float) height);
    matrix.preScale(cropWidth / (float) width, cropHeight / (float) height);
    retain();
    return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, matrix, toI420Handler,
        yuvConverter, this::release);
  }
}

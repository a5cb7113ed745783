// Stand-in for the WebRTC library class org.webrtc.RendererCommon, written for this project to run on the JVM.
package org.webrtc;

import android.graphics.Matrix;
import android.graphics.Point;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  /** Draws a texture frame into the current viewport. */
  public interface GlDrawer {
    void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
        int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
        int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    void release();
  }

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  /** 3x3 android.graphics.Matrix to a column-major 4x4 OpenGL matrix. */
  public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
    float[] v = new float[9];
    matrix.getValues(v);
    return new float[] {
      v[0], v[3], 0, v[6],
      v[1], v[4], 0, v[7],
      0, 0, 1, 0,
      v[2], v[5], 0, v[8],
    };
  }

  /** Column-major 4x4 OpenGL matrix to a 3x3 android.graphics.Matrix. */
  public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
    Matrix matrix = new Matrix();
    matrix.setValues(new float[] {m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]});
    return matrix;
  }

  /**
   * Display size for a video in a space of at most maxDisplayWidth x maxDisplayHeight: FIT shows
   * all of it, FILL fills the space, BALANCED shows at least 56.25% of the video.
   */
  public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio,
      int maxDisplayWidth, int maxDisplayHeight) {
    float minVisibleFraction = scalingType == ScalingType.SCALE_ASPECT_FIT ? 1.0f
        : scalingType == ScalingType.SCALE_ASPECT_FILL ? 0.0f : 0.5625f;
    if (minVisibleFraction == 0 || videoAspectRatio == 0) {
      return new Point(maxDisplayWidth, maxDisplayHeight);
    }
    int width = Math.min(maxDisplayWidth,
        Math.round(maxDisplayHeight / minVisibleFraction * videoAspectRatio));
    int height = Math.min(maxDisplayHeight,
        Math.round(maxDisplayWidth / minVisibleFraction / videoAspectRatio));
    return new Point(width, height);
  }
}

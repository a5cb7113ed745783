// Stand-in for the WebRTC library interface org.webrtc.EglBase, written for this project to run on the JVM.
package org.webrtc;

import android.opengl.EGL14;

/**
 * An EGL context holder. There is no EGL on the JVM, so a base is a plain object whose context
 * is an opaque nonzero handle that renderers, helpers and codec factories can be given.
 */
public interface EglBase {
  int[] CONFIG_PLAIN = {
    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
  };

  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return create(null);
  }

  /** The shared context (may be null) would share textures with it; nothing to share here. */
  static EglBase create(Context sharedContext) {
    return new EglBase() {
      private final Context context = () -> System.identityHashCode(this) & 0xffffffffL | 1L;

      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}

// Stand-in for the WebRTC library's package-private class org.webrtc.RefCountDelegate, written for this project to run on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/** A reference count starting at 1 that runs the release callback when it drops to 0. */
class RefCountDelegate {
  private final AtomicInteger refCount = new AtomicInteger(1);
  private final Runnable releaseCallback;

  RefCountDelegate(Runnable releaseCallback) {
    this.releaseCallback = releaseCallback;
  }

  void retain() {
    if (refCount.incrementAndGet() < 2) {
      throw new IllegalStateException("retain() called on an object with refcount < 1");
    }
  }

  void release() {
    int count = refCount.decrementAndGet();
    if (count < 0) {
      throw new IllegalStateException("release() called on an object with refcount < 1");
    }
    if (count == 0 && releaseCallback != null) {
      releaseCallback.run();
    }
  }
}

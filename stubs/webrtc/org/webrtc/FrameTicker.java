// Part of the stand-in for the WebRTC library, written for this project to run on the JVM; the
// library has no such class. It is the clock behind the stand-in capturers: with no camera or
// screen to read, it delivers blank I420 frames of the requested size at the requested rate.
package org.webrtc;

import android.os.Handler;
import java.util.concurrent.atomic.AtomicInteger;

class FrameTicker {
  private final Object lock = new Object();
  private final AtomicInteger pending = new AtomicInteger();
  private Handler handler;
  private CapturerObserver observer;
  private Thread thread;
  private boolean firstFrameSeen;
  private volatile int width;
  private volatile int height;
  private volatile int fps;

  /** Frames go to the observer on the helper's handler thread, or on the ticking thread. */
  void initialize(SurfaceTextureHelper helper, CapturerObserver observer) {
    synchronized (lock) {
      this.handler = helper == null ? null : helper.getHandler();
      this.observer = observer;
    }
  }

  boolean isRunning() {
    synchronized (lock) {
      return thread != null;
    }
  }

  /** Reports onCapturerStarted(true) and starts ticking; does nothing while already running. */
  void start(int width, int height, int fps) {
    CapturerObserver started;
    Thread ticker;
    synchronized (lock) {
      if (observer == null) {
        throw new IllegalStateException("initialize() must be called before startCapture()");
      }
      if (thread != null) {
        Logging.w("FrameTicker", "startCapture: already capturing");
        return;
      }
      change(width, height, fps);
      firstFrameSeen = false;
      pending.set(0);
      started = observer;
      ticker = new Thread(this::tick, "FrameTicker");
      ticker.setDaemon(true);
      thread = ticker;
    }
    started.onCapturerStarted(true);
    ticker.start();
  }

  void change(int width, int height, int fps) {
    this.width = Math.max(1, width);
    this.height = Math.max(1, height);
    this.fps = fps > 0 ? fps : 30;
  }

  /** Stops ticking and reports onCapturerStopped; returns false when it was not running. */
  boolean stop() {
    Thread ticker;
    CapturerObserver stopped;
    synchronized (lock) {
      ticker = thread;
      if (ticker == null) {
        return false;
      }
      thread = null;
      stopped = observer;
    }
    ticker.interrupt();
    if (ticker != Thread.currentThread()) {
      try {
        ticker.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    stopped.onCapturerStopped();
    return true;
  }

  /** Runs the task on the frame thread (inline when there is none or it has quit). */
  void post(Runnable task) {
    Handler target;
    synchronized (lock) {
      target = handler;
    }
    if (target == null || !target.post(task)) {
      task.run();
    }
  }

  /** Called on the frame thread just before the first frame after each start. */
  void onFirstFrame() {}

  private void tick() {
    Thread self = Thread.currentThread();
    long next = System.nanoTime();
    while (isTicking(self)) {
      // Like a camera, a busy frame thread makes frames drop instead of piling up.
      if (pending.get() < 2) {
        pending.incrementAndGet();
        post(() -> deliver(self));
      }
      next += 1_000_000_000L / fps;
      long sleepNs = next - System.nanoTime();
      if (sleepNs <= 0) {
        next = System.nanoTime();
        continue;
      }
      try {
        Thread.sleep(sleepNs / 1_000_000, (int) (sleepNs % 1_000_000));
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private boolean isTicking(Thread ticker) {
    synchronized (lock) {
      return thread == ticker && !ticker.isInterrupted();
    }
  }

  private void deliver(Thread ticker) {
    pending.decrementAndGet();
    CapturerObserver target;
    boolean first;
    synchronized (lock) {
      if (thread != ticker) {
        return;
      }
      target = observer;
      first = !firstFrameSeen;
      firstFrameSeen = true;
    }
    if (first) {
      onFirstFrame();
    }
    VideoFrame frame = new VideoFrame(JavaI420Buffer.blank(width, height), 0, System.nanoTime());
    target.onFrameCaptured(frame);
    frame.release();
  }
}

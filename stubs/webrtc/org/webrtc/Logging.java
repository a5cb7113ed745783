// Stand-in for the WebRTC library class org.webrtc.Logging, written for this project to run on the JVM.
package org.webrtc;

import android.util.Log;

/** Library logging to android.util.Log, from the severity set by enableLogToDebugOutput on. */
public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Severity minSeverity = Severity.LS_INFO;

  public static void enableLogToDebugOutput(Severity severity) {
    minSeverity = severity;
  }

  public static void v(String tag, String message) {
    if (enabled(Severity.LS_VERBOSE)) Log.v(tag, message);
  }

  public static void d(String tag, String message) {
    if (enabled(Severity.LS_INFO)) Log.d(tag, message);
  }

  public static void w(String tag, String message) {
    if (enabled(Severity.LS_WARNING)) Log.w(tag, message);
  }

  public static void e(String tag, String message) {
    if (enabled(Severity.LS_ERROR)) Log.e(tag, message);
  }

  public static void e(String tag, String message, Throwable e) {
    if (enabled(Severity.LS_ERROR)) Log.e(tag, message, e);
  }

  private static boolean enabled(Severity severity) {
    return severity.ordinal() >= minSeverity.ordinal();
  }
}

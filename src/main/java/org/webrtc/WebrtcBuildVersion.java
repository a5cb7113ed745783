/*
 * Holds WebRTC build identifiers as string constants, read without any instance.
 */
package org.webrtc;

public interface WebrtcBuildVersion {
  public static final String webrtc_branch = "main";
  public static final String webrtc_commit = "unknown";
  public static final String maint_version = "";
}

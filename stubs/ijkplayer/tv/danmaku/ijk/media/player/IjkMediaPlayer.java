/*
 * Stand-in for the ijkplayer library's IjkMediaPlayer, written for this project so that the SDK
 * builds and runs on the JVM (under Robolectric). Only the members the SDK calls are here.
 *
 * Playback is handed to android.media.MediaPlayer; under Robolectric its shadow plays the media
 * the host registered with ShadowMediaPlayer.addMediaInfo. Options are kept as set (see
 * getOptions); the stand-in does no decryption and does not start by itself on prepared.
 * Rendering start is reported once per session: audio when playing, video when playing with a
 * surface set.
 *
 * Latency chasing, from the chasing-* player options: while playing with chasing-enabled = 1,
 * every chasing-check-interval-ms it takes the latency as the time since the session's playback
 * started (SystemClock) less the play position, so time spent paused or buffering counts. Above
 * chasing-threshold-ms it chases down to chasing-target-ms: with chasing-drop-frames = 1 it seeks
 * forward by the excess (never closer than the target to the media's end), otherwise it raises
 * the playback speed (at most 2.0) until the latency is at the target, then goes back to 1.0.
 * Each measurement while chasing, and the one that ends it, goes to the info listener as
 * MEDIA_INFO_LATENCY_CHASING (latency in extra, speed from getSpeed()); a chase that has not
 * brought the latency under the threshold by the next check gives
 * MEDIA_INFO_LATENCY_RELOAD_REQUIRED (latency in extra).
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** FourCC "RV32". */
    public static final int SDL_FCC_RV32 = 0x32335652;
    /** This stand-in's latency chasing reports (see the header). */
    public static final int MEDIA_INFO_LATENCY_CHASING = 10100;
    public static final int MEDIA_INFO_LATENCY_RELOAD_REQUIRED = 10101;
    private static final float MAX_CHASING_SPEED = 2f;

    private final Map<Integer, Map<String, Object>> options = new HashMap<>();
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler;
    private Surface surface;
    private boolean videoStartReported;
    private boolean audioStartReported;
    private int reportedWidth;
    private int reportedHeight;
    /** SystemClock.elapsedRealtime() at the session's first start; 0 before it. */
    private long playbackStartedAtMs;
    private boolean chasing;
    private float speed = 1f;
    private final Runnable latencyCheck = this::checkLatency;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        player.setOnPreparedListener(mp -> {
            reportVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (onPreparedListener != null) onPreparedListener.onPrepared(this);
        });
        player.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) onCompletionListener.onCompletion(this);
        });
        player.setOnSeekCompleteListener(mp -> {
            if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(this, percent);
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> reportVideoSize(width, height));
        player.setOnErrorListener((mp, what, extra) ->
                onErrorListener != null && onErrorListener.onError(this, what, extra));
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
                if (videoStartReported) return true;
                videoStartReported = true;
            }
            return notifyInfo(what, extra);
        });
    }

    public void setOption(int category, String name, long value) {
        putOption(category, name, value);
    }

    public void setOption(int category, String name, String value) {
        putOption(category, name, value);
    }

    /** The options set in a category, by name, with the values as set (Long or String). */
    public Map<String, Object> getOptions(int category) {
        Map<String, Object> values = options.get(category);
        return values == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    private void putOption(int category, String name, Object value) {
        options.computeIfAbsent(category, key -> new LinkedHashMap<>()).put(name, value);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        player.setSurface(surface);
        if (surface != null) handler.post(this::reportRenderingStart);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        if (playbackStartedAtMs == 0L) playbackStartedAtMs = SystemClock.elapsedRealtime();
        handler.post(this::reportRenderingStart);
        scheduleLatencyCheck();
    }

    @Override
    public void pause() {
        player.pause();
        handler.removeCallbacks(latencyCheck);
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        player.stop();
        clearSession();
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        player.reset();
        clearSession();
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        player.release();
        surface = null;
        onPreparedListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onBufferingUpdateListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo((int) Math.max(0L, Math.min(msec, Integer.MAX_VALUE)));
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    /** The playback speed in use: above 1.0 only while chasing latency by speed. */
    public float getSpeed() {
        return speed;
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    private void clearSession() {
        videoStartReported = false;
        audioStartReported = false;
        reportedWidth = 0;
        reportedHeight = 0;
        playbackStartedAtMs = 0L;
        chasing = false;
        speed = 1f;
    }

    private long playerOption(String name) {
        Object value = options.getOrDefault(OPT_CATEGORY_PLAYER, Collections.emptyMap()).get(name);
        return value instanceof Long ? (Long) value : 0L;
    }

    private void scheduleLatencyCheck() {
        handler.removeCallbacks(latencyCheck);
        long interval = playerOption("chasing-check-interval-ms");
        if (playerOption("chasing-enabled") == 1L && interval > 0L) handler.postDelayed(latencyCheck, interval);
    }

    private void checkLatency() {
        if (!player.isPlaying()) return;
        long position = player.getCurrentPosition();
        long latency = SystemClock.elapsedRealtime() - playbackStartedAtMs - position;
        long threshold = playerOption("chasing-threshold-ms");
        long target = playerOption("chasing-target-ms");
        if (chasing && latency > threshold) {
            chasing = false;
            setSpeed(1f);
            notifyInfo(MEDIA_INFO_LATENCY_RELOAD_REQUIRED, (int) latency);
        } else if (chasing || latency > threshold) {
            chasing = latency > target;
            long excess = latency - target;
            if (!chasing) {
                setSpeed(1f);
            } else if (playerOption("chasing-drop-frames") == 1L) {
                long duration = player.getDuration();
                long forward = position + excess;
                seekTo(duration > 0 ? Math.max(position, Math.min(forward, duration - target)) : forward);
            } else {
                setSpeed(Math.min(MAX_CHASING_SPEED, 1f + (float) excess / playerOption("chasing-check-interval-ms")));
            }
            notifyInfo(MEDIA_INFO_LATENCY_CHASING, (int) latency);
        }
        scheduleLatencyCheck();
    }

    private void setSpeed(float value) {
        if (value == speed) return;
        speed = value;
        player.setPlaybackParams(new PlaybackParams().setSpeed(value));
    }

    private void reportRenderingStart() {
        if (!player.isPlaying()) return;
        if (surface != null && !videoStartReported) {
            videoStartReported = true;
            notifyInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        if (!audioStartReported) {
            audioStartReported = true;
            notifyInfo(MEDIA_INFO_AUDIO_RENDERING_START, 0);
        }
    }

    /** MediaPlayer reports no sample aspect ratio, so pixels are taken as square (1:1). */
    private void reportVideoSize(int width, int height) {
        if (width <= 0 || height <= 0 || (width == reportedWidth && height == reportedHeight)) return;
        reportedWidth = width;
        reportedHeight = height;
        if (onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
        }
    }

    private boolean notifyInfo(int what, int extra) {
        return onInfoListener != null && onInfoListener.onInfo(this, what, extra);
    }
}

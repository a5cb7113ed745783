/*
 * Stand-in for the ijkplayer library's IjkMediaPlayer, written for this project so that the SDK
 * builds and runs on the JVM (under Robolectric). Only the members the SDK calls are here.
 *
 * Playback is handed to android.media.MediaPlayer; under Robolectric its shadow plays the media
 * the host registered with ShadowMediaPlayer.addMediaInfo. Options are only kept as set (see
 * getOptions): the stand-in does no decryption, no latency chasing and does not start by itself
 * on prepared. Rendering start is reported once per session: audio when playing, video when
 * playing with a surface set.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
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

    private final Map<Integer, Map<String, Object>> options = new HashMap<>();
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler;
    private Surface surface;
    private boolean videoStartReported;
    private boolean audioStartReported;
    private int reportedWidth;
    private int reportedHeight;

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
        handler.post(this::reportRenderingStart);
    }

    @Override
    public void pause() {
        player.pause();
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

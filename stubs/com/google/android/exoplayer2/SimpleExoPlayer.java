// Stand-in for ExoPlayer 2's SimpleExoPlayer (ExoPlayer 2 is not served). It renders nothing, but keeps
// ExoPlayer's states and timing: prepare fetches the media off the main thread and reads its duration, then
// the position runs on SystemClock.uptimeMillis() on the main looper while playing, messages are delivered at
// their positions, and the media ends at its duration.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<PlayerMessage> messages = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::tick;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean renderedFirstFrame;
    private boolean released;
    private long durationMs = TIME_UNSET;
    private long basePositionMs;
    private long baseTimeMs;
    private float volume = 1f;

    public static final class Builder {
        /**
         * The context is ignored here, whereas ExoPlayer uses it to build its renderers and other
         * components.
         */
        public Builder(Context context) {}

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void prepare(MediaSource mediaSource) {
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                long duration = mediaSource.loadDurationMs();
                handler.post(() -> {
                    if (released) return;
                    durationMs = duration;
                    setState(STATE_READY);
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (released) return;
                    for (EventListener listener : listeners) listener.onPlayerError(new ExoPlaybackException(e));
                    setState(STATE_IDLE);
                });
            }
        }).start();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        updatePlaying();
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (!playing) return basePositionMs;
        return Math.min(durationMs, basePositionMs + SystemClock.uptimeMillis() - baseTimeMs);
    }

    public void seekTo(long positionMs) {
        basePositionMs = durationMs == TIME_UNSET ? positionMs : Math.max(0, Math.min(positionMs, durationMs));
        baseTimeMs = SystemClock.uptimeMillis();
        for (PlayerMessage message : messages) {
            if (message.positionMs >= basePositionMs) message.delivered = false;
        }
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        } else if (playing) {
            schedule();
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Any value is stored as given, whereas ExoPlayer clamps the volume to the range 0 to 1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this, target);
    }

    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacks(tick);
        messages.clear();
        listeners.clear();
        videoListeners.clear();
    }

    void add(PlayerMessage message) {
        messages.add(message);
        if (playing) schedule();
    }

    void remove(PlayerMessage message) {
        messages.remove(message);
    }

    private void setState(int state) {
        this.state = state;
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        updatePlaying();
    }

    private void updatePlaying() {
        boolean shouldPlay = playWhenReady && state == STATE_READY && !released;
        if (shouldPlay == playing) return;
        if (shouldPlay) {
            baseTimeMs = SystemClock.uptimeMillis();
            playing = true;
        } else {
            basePositionMs = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(tick);
        }
        for (EventListener listener : listeners) listener.onIsPlayingChanged(playing);
        // The first frame is reported as soon as playback first starts, whereas ExoPlayer reports
        // it only when its video renderer actually draws a frame.
        if (playing && !renderedFirstFrame) {
            renderedFirstFrame = true;
            for (VideoListener listener : videoListeners) listener.onRenderedFirstFrame();
        }
        if (playing) schedule();
    }

    // Runs the next tick when playback reaches the nearest pending message or the end.
    private void schedule() {
        long position = getCurrentPosition();
        long next = durationMs;
        for (PlayerMessage message : messages) {
            if (!message.delivered && message.positionMs > position) next = Math.min(next, message.positionMs);
        }
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, Math.max(0, next - position));
    }

    private void tick() {
        if (!playing) return;
        long position = getCurrentPosition();
        for (PlayerMessage message : messages) {
            if (!message.delivered && message.positionMs <= position) deliver(message);
        }
        if (position >= durationMs) {
            basePositionMs = durationMs;
            setState(STATE_ENDED);
        } else {
            schedule();
        }
    }

    private void deliver(PlayerMessage message) {
        message.delivered = true;
        if (message.deleteAfterDelivery) messages.remove(message);
        Handler target = message.handler != null ? message.handler : handler;
        target.post(() -> {
            if (message.cancelled) return;
            try {
                // The target always gets type 0 and a null payload, whereas ExoPlayer passes the
                // type and payload that were set on the message.
                message.target.handleMessage(0, null);
            } catch (ExoPlaybackException e) {
                for (EventListener listener : listeners) listener.onPlayerError(e);
            }
        });
    }
}

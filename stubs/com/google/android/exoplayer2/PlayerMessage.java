// Stand-in for ExoPlayer 2's PlayerMessage (ExoPlayer 2 is not served): its target runs on its handler when
// playback reaches its position.
package com.google.android.exoplayer2;

import android.os.Handler;

public final class PlayerMessage {
    public interface Target {
        void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
    }

    private final SimpleExoPlayer player;
    final Target target;
    Handler handler;
    long positionMs;
    boolean deleteAfterDelivery = true;
    boolean delivered;
    boolean cancelled;

    PlayerMessage(SimpleExoPlayer player, Target target) {
        this.player = player;
        this.target = target;
    }

    public PlayerMessage setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public PlayerMessage setPosition(long positionMs) {
        this.positionMs = positionMs;
        return this;
    }

    public PlayerMessage setDeleteAfterDelivery(boolean deleteAfterDelivery) {
        this.deleteAfterDelivery = deleteAfterDelivery;
        return this;
    }

    /**
     * Unlike ExoPlayer, which throws when a message is sent twice, this stub hands it to the
     * player again without a check.
     */
    public PlayerMessage send() {
        player.add(this);
        return this;
    }

    public PlayerMessage cancel() {
        cancelled = true;
        player.remove(this);
        return this;
    }
}

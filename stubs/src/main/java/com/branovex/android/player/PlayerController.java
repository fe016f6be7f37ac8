// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.player;

import android.os.Bundle;

import com.branovex.android.adverts.AdController;
import com.google.android.exoplayer2.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

public class PlayerController {

    public enum State {
        Idle,
        Preparing,
        Buffering,
        Playing,
        Paused,
        Finished
    }

    public static class AnalyticsMetaData {
        public String assetId;
        public boolean live;
        public long durationSeconds;
        public Bundle extra;
    }

    public static class PlaybackState {
        public String url;
    }

    // Host side: set these directly; any of them may be null.
    public AnalyticsMetaData analyticsMetaData = new AnalyticsMetaData();
    public PlaybackState playbackState = new PlaybackState();
    public AdController adController = new AdController();

    private State state = State.Idle;
    private final List<PlayerListener> playerListeners = new ArrayList<>();
    private final List<MetadataListener> metadataListeners = new ArrayList<>();

    public State getPlayerState() {
        return state;
    }

    public AnalyticsMetaData getAnalyticsMetaData() {
        return analyticsMetaData;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AdController getAdController() {
        return adController;
    }

    public void addPlayerListener(PlayerListener listener) {
        playerListeners.add(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        playerListeners.remove(listener);
    }

    public void addMetadataListener(MetadataListener listener) {
        metadataListeners.add(listener);
    }

    public void removeMetadataListener(MetadataListener listener) {
        metadataListeners.remove(listener);
    }

    /**
     * Host side: stores the state, then calls onStateChanged on every player listener.
     */
    public void setState(State newState) {
        state = newState;
        for (PlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * Host side: calls onPlaybackPositionChanged on every player listener.
     */
    public void setPosition(long positionMs) {
        for (PlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onPlaybackPositionChanged(positionMs);
        }
    }

    /**
     * Host side: calls onMetadata on every metadata listener.
     */
    public void sendMetadata(List<Metadata.Entry> metadata) {
        for (MetadataListener listener : new ArrayList<>(metadataListeners)) {
            listener.onMetadata(metadata);
        }
    }
}

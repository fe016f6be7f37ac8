// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.player;

public interface PlayerListener {

    void onPlaybackPositionChanged(long positionMs);

    void onStateChanged(PlayerController.State newState);
}

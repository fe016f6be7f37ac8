// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.player;

public abstract class AbstractPlayerListener implements PlayerListener {

    @Override
    public void onPlaybackPositionChanged(long positionMs) {
    }

    @Override
    public void onStateChanged(PlayerController.State newState) {
    }
}

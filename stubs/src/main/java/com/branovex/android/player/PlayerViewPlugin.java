// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.player;

public interface PlayerViewPlugin {

    /**
     * Returns the component for one player view, or null for none.
     */
    PlayerViewComponent create();

    interface PlayerViewComponent {

        Class id();

        void onPlayerControllerConnected(IPlayerView playerView);

        void onPlayerControllerDisconnected(IPlayerView playerView);
    }
}

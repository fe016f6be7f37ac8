// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.adverts;

public interface AdInterface {

    interface Listener {

        void onAdStarted(Ad ad);

        void onAdCompleted();

        void onAdPlaybackPositionChanged(long positionMs);
    }
}

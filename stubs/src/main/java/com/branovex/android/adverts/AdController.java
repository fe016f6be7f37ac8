// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.adverts;

import java.util.ArrayList;
import java.util.List;

public class AdController {

    /**
     * Host side: returned by getClientListener(); may be null.
     */
    public AdClientInterface.Listener clientListener;

    private final List<AdInterface.Listener> listeners = new ArrayList<>();

    public void addListener(AdInterface.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(AdInterface.Listener listener) {
        listeners.remove(listener);
    }

    public AdClientInterface.Listener getClientListener() {
        return clientListener;
    }

    /**
     * Host side: calls onAdStarted on every listener.
     */
    public void startAd(Ad ad) {
        for (AdInterface.Listener listener : new ArrayList<>(listeners)) {
            listener.onAdStarted(ad);
        }
    }

    /**
     * Host side: calls onAdPlaybackPositionChanged on every listener.
     */
    public void adPosition(long positionMs) {
        for (AdInterface.Listener listener : new ArrayList<>(listeners)) {
            listener.onAdPlaybackPositionChanged(positionMs);
        }
    }

    /**
     * Host side: calls onAdCompleted on every listener.
     */
    public void completeAd() {
        for (AdInterface.Listener listener : new ArrayList<>(listeners)) {
            listener.onAdCompleted();
        }
    }
}

// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.adverts;

public class Ad {
    /**
     * 0 preroll, 1 midroll, 2 postroll.
     */
    public int position;
    public long durationSeconds;
    public String id;
    public String title;
}

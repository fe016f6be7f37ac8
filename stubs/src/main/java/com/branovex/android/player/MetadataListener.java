// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.player;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

public interface MetadataListener {

    void onMetadata(List<Metadata.Entry> metadata);
}

// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.adverts;

import android.os.Bundle;

public interface AdClientInterface {

    interface Listener {

        Bundle onGetMetadata(Ad ad);
    }
}

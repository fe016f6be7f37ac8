// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android;

public abstract class Plugin {

    protected abstract void register();
}

/*
 * Registered with the player SDK as a factory that gives each player view a new component built
 * from the stored app id, app name and sfcode, or null while disabled.
 */
package com.branovex.sdk.nielsen;

import android.support.annotation.Nullable;

import com.branovex.android.player.PlayerViewPlugin;

class NielsenPlayerViewPlugin implements PlayerViewPlugin {

    private final String appId;
    private final String appName;
    private final String sfCode;
    /**
     * This defaults to false, so create returns null until setEnabled(true) is called.
     */
    private boolean enabled;

    NielsenPlayerViewPlugin(String appId, String appName, String sfCode) {
        this.appId = appId;
        this.appName = appName;
        this.sfCode = sfCode;
    }

    @Nullable
    @Override
    public PlayerViewComponent create() {
        if (!enabled) {
            return null;
        }
        return new NielsenPlayerComponent(appId, appName, sfCode);
    }

    @Override
    public String toString() {
        return "Nielsen-Plugin";
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

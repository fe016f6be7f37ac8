package com.branovex.sdk.nielsen;

import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;

public class NielsenPlugin extends Plugin {

    private static final String TAG = "NielsenPlugin";
    private final String appId;
    private final String appName;
    private final String sfCode;

    /**
     * Value to pass as the sfCode argument: the production environment.
     */
    public static final String SF_CODE_DCR = "dcr";

    @Nullable
    private NielsenPlayerViewPlugin nielsenPlayerViewPlugin;

    /**
     * Constructs an instance that can be used to register the capability with the given Nielsen
     * app id, app name and sfcode.
     */
    public NielsenPlugin(String appId, String appName, String sfCode) {
        this.appId = appId;
        this.appName = appName;
        this.sfCode = sfCode;
    }

    @Override
    protected void register() {
        Log.i(TAG, "Initialized Nielsen Plugin");
        // The view plugin is created only here, so it exists only after registration and starts
        // disabled.
        this.nielsenPlayerViewPlugin = new NielsenPlayerViewPlugin(appId, appName, sfCode);
        PlayerSDK.register(nielsenPlayerViewPlugin);
    }

    /**
     * Marks the plugin enabled or disabled.
     * <p>
     * By default the plugin is disabled when registered. A disabled plugin creates no
     * component. Has no effect before the plugin is registered.
     *
     * @param enabled determines if the plugin is enabled
     */
    public void setEnabled(boolean enabled) {
        // Before register() there is no view plugin, so the call is silently ignored and the
        // setting is not kept for later.
        if (nielsenPlayerViewPlugin != null) {
            nielsenPlayerViewPlugin.setEnabled(enabled);
        }
    }
}

// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android;

import android.content.Context;

import com.branovex.android.player.PlayerViewPlugin;

import java.util.ArrayList;
import java.util.List;

public final class PlayerSDK {

    private static Context context;

    /**
     * View plug-ins registered so far; a host may clear it between tests.
     */
    public static final List<PlayerViewPlugin> viewPlugins = new ArrayList<>();

    private PlayerSDK() {
    }

    /**
     * Host side: sets the context returned by getContext().
     */
    public static void init(Context context) {
        PlayerSDK.context = context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Calls plugin.register() at once.
     */
    public static void register(Plugin plugin) {
        plugin.register();
    }

    /**
     * Keeps the view plug-in; every PlayerView opened later asks it for a component.
     */
    public static void register(PlayerViewPlugin plugin) {
        viewPlugins.add(plugin);
    }
}

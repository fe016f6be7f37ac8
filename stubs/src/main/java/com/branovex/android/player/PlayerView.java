// Stand-in for the host player SDK, written for this project; it plays nothing.
package com.branovex.android.player;

import com.branovex.android.PlayerSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: a player view without any screen.
 */
public class PlayerView implements IPlayerView {

    public final PlayerController playerController = new PlayerController();

    /**
     * Components created by the first open(); kept across close() and open() again.
     */
    public final List<PlayerViewPlugin.PlayerViewComponent> components = new ArrayList<>();
    private boolean created;

    @Override
    public PlayerController getPlayerController() {
        return playerController;
    }

    /**
     * On the first call asks every registered view plug-in for a component (null is skipped);
     * then calls onPlayerControllerConnected on every component.
     */
    public void open() {
        if (!created) {
            created = true;
            for (PlayerViewPlugin plugin : PlayerSDK.viewPlugins) {
                PlayerViewPlugin.PlayerViewComponent component = plugin.create();
                if (component != null) {
                    components.add(component);
                }
            }
        }
        for (PlayerViewPlugin.PlayerViewComponent component : components) {
            component.onPlayerControllerConnected(this);
        }
    }

    /**
     * Calls onPlayerControllerDisconnected on every component.
     */
    public void close() {
        for (PlayerViewPlugin.PlayerViewComponent component : components) {
            component.onPlayerControllerDisconnected(this);
        }
    }
}

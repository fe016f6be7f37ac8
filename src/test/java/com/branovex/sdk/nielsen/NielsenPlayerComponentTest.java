/*
 * Drives a player view with the measurement plugin registered and checks what the view's component
 * does. Most tests read the calls the component logs under its tag; one follows the pings through
 * to the local measurement server. setUp empties the SDK's static view plugin list, registers a
 * fresh plugin, and gives the player asset id vod-1 with a 120-second duration. Each test then
 * enables the plugin, opens the view and steps player states, ads and positions. calls() keeps the
 * log in order, so each expected list is the exact sequence of component calls.
 */
package com.branovex.sdk.nielsen;

import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.torvetia.app.sdk.TestHost;
import com.torvetia.stub.MeasurementServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NielsenPlayerComponentTest {
    private TestHost host;
    private NielsenPlugin plugin;
    private PlayerView view;
    private PlayerController player;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // viewPlugins is static, so a plugin registered by an earlier test would otherwise stay
        // and add its own component to the view.
        PlayerSDK.viewPlugins.clear();
        PlayerSDK.init(RuntimeEnvironment.getApplication());
        plugin = new NielsenPlugin(TestHost.APP_ID, "Test app", NielsenPlugin.SF_CODE_DCR);
        PlayerSDK.register(plugin);
        view = new PlayerView();
        player = view.playerController;
        player.analyticsMetaData.assetId = "vod-1";
        player.analyticsMetaData.durationSeconds = 120;
        // Clearing last drops anything logged during init and registration, so calls() sees only
        // what the test body causes.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The SDK calls the component made, as it logs them. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Nielsen-Component")) {
            // Lines that carry the metadata payloads are skipped, leaving only call names. lastLog
            // reads those payloads when a test needs their content.
            if (!item.msg.startsWith("Content metadata") && !item.msg.startsWith("Ad metadata")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /**
     * The log is scanned to the end, so the latest matching message wins. If no message has the
     * prefix, the result is null.
     */
    private static String lastLog(String prefix) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Nielsen-Component")) {
            if (item.msg.startsWith(prefix)) {
                last = item.msg;
            }
        }
        return last;
    }

    /**
     * The position also forms the id, so ad(1) gets id ad-1. Every ad built here lasts 5 seconds.
     */
    private static Ad ad(int position) {
        Ad ad = new Ad();
        ad.position = position;
        ad.id = "ad-" + position;
        ad.title = "Ad";
        ad.durationSeconds = 5;
        return ad;
    }

    /**
     * Both ends are inclusive and each step is in milliseconds, so playContent(0, 120) sets 121
     * positions, from 0 to 120000.
     */
    private void playContent(long from, long to) {
        for (long s = from; s <= to; s++) {
            player.setPosition(s * 1000);
        }
    }

    @Test
    public void sessionThroughThePlugInReachesTheCollectionServer() throws Exception {
        plugin.setEnabled(true);
        view.open();
        // The network is connected after the view opens and before playback starts, so the pings
        // of this session can be sent.
        TestHost.connectNetwork();
        player.setState(PlayerController.State.Preparing);
        player.setState(PlayerController.State.Playing);
        playContent(0, 120);
        player.setState(PlayerController.State.Finished);
        // The test waits up to 10000 ms for two requests to /dcr/vod. It then expects one loop
        // ping and one ended ping carrying the asset id and the plugin's sfcode.
        List<MeasurementServer.Request> vod = host.server.await(r -> r.path.equals("/dcr/vod"), 2, 10000);
        assertEquals(2, vod.size());
        assertEquals("loop", vod.get(0).param("event"));
        assertEquals("ended", vod.get(1).param("event"));
        assertEquals("vod-1", vod.get(1).param("assetid"));
        assertEquals("dcr", vod.get(1).param("sfcode"));
    }

    @Test
    public void contentPlayedAgainAfterItsEndIsMeasuredAgain() {
        plugin.setEnabled(true);
        view.open();
        player.setState(PlayerController.State.Preparing);
        // Finished straight after Preparing ends the session. The next Preparing must then start a
        // new Play, not resume the old one.
        player.setState(PlayerController.State.Finished);
        player.setState(PlayerController.State.Preparing);
        // The 17-character prefix plus 232 P's makes a 249-character owner. The expected calls
        // show the PRIV frame forwarded unchanged as Send Id3 after the second content load.
        String owner = "www.torvetia.com/" + "P".repeat(249 - 17);
        player.sendMetadata(List.<Metadata.Entry>of(new PrivFrame(owner, new byte[0])));
        player.setState(PlayerController.State.Finished);
        assertEquals(List.of("Play", "Load metadata: content", "End", "Play", "Load metadata: content",
                "Send Id3: " + owner, "End"), calls());
    }

    @Test
    public void disabledPlugInMeasuresNothing() {
        view.open();
        player.setState(PlayerController.State.Preparing);
        // With the plugin left disabled, opening the view creates no component at all, so nothing
        // can be logged.
        assertTrue(view.components.isEmpty());
        assertTrue(calls().isEmpty());
    }

    @Test
    public void preparingTheSameAssetAgainIsAResume() {
        plugin.setEnabled(true);
        view.open();
        player.setState(PlayerController.State.Preparing);
        player.setState(PlayerController.State.Preparing);
        // The second Preparing of the same asset adds no calls: no second Play and no second
        // content load.
        assertEquals(List.of("Play", "Load metadata: content"), calls());
    }

    @Test
    public void midrollStopsContentAndContentReturnsOnPlaying() {
        plugin.setEnabled(true);
        view.open();
        player.setState(PlayerController.State.Preparing);
        player.setState(PlayerController.State.Playing);
        player.adController.startAd(ad(1));
        player.adController.completeAd();
        player.setState(PlayerController.State.Playing);
        player.setState(PlayerController.State.Finished);
        // Starting the ad stops content and loads ad metadata, and completing it stops the ad. The
        // next Playing loads content again. Finished stops content before End.
        assertEquals(List.of("Play", "Load metadata: content", "Stop", "Load metadata: ads", "Stop",
                "Load metadata: content", "Stop", "End"), calls());
    }

    @Test
    public void reconnectDuringAnAdReloadsTheAd() {
        plugin.setEnabled(true);
        view.open();
        player.adController.startAd(ad(0));
        // Closing the view while the ad runs logs Stop. Reopening loads the ad metadata again
        // rather than the content metadata.
        view.close();
        view.open();
        assertEquals(List.of("Play", "Load metadata: content", "Load metadata: ads", "Stop", "Load metadata: ads"), calls());
    }

    @Test
    public void contentMetadataMergesTheExtraBundleUnderTheFixedFields() {
        Bundle extra = new Bundle();
        extra.putString("program", "Show");
        // This assetid clashes with a fixed field. The assertions expect vod-1 from
        // analyticsMetaData to win, the nested bundle to become a nested JSON object, and type
        // content to be added.
        extra.putString("assetid", "from-bundle");
        Bundle nested = new Bundle();
        nested.putString("genre", "news");
        extra.putBundle("more", nested);
        player.analyticsMetaData.extra = extra;
        plugin.setEnabled(true);
        view.open();
        player.setState(PlayerController.State.Preparing);
        String metadata = lastLog("Content metadata");
        assertTrue(metadata, metadata.contains("\"program\":\"Show\""));
        assertTrue(metadata, metadata.contains("\"assetid\":\"vod-1\""));
        assertTrue(metadata, metadata.contains("\"more\":{\"genre\":\"news\"}"));
        assertTrue(metadata, metadata.contains("\"type\":\"content\""));
    }
}

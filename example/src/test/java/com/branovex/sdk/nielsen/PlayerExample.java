/*
 * Plays a scripted VOD session through the player controller under Robolectric and prints the
 * requests that a local measurement server collected. run() points the SDK's config address at the
 * server and registers and enables the plug-in. It then feeds a preroll, content to second 150, a
 * midroll, two ID3 PRIV frames and content to second 300, while the helpers step positions one
 * second at a time.
 */
package com.branovex.sdk.nielsen;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.torvetia.app.sdk.TestHost;
import com.torvetia.stub.MeasurementServer;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, under Robolectric: registers the plug-in, plays a VOD item with a preroll and
 * a midroll ad and two ID3 frames through the player stand-in, then prints what the collection
 * stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    static Ad ad(int position, String id) {
        Ad ad = new Ad();
        ad.position = position;
        ad.id = id;
        ad.title = "Ad " + id;
        ad.durationSeconds = 10;
        return ad;
    }

    /** An ID3 owner of 260 characters whose first 249 are a tag with the offset. */
    static String id3Owner(long offset) {
        String head = "www.torvetia.com/X100zdCIGeIlgZnkYj6UvQ==/Y100zdCIGeIlgZnkYj6UvQ==/";
        String tail = String.format("/%05d/00/0", offset);
        // The tail's length is subtracted, so head, padding and tail come to exactly 249
        // characters whatever the offset's width. For offset 151 the tail /00151/00/0 is 11
        // characters, and the 11-character suffix brings the total to 260. If head and tail exceed
        // 249, the repeat count is negative and repeat throws.
        return head + "P".repeat(249 - head.length() - tail.length()) + tail + "-extra-text";
    }

    static void play(PlayerController player, long fromSeconds, long toSeconds) {
        // Inclusive at both ends and set in milliseconds: play(player, 0, 150) sets 151 positions,
        // 0 to 150000.
        for (long s = fromSeconds; s <= toSeconds; s++) {
            player.setPosition(s * 1000);
        }
    }

    static void playAd(PlayerController player, Ad ad) {
        player.adController.startAd(ad);
        // Also inclusive, so a 10-second ad reports 11 positions, 0 to 10000 ms, between start and
        // completion.
        for (long s = 0; s <= ad.durationSeconds; s++) {
            player.adController.adPosition(s * 1000);
        }
        player.adController.completeAd();
    }

    @Test
    public void run() throws Exception {
        MeasurementServer server = new MeasurementServer(Paths.get("stubs/config")).start();
        // AppConfig.load reads this property when an instance loads its config and gives up if it
        // is empty, so it is set before the SDK is initialised.
        System.setProperty("torvetia.sdk.configUrl", server.getConfigUrl());
        PlayerSDK.init(RuntimeEnvironment.getApplication());

        NielsenPlugin plugin = new NielsenPlugin("P0000TEST-0000-0000-0000-000000000001", "Example app", NielsenPlugin.SF_CODE_DCR);
        PlayerSDK.register(plugin);
        plugin.setEnabled(true);

        PlayerView view = new PlayerView();
        PlayerController player = view.playerController;
        player.analyticsMetaData.assetId = "example-vod-1";
        player.analyticsMetaData.durationSeconds = 300;
        player.playbackState.url = "https://media.example/vod-1.m3u8";
        view.open();
        TestHost.connectNetwork();

        playAd(player, ad(0, "preroll-1"));
        player.setState(PlayerController.State.Preparing);
        player.setState(PlayerController.State.Playing);
        play(player, 0, 150);
        playAd(player, ad(1, "midroll-1"));
        player.setState(PlayerController.State.Playing);
        // Two ID3 PRIV frames whose owners are longer than a tag: the plug-in cuts them to 249.
        player.sendMetadata(List.<Metadata.Entry>of(new PrivFrame(id3Owner(151), new byte[0]),
                new PrivFrame(id3Owner(152), new byte[0])));
        play(player, 151, 300);
        player.setState(PlayerController.State.Finished);
        view.close();

        // Blocks for one matching request, with a limit of 15000, so the list is not printed
        // before the end of playback has been reported.
        server.await(r -> r.path.startsWith("/dcr/vod") && "ended".equals(r.param("event")), 1, 15000);
        Thread.sleep(1500);
        System.out.println("The collection stand-in received:");
        for (MeasurementServer.Request request : server.getRequests()) {
            System.out.println("  " + request.method + " " + request.path + (request.path.startsWith("/dtvr")
                    ? " cid=" + request.param("cid") + " events=" + request.param("events")
                    : " event=" + request.param("event") + " pos=" + request.param("pos") + " assetid=" + request.param("assetid")));
        }
        server.stop();
    }
}

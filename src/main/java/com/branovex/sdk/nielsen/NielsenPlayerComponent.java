/*
 * Reports player and ad activity to an AppSdk measurement session. The constructor builds the
 * session from the app id, app name and sfcode, and connecting a player view attaches three
 * listeners: content state and position, ID3 metadata, and ads. Their callbacks drive play,
 * loadMetadata, stop, end, sendID3 and playhead updates. The content listener, the ad listener and
 * the disconnect handler share the flags contentFinished, contentPlayReported and
 * contentNeedLoadMetadata, plus the current assetId and ad. Whichever of them runs first reports
 * play for an asset, and the others only reload metadata after a stop. Metadata comes from the
 * controller's analytics data and from Bundle extras converted to JSON.
 */
package com.branovex.sdk.nielsen;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdController;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.MetadataListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.PlayerViewPlugin;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class NielsenPlayerComponent implements PlayerViewPlugin.PlayerViewComponent, IAppNotifier {

    private static final String TAG = "Nielsen-Component";
    private static final String METADATA_PREFIX = "www.torvetia.com";
    /**
     * The check is length >= 249, so an owner of exactly 249 characters also goes through
     * substring and comes out unchanged.
     */
    private static final int METADATA_MAX_LENGTH = 249;

    @Nullable
    private IPlayerView playerView;
    @Nullable
    private AppSdk appSdk;
    private boolean contentFinished = false;
    private boolean contentPlayReported = false;
    private boolean contentNeedLoadMetadata = false;
    /**
     * Only the first ad start sets this, and nothing in this class clears it, so every later
     * Finished state sends an extra stop before end.
     */
    private boolean isStreamWithAds;
    @Nullable
    private String assetId = null;
    @Nullable
    private Ad ad = null;

    /**
     * If building the configuration JSON fails, the constructor returns before creating the
     * session. appSdk then stays null and every callback and connect step that checks it does
     * nothing.
     */
    NielsenPlayerComponent(String appId, String appName, String sfCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("appid", appId);
            json.put("appname", appName);
            json.put("sfcode", sfCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error while creating Nielsen Configuration: " + e.getMessage(), e);
            return;
        }

        // Passing this as the notifier routes the session's events to onAppSdkEvent.
        appSdk = new AppSdk(PlayerSDK.getContext(), json, this);
    }

    @Nullable
    @Override
    public Class id() {
        return NielsenPlayerComponent.class;
    }

    @Override
    public void onPlayerControllerConnected(@NonNull IPlayerView playerView) {
        this.playerView = playerView;
        // playerView is assigned first so that getAdMetadata below can read the client listener's
        // ad metadata from this view.
        addListeners(playerView);
        // An ad that started before a reconnect is still held in ad, because only onAdCompleted
        // clears it. Its metadata is therefore loaded again for the new view.
        if (ad != null && appSdk != null) {
            Log.d(TAG, "Load metadata: ads");
            appSdk.loadMetadata(getAdMetadata(ad));
        }
    }

    @Override
    public void onPlayerControllerDisconnected(@NonNull IPlayerView playerView) {
        removeListeners(playerView);
        //stop only while content is still running or an ad is active
        if (appSdk != null && (!contentFinished || ad != null)) {
            Log.d(TAG, "Stop");
            appSdk.stop();
            // After a stop on unfinished content, the flag makes the next Playing state reload the
            // content metadata.
            if (ad == null) {
                contentNeedLoadMetadata = true;
            }
        }
        // Once the field is null, the position listener skips updates and the metadata builders
        // fall back to empty or partial values.
        this.playerView = null;
    }

    private final PlayerListener contentPlayerListener = new AbstractPlayerListener() {


        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            // Playhead updates are sent only in the Playing state. For live streams the current
            // wall-clock time replaces the stream position.
            if (appSdk != null && playerView != null && playerView.getPlayerController().getPlayerState() == PlayerController.State.Playing) {
                long position = positionMs;
                if (playerView.getPlayerController().getAnalyticsMetaData() != null && playerView.getPlayerController().getAnalyticsMetaData().live) {
                    position = Calendar.getInstance().getTimeInMillis();
                }
                // Integer division truncates to whole seconds; for example, 65,400 ms is sent as
                // 65.
                appSdk.setPlayheadPosition(position / 1000);
            }
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State newState) {
            if (appSdk == null) {
                return;
            }
            switch (newState) {
                case Preparing:
                    if (playerView != null && playerView.getPlayerController().getAnalyticsMetaData() != null) {
                        //should not report play in case: this is resume and metadata reported already (assetId equals)
                        boolean isResume = assetId != null && assetId.equals(playerView.getPlayerController().getAnalyticsMetaData().assetId);
                        // contentPlayReported also blocks a second play when onAdStarted has
                        // already reported play for a preroll that arrived before Preparing.
                        if (!isResume && !contentPlayReported) {
                            Log.d(TAG, "Play");
                            appSdk.play(getChannelInfo());

                            Log.d(TAG, "Load metadata: content");
                            appSdk.loadMetadata(getContentMetadata());

                            contentNeedLoadMetadata = false;
                            contentPlayReported = true;
                            contentFinished = false;
                        }
                        // The id is stored even on a resume, so the next Preparing of the same
                        // asset is recognised as a resume again.
                        assetId = playerView.getPlayerController().getAnalyticsMetaData().assetId;
                    }
                    break;
                case Playing:
                    // Set by a stop on disconnect or by ad completion; the content metadata is
                    // reloaded once, when playback resumes.
                    if (contentNeedLoadMetadata) {
                        Log.d(TAG, "Load metadata: content");
                        appSdk.loadMetadata(getContentMetadata());
                        contentNeedLoadMetadata = false;
                    }
                    break;
                case Finished:
                    // This guard keeps repeated Finished states from sending end twice. Only a
                    // new, non-resume play report in Preparing resets it to false.
                    if (!contentFinished) {
                        if (isStreamWithAds) {
                            Log.d(TAG, "Stop");
                            appSdk.stop();
                        }
                        Log.d(TAG, "End");
                        appSdk.end();
                        contentFinished = true;
                        // Cleared so replaying the same or another asset reports play again and
                        // is not treated as a resume.
                        contentPlayReported = false;
                        assetId = null;
                    }
                    break;
            }
        }
    };

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadata(List<Metadata.Entry> metadata) {
            // ID3 tags are dropped when there is no session, and after content has finished.
            if (appSdk == null || metadata == null || contentFinished) {
                return;
            }
            for (Metadata.Entry entry : metadata) {
                if (entry instanceof PrivFrame) {
                    PrivFrame privFrame = (PrivFrame) entry;
                    // Only PRIV frames whose owner string starts with the prefix are forwarded,
                    // and only the owner string is sent, not the frame's private data.
                    if (privFrame.owner != null && privFrame.owner.startsWith(METADATA_PREFIX)) {
                        String nielsenId3 = privFrame.owner;
                        // Owners longer than 249 characters are cut to 249, the length of a
                        // valid tag; for example a 300-character owner keeps characters 0 to 248.
                        if (privFrame.owner.length() >= METADATA_MAX_LENGTH) {
                            nielsenId3 = privFrame.owner.substring(0, METADATA_MAX_LENGTH);
                        }
                        Log.d(TAG, "Send Id3: " + nielsenId3);
                        appSdk.sendID3(nielsenId3);
                    }
                }
            }
        }
    };

    private final AdInterface.Listener adListener = new AdInterface.Listener() {

        @Override
        public void onAdStarted(@NonNull Ad ad) {
            // These two fields are recorded before the session check, so they are set even when
            // appSdk is null.
            isStreamWithAds = true;
            NielsenPlayerComponent.this.ad = ad;
            if (appSdk == null) {
                return;
            }
            //report content play before the first ad if it was not reported yet
            if (!contentPlayReported && !contentFinished) {
                Log.d(TAG, "Play");
                appSdk.play(getChannelInfo());
                Log.d(TAG, "Load metadata: content");
                appSdk.loadMetadata(getContentMetadata());
                contentNeedLoadMetadata = false;
                contentPlayReported = true;
            }

            //midroll: stop the content before loading the ad metadata
            if (ad.position == 1) {
                Log.d(TAG, "Stop");
                appSdk.stop();
            }
            Log.d(TAG, "Load metadata: ads");
            appSdk.loadMetadata(getAdMetadata(ad));
        }

        @Override
        public void onAdCompleted() {
            if (appSdk == null) {
                return;
            }
            Log.d(TAG, "Stop");
            appSdk.stop();
            ad = null;
            contentNeedLoadMetadata = true;
        }

        @Override
        public void onAdPlaybackPositionChanged(long position) {
            if (appSdk == null) {
                return;
            }
            // Ad positions arrive in milliseconds and are truncated to seconds, without the live
            // wall-clock substitution used for content.
            appSdk.setPlayheadPosition(position / 1000);
        }
    };

    private void addListeners(@NonNull IPlayerView playerView) {
        playerView.getPlayerController().addPlayerListener(contentPlayerListener);
        playerView.getPlayerController().addMetadataListener(metadataListener);
        // The ad listener is attached only when the controller has an ad controller.
        // removeListeners applies the same check, so attach and detach stay paired.
        AdController adController = playerView.getPlayerController().getAdController();
        if (adController != null) {
            adController.addListener(adListener);
        }
    }

    private void removeListeners(@NonNull IPlayerView playerView) {
        playerView.getPlayerController().removePlayerListener(contentPlayerListener);
        playerView.getPlayerController().removeMetadataListener(metadataListener);
        AdController adController = playerView.getPlayerController().getAdController();
        if (adController != null) {
            adController.removeListener(adListener);
        }
    }

    @NonNull
    private JSONObject getChannelInfo() {
        JSONObject json = new JSONObject();
        String assetId = "";
        String contentUrl = "";
        if (this.playerView != null) {
            if (this.playerView.getPlayerController().getAnalyticsMetaData() != null) {
                assetId = playerView.getPlayerController().getAnalyticsMetaData().assetId;
            }
            if (this.playerView.getPlayerController().getPlaybackState() != null) {
                contentUrl = playerView.getPlayerController().getPlaybackState().url;
            }
        }
        try {
            json.put("videoUrl", contentUrl).put("channelName", assetId);
        } catch (Exception e) {
            Log.e(TAG, "Error while creating channel info: " + e.getMessage(), e);
        }
        return json;
    }

    @NonNull
    private JSONObject getContentMetadata() {
        JSONObject json = new JSONObject();
        try {
            if (this.playerView != null && playerView.getPlayerController().getAnalyticsMetaData() != null) {
                // The extras form the base object, and assetid, length and type then overwrite any
                // keys of the same name. Without analytics data, only type "content" is sent.
                json = bundleToJson(playerView.getPlayerController().getAnalyticsMetaData().extra);
                json.put("assetid", playerView.getPlayerController().getAnalyticsMetaData().assetId);
                json.put("length", playerView.getPlayerController().getAnalyticsMetaData().durationSeconds);
            }
            json.put("type", "content");
        } catch (Exception e) {
            Log.e(TAG, "Error while creating content metadata: " + e.getMessage(), e);
        }
        Log.d(TAG, "Content metadata: " + json.toString());
        return json;
    }

    @NonNull
    private JSONObject getAdMetadata(@NonNull Ad ad) {
        JSONObject json = new JSONObject();
        try {
            if (this.playerView != null) {
                AdController adController = this.playerView.getPlayerController().getAdController();
                if (adController != null) {
                    AdClientInterface.Listener adClientListener = adController.getClientListener();
                    if (adClientListener != null) {
                        json = bundleToJson(adClientListener.onGetMetadata(ad));
                    }
                }
            }
            // Positions 0, 1 and 2 map to preroll, midroll and postroll. Any other position leaves
            // type unset, or as given by the client bundle.
            switch (ad.position) {
                case 0:
                    json.put("type", "preroll");
                    break;
                case 1:
                    json.put("type", "midroll");
                    break;
                case 2:
                    json.put("type", "postroll");
                    break;
            }
            json.put("length", ad.durationSeconds);
            json.put("assetid", ad.id);
            json.put("title", ad.title);
        } catch (Exception e) {
            Log.e(TAG, "Error while creating content metadata: " + e.getMessage(), e);
        }
        Log.d(TAG, "Ad metadata: " + json.toString());
        return json;
    }

    @NonNull
    private JSONObject bundleToJson(@Nullable Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                continue;
            }
            try {
                if (value instanceof Bundle) {
                    json.put(key, bundleToJson((Bundle) value));
                } else {
                    json.put(key, value);
                }
            } catch (Exception ignored) {

            }
        }
        return json;
    }

    @Override
    public void onAppSdkEvent(long timestamp, int code, String message) {
        Log.i(TAG, "Nielsen Application event at " + timestamp + ":  [" + code + "] " + message);
    }
}

package com.torvetia.app.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.torvetia.stub.MeasurementServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests need of the host: the stand-in servers, the network that Android would report,
 * and the events that an app's notifier receives.
 */
public class TestHost implements IAppNotifier {
    public static final String APP_ID = "P0000TEST-0000-0000-0000-000000000001";

    public final MeasurementServer server;
    /**
     * Written under the lock of onAppSdkEvent. Tests read it only after the events they wait for.
     */
    final List<String> events = new ArrayList<>();

    public TestHost() throws IOException {
        this("stubs/config");
    }

    TestHost(String configDir) throws IOException {
        server = new MeasurementServer(Paths.get(configDir)).start();
        // Every host overwrites this property, so the newest host's server serves the config to
        // every SDK built after it.
        System.setProperty(AppConfig.CONFIG_URL_PROPERTY, server.getConfigUrl());
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static JSONObject appInfo(String appId) throws Exception {
        return new JSONObject().put("appid", appId).put("appname", "Test app").put("sfcode", "cert");
    }

    /** Starts an instance and waits for its config. */
    AppSdk start(String appId) throws Exception {
        AppSdk sdk = new AppSdk(context(), appInfo(appId), this);
        // Called after construction so the callback the SDK registers is there to be told.
        connectNetwork();
        AppConfig config = sdk.getAppApi().getConfig();
        // Waits up to 200 × 25 ms = 5 s and returns even if the config is neither ready nor
        // failed. Callers check isValid.
        for (int i = 0; i < 200 && !config.isReady() && !config.isFailed(); i++) {
            Thread.sleep(25);
        }
        return sdk;
    }

    /** Waits until the instance's ping store is empty, then a second more for sends still under way. */
    static void awaitUploads(AppSdk sdk) throws InterruptedException {
        PingDatabase store = sdk.getAppApi().getPingDatabase();
        // Up to 400 × 25 ms = 10 s for the store to empty.
        for (int i = 0; i < 400 && store.getRecordCount() > 0; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(1000);
    }

    /** Reports a Wi-Fi network with internet to the callbacks the SDK registered, as Android does. */
    public static void connectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // Iterates over a copy, so a callback that registers or unregisters while being told
        // cannot disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
    }

    @Override
    public synchronized void onAppSdkEvent(long timestamp, int code, String description) {
        events.add(code + ":" + description);
    }

    public void close() {
        server.stop();
    }
}

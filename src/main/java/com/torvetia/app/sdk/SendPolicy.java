/*
 * Tracks whether the device has a usable internet connection and whether it is cellular or WiFi,
 * so that senders can check before sending. On API 21 and above, a registered network callback
 * keeps a set of live networks and the current type code, and isSendingAllowed only reads that
 * state. Below API 21, isSendingAllowed asks the ConnectivityManager for the active network each
 * time and updates the type itself. startMonitoring must run first to obtain the manager, and
 * stopMonitoring unregisters the callback and empties the set. A single shared instance holds all
 * this state.
 */
package com.torvetia.app.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type codes as the code uses them: 0 means no usable connection, 1 is stored for a cellular
 * transport, 2 for a WiFi transport. The labels from getNetworkTypeName follow this mapping.
 */
class SendPolicy {
    private static final int TYPE_NONE = 0;
    private static final int TYPE_CELLULAR = 1;
    private static final int TYPE_WIFI = 2;

    private static final String UNAVAILABLE_LABEL = "Unavailable";
    private static final String CELLULAR_LABEL = "Cellular";
    private static final String WIFI_LABEL = "WiFi";

    /**
     * Written by the callback thread and by isSendingAllowed, and read by
     * getCurrentNetworkTypeName from any thread.
     */
    private volatile int networkType = TYPE_NONE; // no connection known yet
    /**
     * Set after one type switch so that later onAvailable calls cannot flip the type again until
     * an onLost resets it.
     */
    private boolean typeChanged = false;

    /**
     * Networks reported by onAvailable and not yet lost. Connectivity on API 21+ depends on this
     * set being non-empty. The callbacks write it on the connectivity thread while senders read it.
     */
    private final Set<Network> availableNetworks = ConcurrentHashMap.newKeySet();

    private ConnectivityManager connectivityManager = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    static final SendPolicy instance = new SendPolicy();

    /**
     * Returns the singleton instance of this class.
     */
    public static SendPolicy getInstance() {
        return instance;
    }

    private SendPolicy() {}

    /**
     * Returns whether network connection is available.
     *
     * @return true if network is available, false otherwise.
     */
    boolean isSendingAllowed() {
        boolean isNetworkConnected = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both conditions are needed. A network with internet but neither transport is added
            // to the set while networkType stays 0, so for example an available network with only
            // another transport gives false here.
            if (availableNetworks.size() > 0 && (networkType == TYPE_CELLULAR || networkType == TYPE_WIFI)) {
                isNetworkConnected = true;
            }
        } else if (connectivityManager != null) {
            // Below API 21 no callback is registered, so this call is the only source of state. A
            // connected network that is neither mobile nor WiFi still returns true but leaves
            // networkType unchanged.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isNetworkConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isNetworkConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    networkType = TYPE_CELLULAR;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    networkType = TYPE_WIFI;
                }
            }
        }

        // Clearing the type here makes getCurrentNetworkTypeName report Unavailable after a failed
        // check, on every API level.
        if (!isNetworkConnected) {
            networkType = TYPE_NONE;
        }

        return isNetworkConnected;
    }

    /**
     * Start monitoring network connectivity.
     */
    @TargetApi(21)
    void startMonitoring(Context context) {
        // Must run before isSendingAllowed and stopMonitoring. Until then connectivityManager is
        // null and both take their no-manager paths.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The request filters on the INTERNET capability, so the callback only hears about
        // networks that claim internet access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
            networkRequest.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // This must come before registration because it assigns the networkCallback field that
            // the next line passes in.
            createNetworkCallback();
            connectivityManager.registerNetworkCallback(networkRequest.build(), networkCallback);
        }
    }

    /**
     * Stop monitoring network connectivity.
     */
    @TargetApi(21)
    void stopMonitoring() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ex) {
                Logger.log('W', "Exception occurred while unregistering the NetworkCallback. Exception - " + ex.getMessage());
            }
            // Losses are not reported while unregistered: the next startMonitoring hears the
            // networks that are there then.
            availableNetworks.clear();
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(21)
    private void createNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Logger.log('D', "AppNetworkStateMonitor: onAvailable()");
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        int transportType = TYPE_NONE;

                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            transportType = TYPE_CELLULAR;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            transportType = TYPE_WIFI;
                        }

                        // The first usable network sets the type directly and clears any earlier
                        // switch flag.
                        if (networkType <= TYPE_NONE) {
                            Logger.log('D', "AppNetworkStateMonitor: Network connection available. Network type - %s", getNetworkTypeName(transportType));
                            networkType = transportType;
                            typeChanged = false;
                        } else if (transportType > TYPE_NONE && networkType != transportType && !typeChanged) {
                            Logger.log('D', "AppNetworkStateMonitor: Network connection type changed from %s to %s",
                                    getNetworkTypeName(networkType), getNetworkTypeName(transportType));
                            networkType = transportType;
                            typeChanged = true;
                        }

                        // The network is added even when its transport is unknown, so the set can
                        // be non-empty while networkType is 0.
                        availableNetworks.add(network);
                    }
                }

                @Override
                public void onLost(Network network) {
                    Logger.log('D', "AppNetworkStateMonitor: onLost()");
                    // Resetting here lets the next onAvailable switch the type again.
                    typeChanged = false;
                    availableNetworks.remove(network);
                    // When the last network goes, the type falls back to none, and
                    // isSendingAllowed returns false until a new onAvailable.
                    if (availableNetworks.size() <= 0) {
                        Logger.log('D', "AppNetworkStateMonitor: Network connection lost! Last known network type - %s", getNetworkTypeName(networkType));
                        networkType = TYPE_NONE;
                        typeChanged = false;
                    } else {
                        // Picks an arbitrary remaining network, since the set's order is
                        // unspecified. If it has neither transport, networkType keeps its old
                        // value.
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(availableNetworks.iterator().next());
                        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {

                            int prevNetworkType = networkType;

                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                networkType = TYPE_CELLULAR;
                            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                networkType = TYPE_WIFI;
                            }
                            // This only logs and flags a real change between two known types. A
                            // first type coming from 0 is neither logged nor flagged.
                            if (networkType > TYPE_NONE && prevNetworkType > TYPE_NONE && prevNetworkType != networkType && !typeChanged) {
                                Logger.log('D', "AppNetworkStateMonitor: Network connection type changed from %s to %s",
                                        getNetworkTypeName(prevNetworkType), getNetworkTypeName(networkType));
                                typeChanged = true;
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Any value other than 1 or 2 is labelled Unavailable.
     */
    private String getNetworkTypeName(int n) {
        if (TYPE_CELLULAR == n) {
            return CELLULAR_LABEL;
        } else if (TYPE_WIFI == n) {
            return WIFI_LABEL;
        } else {
            return UNAVAILABLE_LABEL;
        }
    }

    /**
     * Returns the last stored type without checking it again. Below API 21 it only changes when
     * isSendingAllowed runs.
     */
    String getCurrentNetworkTypeName() {
        return getNetworkTypeName(networkType);
    }
}

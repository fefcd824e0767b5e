/*
 * Reports whether the device has a usable data network and classifies it as Wifi or WWAN, using
 * ConnectivityManager's active network in both cases.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    public static final String NETWORK_NO = "none";
    private static final String NETWORK_WIFI = "Wifi";
    private static final String NETWORK_WWAN = "WWAN";

    private NetworkUtils() {}

    public static boolean isActiveNetworkAvailable(Context context) {
        return isActiveNetworkAvailable(getActiveNetwork(context));
    }
    /**
     * False both when there is no active network and when ConnectivityManager was unavailable,
     * since each case yields null.
     */
    private static boolean isActiveNetworkAvailable(NetworkInfo network) {
        return network != null && network.isAvailable();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which is mapped to "no network" instead of throwing.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * @return NETWORK_NO if no data network can be used, NETWORK_WIFI if Wifi will be used and NETWORK_WWAN otherwise
     */
    public static String getNetworkType(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        if (!isActiveNetworkAvailable(network)) {
            return NETWORK_NO;
        } else {
            int type = network.getType();
            // Ethernet is reported as Wifi. Every other available type, such as mobile data, falls
            // through to WWAN.
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORK_WIFI;
            } else {
                return NETWORK_WWAN;

            }
        }
    }
}

/*
 * Registers itself at construction for a network with internet capability over Wi-Fi or cellular,
 * where either transport satisfies the request. It then answers connectivity checks through
 * isOnline, which ignores that request and asks for the system's currently active network on every
 * read.
 */
package de.selmerex.floatingstopwatch.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkMonitor(context: Context) : ConnectivityManager.NetworkCallback() {
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        connectivityManager.requestNetwork(
            NetworkRequest.Builder().addCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(
                NetworkCapabilities.TRANSPORT_CELLULAR
            ).build(),
            this
        )
    }

    val isOnline: Boolean
        get() {
            val networkInfo = connectivityManager.activeNetworkInfo
            // False both when no network is active and when one exists but is not connected yet.
            return networkInfo != null && networkInfo.isConnected
        }
}

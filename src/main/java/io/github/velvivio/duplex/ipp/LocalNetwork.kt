package io.github.velvivio.duplex.ipp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Finds a non-VPN Wi-Fi (or Ethernet) [Network].
 */
object LocalNetwork {

    /** @return the local Wi-Fi/Ethernet network, or null if none is currently up. */
    fun forLan(context: Context): Network? {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null

        val all = cm.allNetworks
        // Pass 1: first non-VPN Wi-Fi.
        all.firstOrNull { net ->
            val caps = caps(cm, net) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !isVpn(cm, net)
        }?.let { return it }
        // Pass 2: fall back to Ethernet.
        return all.firstOrNull { net ->
            val caps = caps(cm, net) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && !isVpn(cm, net)
        }
    }

    private fun caps(cm: ConnectivityManager, net: Network): NetworkCapabilities? =
        cm.getNetworkCapabilities(net)

    private fun isVpn(cm: ConnectivityManager, net: Network): Boolean =
        caps(cm, net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}

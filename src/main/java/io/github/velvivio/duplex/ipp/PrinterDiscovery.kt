/*
 * Browses DNS-SD for IPP services and publishes the resolved printers as a de-duplicated,
 * name-sorted list in a StateFlow. start registers a discovery listener and holds a multicast
 * lock. Each found service goes into a queue that pump drains one resolve at a time, with
 * onResolveDone restarting pump. A resolved service is added only if the listener current when its
 * resolve began is still current, so results from a stopped scan are dropped. stop cancels
 * discovery, empties the queue and releases the lock, and all shared state is guarded by the
 * instance monitor.
 */
package io.github.velvivio.duplex.ipp

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Discovers IPP printers on the LAN via mDNS / DNS-SD.
 */
class PrinterDiscovery(context: Context) {

    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    // A multicast lock is needed on some devices to actually receive mDNS packets.
    private val multicastLock = (appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        .createMulticastLock("duplex-mdns").apply {
            // With reference counting each acquire needs its own release; start acquires once per
            // scan and stop releases once while the lock is held.
            setReferenceCounted(true)
        }

    private val _printers = MutableStateFlow<List<IppPrinter>>(emptyList())
    val printers: StateFlow<List<IppPrinter>> = _printers.asStateFlow()

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolveService call is outstanding; pump does nothing until onResolveDone
     * clears it.
     */
    private var resolving = false

    /** Start scanning; results stream into [printers]. Safe to call multiple times. */
    @Synchronized
    fun start() {
        // A non-null listener means a scan is running, so a repeated start returns here without
        // clearing the list or acquiring the lock again.
        if (discoveryListener != null) return
        _printers.value = emptyList()
        runCatching { multicastLock.acquire() }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) = enqueue(info)
            override fun onServiceLost(info: NsdServiceInfo) {
                // Entries are kept; duplicates are filtered by key when added.
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Stops only if this listener is still the current one, so a failure from an
                // earlier scan does not end a later one.
                synchronized(this@PrinterDiscovery) { if (discoveryListener === this) stop() }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discoveryListener = listener
        // The listener is stored before discoverServices so stop can find it; if the call throws,
        // stop clears it and releases the lock.
        runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }.onFailure { stop() }
    }

    /** Stop scanning and release the multicast lock. */
    @Synchronized
    fun stop() {
        discoveryListener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discoveryListener = null
        // Only services not yet resolving are dropped; a resolve already in flight still ends in
        // onResolveDone, which resets resolving.
        resolveQueue.clear()
        if (multicastLock.isHeld) runCatching { multicastLock.release() }
    }

    /** Resolve found services one at a time. */
    @Synchronized
    private fun enqueue(info: NsdServiceInfo) {
        resolveQueue.addLast(info)
        pump()
    }

    @Synchronized
    private fun pump() {
        if (resolving) return
        val next = resolveQueue.removeFirstOrNull() ?: return
        resolving = true
        // Captured so the callback can tell whether a stop or restart happened while it was
        // resolving.
        val owner = discoveryListener
        nsd.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = onResolveDone()
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // add is not synchronized itself, so it runs under the lock here.
                synchronized(this@PrinterDiscovery) { if (owner === discoveryListener) add(serviceInfo) }
                onResolveDone()
            }
        })
    }

    @Synchronized
    private fun onResolveDone() {
        resolving = false
        pump()
    }

    private fun add(info: NsdServiceInfo) {
        // Services with no resolved host address are skipped.
        val host = info.host?.hostAddress ?: return
        val resourcePath = info.attributes?.get("rp")?.toString(Charsets.UTF_8)
            ?: "ipp/print"
        val printer = IppPrinter(
            name = info.serviceName ?: host,
            host = host,
            port = if (info.port > 0) info.port else 631,
            resourcePath = resourcePath.ifBlank { "ipp/print" },
        )
        // Replaces any entry with the same host:port/path key and re-sorts by lowercased name, so
        // "beta" lands after "Alpha".
        _printers.value = (_printers.value.filterNot { it.key == printer.key } + printer)
            .sortedBy { it.name.lowercase() }
    }

    private companion object {
        // DNS-SD service type of IPP printers; the TXT key "rp" holds their resource path.
        const val SERVICE_TYPE = "_ipp._tcp."
    }
}

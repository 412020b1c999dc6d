package com.fendeno.jukebox.share

import android.content.Context
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * Advertises the shared library on `jukebox.local` over multicast DNS, using jmDNS so that the
 * host name, not just the service name, is set.
 *
 * mDNS rides multicast, which Android's Wi-Fi stack filters unless an app holds a MulticastLock, so
 * this takes one for the life of the share.
 */
class Discovery(private val context: Context) {

    private var jmdns: JmDNS? = null
    private var lock: WifiManager.MulticastLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /** The host name jmDNS ended up with, without the trailing dot, or null if advertising failed. */
    fun start(address: InetAddress, port: Int): String? {
        // Stopping first means calling start twice never leaks locks or leaves an old registration
        // live.
        stop()
        // Taken from the application context so the WifiManager cannot hold an Activity.
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Acquired together and released together in stop(), only while a share is live.
        val ml = wifi.createMulticastLock("fendeno-jukebox")
        // Not reference-counted, so the single release in stop() undoes any number of acquires.
        ml.setReferenceCounted(false)
        ml.acquire()
        lock = ml
        // Keep the radio in low-latency mode so it stays reachable to answer mDNS queries.
        val wl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "fendeno-jukebox")
        wl.setReferenceCounted(false)
        wl.acquire()
        wifiLock = wl

        // Any jmDNS failure returns null. Both locks stay held until stop() runs.
        return runCatching {
            val mdns = JmDNS.create(address, HOST)
            // Kept before registering, so stop() closes it even when registering fails.
            jmdns = mdns
            val info = ServiceInfo.create(
                "_http._tcp.local.",
                SERVICE,
                port,
                "path=/",
            )
            mdns.registerService(info)

            // jmDNS may pick a different name when the requested one collides, so report the one
            // it actually uses.
            mdns.hostName.trimEnd('.')
        }.getOrNull() // trimEnd: jmDNS returns the host name with a trailing dot
    }

    fun stop() {
        // Failures while unregistering or closing are swallowed, so the locks below are still
        // released.
        jmdns?.let { runCatching { it.unregisterAllServices(); it.close() } }
        jmdns = null
        // release() is only called on a lock that is still held.
        lock?.takeIf { it.isHeld }?.release()
        lock = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
    }

    companion object {
        const val HOST = "jukebox"     // -> jukebox.local
        const val SERVICE = "Fendeno Jukebox"

        /** A site-local IPv4 address of this device on an up, non-loopback interface, or null. */
        fun localAddress(): Inet4Address? {
            // A null interface list or a SocketException both make this return null.
            val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }
                .getOrNull() ?: return null
            // Prefer a wlan interface, then the first non-loopback site-local address.
            return interfaces
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { ni ->
                    ni.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .filter { it.isSiteLocalAddress }
                        .map { ni.name to it }
                }
                .let { it.firstOrNull { (name) -> name.startsWith("wlan") } ?: it.firstOrNull() }
                ?.second
        }
    }
}

package com.fendeno.jukebox.share

/**
 * The share as the settings row shows it: [securePort] 0 means no secure server, [service] is the
 * mDNS host name. The URLs are null where there is nothing to show.
 */
data class ShareState(
    val running: Boolean = false,
    val starting: Boolean = false,
    val port: Int = 0,
    val securePort: Int = 0,
    val address: String? = null,
    val service: String? = null,
    val error: String? = null,
) {
    val addressUrl: String? get() = address?.takeIf { running }?.let { "http://$it:$port/" }
    val hostUrl: String? get() = service?.takeIf { running }?.let { "http://$it:$port/" }
    val secureUrl: String? get() = address?.takeIf { running && securePort != 0 }?.let { "https://$it:$securePort/" }
}

package io.github.velvivio.duplex.ipp

/** An IPP printer reachable on the LAN. */
data class IppPrinter(
    val name: String,
    val host: String,
    val port: Int = 631,
    val resourcePath: String = "ipp/print",
) {
    /** `ipp://host:port/path`, the printer-uri that IPP requests name. */
    val ippUri: String get() = "ipp://$host:$port/$resourcePath"

    /** `http://host:port/path` */
    val httpUrl: String get() = "http://$host:$port/$resourcePath"

    /** Identity used to de-duplicate discovered printers. */
    val key: String get() = "$host:$port/$resourcePath"
}

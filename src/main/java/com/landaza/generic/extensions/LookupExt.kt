package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * On Android 8 and later dnsjava can't read the device's DNS servers and asks localhost:
 * points the lookup at the first DNS server of the active network, over TCP.
 * Without an active network, or one that names no DNS server, the lookup keeps its resolver.
 */
fun Lookup.prepare(context: Context) {
    // getSystemService here is Context's untyped one, so the cast is needed.
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return
    val dnsServer = connectivityManager.getLinkProperties(network)?.dnsServers?.firstOrNull() ?: return
    // hostAddress is the literal IP, so building the resolver needs no name lookup of its own.
    val resolver = SimpleResolver(dnsServer.hostAddress)
    resolver.setTCP(true)
    setResolver(resolver)
}

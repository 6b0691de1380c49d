/*
 * Extends dnsjava's Lookup so that callers can prepare a query before running it.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, asked over TCP.
 * Where Android reports none, the lookup keeps the resolver it was given.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network or missing link properties both give an empty list, so the guard below
    // leaves the resolver unchanged.
    val dnsServers = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.dnsServers.orEmpty()
    if (dnsServers.isNotEmpty()) {
        // ExtendedResolver spreads queries over one SimpleResolver per reported server, and TCP is
        // switched on in each of them.
        setResolver(ExtendedResolver(dnsServers.map { SimpleResolver(it).apply { setTCP(true) } }))
    }
}

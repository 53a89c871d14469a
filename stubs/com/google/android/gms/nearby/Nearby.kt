// Stand-in for the Nearby Connections radio (Bluetooth / Wi-Fi between phones, a device; the
// library isn't served): every client is one phone on a single in-process "air".
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    /** A new phone on the air; a stand-in peer phone is simply another client. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}

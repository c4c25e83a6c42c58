package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

/** Stand-in entry point: every call hands out a new device on the in-process radio. */
object Nearby {
    /**
     * The context is ignored here, while Play services builds the client on it.
     */
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}

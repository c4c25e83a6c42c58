// Stand-in for Google Nearby Connections: an in-process radio. Every
// Nearby.getConnectionsClient call is one device; devices in this JVM that
// advertise and discover the same service id find each other, connect and
// exchange BYTES payloads. Callbacks run on the main thread, as on a phone.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ConnectionsClient internal constructor() {

    // All fields below are guarded by the Radio lock.
    private val id: String = synchronized(Radio) { Radio.add(this) }
    private var advert: Advert? = null
    private var scan: Scan? = null
    // endpointId -> our side of a pending or established connection.
    private val links = HashMap<String, Link>()

    /**
     * The options, and with them the strategy, are ignored here, while Play services applies them
     * to how devices connect.
     */
    fun startAdvertising(
        name: String,
        serviceId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> = synchronized(Radio) {
        if (advert != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        advert = Advert(name, serviceId, connectionLifecycleCallback)
        for (other in Radio.devices.values) {
            val scan = other.scan
            if (other !== this && scan?.serviceId == serviceId) {
                post { scan.callback.onEndpointFound(id, DiscoveredEndpointInfo(serviceId, name)) }
            }
        }
        done()
    }

    fun startDiscovery(
        serviceId: String,
        endpointDiscoveryCallback: EndpointDiscoveryCallback,
        options: DiscoveryOptions,
    ): Task<Void> = synchronized(Radio) {
        if (scan != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        scan = Scan(serviceId, endpointDiscoveryCallback)
        for ((endpointId, other) in Radio.devices) {
            val advert = other.advert
            if (other !== this && advert?.serviceId == serviceId) {
                post { endpointDiscoveryCallback.onEndpointFound(endpointId, DiscoveredEndpointInfo(serviceId, advert.name)) }
            }
        }
        done()
    }

    fun requestConnection(
        name: String,
        endpointId: String,
        connectionLifecycleCallback: ConnectionLifecycleCallback,
    ): Task<Void> = synchronized(Radio) {
        val other = Radio.devices[endpointId]
        val advert = other?.advert
        if (other === this || advert == null) return failed(CommonStatusCodes.ERROR)
        links[endpointId]?.let {
            return failed(if (it.connected) ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT else CommonStatusCodes.ERROR)
        }
        links[endpointId] = Link(connectionLifecycleCallback)
        other.links[id] = Link(advert.callback)
        post { connectionLifecycleCallback.onConnectionInitiated(endpointId, ConnectionInfo(advert.name)) }
        post { advert.callback.onConnectionInitiated(id, ConnectionInfo(name)) }
        done()
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> = synchronized(Radio) {
        val link = links[endpointId]
        if (link == null || link.payloadCallback != null) return failed(CommonStatusCodes.ERROR)
        link.payloadCallback = payloadCallback
        val peer = Radio.devices.getValue(endpointId).links.getValue(id)
        if (peer.payloadCallback != null) {
            link.connected = true
            peer.connected = true
            val ok = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
            post { link.callback.onConnectionResult(endpointId, ok) }
            post { peer.callback.onConnectionResult(id, ok) }
        }
        done()
    }

    fun sendPayload(endpointIds: List<String>, payload: Payload): Task<Void> = synchronized(Radio) {
        val receivers = endpointIds.map { endpointId ->
            if (links[endpointId]?.connected != true) return failed(CommonStatusCodes.ERROR)
            Radio.devices.getValue(endpointId).links.getValue(id).payloadCallback!!
        }
        // Only onPayloadReceived is called here, while Play services also reports each payload's
        // progress to onPayloadTransferUpdate on both sides.
        for (receiver in receivers) post { receiver.onPayloadReceived(id, payload) }
        done()
    }

    fun stopAdvertising() {
        synchronized(Radio) {
            val serviceId = advert?.serviceId ?: return
            advert = null
            for (other in Radio.devices.values) {
                val scan = other.scan
                if (other !== this && scan?.serviceId == serviceId) post { scan.callback.onEndpointLost(id) }
            }
        }
    }

    fun stopDiscovery() {
        synchronized(Radio) { scan = null }
    }

    /**
     * Play services also stops advertising and discovery on this call, but this stub leaves advert
     * and scan in place, so the device stays visible and keeps finding others.
     */
    fun stopAllEndpoints() {
        synchronized(Radio) {
            for ((endpointId, link) in links) {
                val peer = Radio.devices.getValue(endpointId).links.remove(id)!!
                if (link.connected) {
                    post { peer.callback.onDisconnected(id) }
                } else {
                    post { peer.callback.onConnectionResult(id, ConnectionResolution(Status(CommonStatusCodes.ERROR))) }
                }
            }
            links.clear()
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun done(): Task<Void> = Tasks.forResult(null)

    private fun failed(statusCode: Int): Task<Void> = Tasks.forException(ApiException(Status(statusCode)))

    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    private class Scan(val serviceId: String, val callback: EndpointDiscoveryCallback)

    private class Link(val callback: ConnectionLifecycleCallback) {
        var payloadCallback: PayloadCallback? = null
        var connected = false
    }

    /** The shared air: every device ever handed out, by endpoint id; also the lock. */
    private object Radio {
        val devices = HashMap<String, ConnectionsClient>()

        /**
         * Ids are handed out in order, while Play services picks them at random: the first device
         * gets 0001, and the tenth gets 000A, since 10 in base 36 is "a", uppercased and padded.
         */
        fun add(device: ConnectionsClient): String =
            (devices.size + 1).toString(36).uppercase().padStart(4, '0').also { devices[it] = device }
    }
}

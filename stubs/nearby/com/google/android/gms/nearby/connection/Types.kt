package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
        val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions private constructor() {
    class Builder {
        /**
         * The strategy is dropped, so built options carry nothing, while Play services uses it to
         * pick the connection topology.
         */
        fun setStrategy(strategy: Strategy) = this
        fun setConnectionType(connectionType: Int) = this
        fun build() = AdvertisingOptions()
    }
}

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy) = this
        fun build() = DiscoveryOptions()
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
}

/**
 * Unlike Play services, carries no authentication token and no incoming-connection flag.
 */
class ConnectionInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

/** Only BYTES payloads travel on the stand-in radio. */
class Payload private constructor(private val bytes: ByteArray) {
    val type: Int = Type.BYTES

    fun asBytes(): ByteArray? = bytes

    object Type {
        const val BYTES = 1
    }

    companion object {
        fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

class PayloadTransferUpdate

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

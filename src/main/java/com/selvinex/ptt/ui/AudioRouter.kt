package com.selvinex.ptt.ui

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Enumerates and switches the phone's in-call audio output and mic input.
 * On Android 12+ it uses `availableCommunicationDevices`. Labels are
 * user-facing; TYPE_* codes are what gets persisted and re-selected.
 */
object AudioRouter {

    /**
     * deviceId identifies a device only while it stays connected; type is what gets saved and
     * matched later. The fixed pre-31 routes, and the "Auto" input that uses deviceId 0, have ids
     * that match no real device.
     */
    data class Route(val deviceId: Int, val type: Int, val label: String)

    private const val PREFS = "cohort_prefs"
    const val KEY_ROUTE_TYPE = "audio_route_type"
    const val KEY_INPUT_TYPE = "audio_input_type"
    /** Sentinel: follow the OS default input device (no explicit preferred device). */
    const val INPUT_AUTO = -1

    /**
     * A null label drops the device from the offered list. The three wired types share one label,
     * so later de-duplication keeps only one of them.
     */
    private fun label(d: AudioDeviceInfo): String? = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "Wired headset"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth · ${d.productName}"
        else -> null
    }

    /** Routes offered to the user (only types we have a real label for). */
    fun available(context: Context): List<Route> {
        // The negative ids here never reach the OS; apply() on these versions uses only the type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Pre-31 only speakerphone toggling is supported.
            return listOf(
                Route(-1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker"),
                Route(-2, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Earpiece"),
            )
        }
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // distinctBy keeps the first device for each label, so two Bluetooth devices with the same
        // productName appear as one entry.
        return am.availableCommunicationDevices
            .mapNotNull { d -> label(d)?.let { Route(d.id, d.type, it) } }
            .distinctBy { it.label }
    }

    /** Label of the current communication device, or "Speaker". */
    fun currentLabel(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // An unlabelled current device falls through to "Speaker", just as a null one does.
            am.communicationDevice?.let { d -> label(d)?.let { return it } }
        } else if (selectedRouteType(context) == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            // Before 12 the saved route is the applied one: apply() turns speakerphone off for it.
            return "Earpiece"
        }
        return "Speaker"
    }

    /** The saved output type; speaker when nothing is saved. */
    private fun selectedRouteType(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_ROUTE_TYPE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    /** Persist the user's choice and apply it. */
    fun select(context: Context, route: Route) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_ROUTE_TYPE, route.type).apply()
        // The type is passed in directly so the route is applied without reading back the
        // preference write queued above.
        apply(context, route.type, route.deviceId)
    }

    // --- Microphone input -------------------------------------------------

    private fun inputLabel(d: AudioDeviceInfo): String? = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Phone mic"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired headset mic"
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB mic"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth mic · ${d.productName}"
        else -> null
    }

    /** Mic inputs to offer: "Auto" plus the real capture devices found. */
    fun availableInputs(context: Context): List<Route> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .mapNotNull { d -> inputLabel(d)?.let { Route(d.id, d.type, it) } }
            .distinctBy { it.label }
        return listOf(Route(0, INPUT_AUTO, "Auto (follows output)")) + devices
    }

    fun selectedInputType(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_INPUT_TYPE, INPUT_AUTO)

    fun currentInputLabel(context: Context): String {
        val type = selectedInputType(context)
        // Any non-positive saved type counts as Auto. A saved mic that is not connected right now
        // also shows as "Auto".
        if (type <= 0) return "Auto"
        return availableInputs(context).firstOrNull { it.type == type }?.label ?: "Auto"
    }

    /** Persist the mic choice. */
    fun selectInput(context: Context, route: Route) {
        // This only stores the type; nothing in this method changes the capture device.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_INPUT_TYPE, route.type).apply()
    }

    /** Apply the saved (or given) route to the live audio session. */
    fun apply(context: Context, preferredType: Int? = null, deviceId: Int? = null) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // An explicit preferredType wins over the saved one; speaker is the default when nothing
        // is saved.
        val wanted = preferredType ?: selectedRouteType(context)
        try {
            // The saved route is matched on type, not id, so a device that reconnects under a new
            // id is still found. If neither the wanted device nor the speaker is listed, the route
            // is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The picked device, else the current one of the saved type (a second headset of
                // that type stays), else the first of that type. Fall back to speakerphone if the
                // saved device is gone.
                val target = am.availableCommunicationDevices
                    .firstOrNull { it.id == deviceId && it.type == wanted }
                    ?: am.communicationDevice?.takeIf { it.type == wanted }
                    ?: am.availableCommunicationDevices.firstOrNull { it.type == wanted }
                    ?: am.availableCommunicationDevices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    }
                target?.let { am.setCommunicationDevice(it) }
            } else {
                // Any saved type other than speaker just turns speakerphone off.
                am.isSpeakerphoneOn = (wanted == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            }
        } catch (_: Exception) {
            // Routing failures are ignored; the route stays unchanged.
        }
    }
}

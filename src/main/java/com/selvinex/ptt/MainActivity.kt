package com.selvinex.ptt

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.selvinex.ptt.core.service.PttService
import com.selvinex.ptt.ui.ChannelQr
import com.selvinex.ptt.ui.ChatScreen
import com.selvinex.ptt.ui.CohortPrefs
import com.selvinex.ptt.ui.CohortTheme
import com.selvinex.ptt.ui.HistoryScreen
import com.selvinex.ptt.ui.ProvisioningScreen
import com.selvinex.ptt.ui.PttScreen
import com.selvinex.ptt.ui.PttViewModel
import com.selvinex.ptt.update.UpdateCheck
import com.selvinex.ptt.update.UpdateInfo
import com.selvinex.ptt.update.UpdateManager
import com.selvinex.ptt.update.UpdateScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

private const val PERMISSION_EXPLANATION =
    "Cohort needs the microphone and nearby-device permissions to work as a walkie-talkie"

/**
 * Private at top level, so only code in this file can use it.
 */
private enum class Screen { PROVISIONING, PTT, CHAT, HISTORY }

/** Hosts [App]; a join link it is opened with (or handed while open) becomes a channel switch. */
class MainActivity : ComponentActivity() {
    private val joinRequests = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) joinRequests.value = ChannelQr.parse(intent?.dataString)
        setContent { CohortTheme { App(joinRequests) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ChannelQr.parse(intent.dataString)?.let { joinRequests.value = it }
    }
}

/** Root composable: routes between provisioning, PTT, chat and history.
 *
 * [joinRequests] carries a channel name to switch to. A non-null value is
 * consumed (reset to null) and switches the walkie to that channel. */
@Composable
fun App(
    joinRequests: MutableStateFlow<String?> = MutableStateFlow(null),
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Built from the application context and remembered for the composition, so it does not hold
    // the activity.
    val viewModel = remember { PttViewModel(context.applicationContext) }

    // Start on PTT only when provisioned and the core permissions are granted. Routing to the screen
    // already shown composes it again, so provisioning reads the saved channel anew.
    var screen by remember {
        mutableStateOf(
            if (CohortPrefs.isProvisioned(context) && hasCorePermissions(context)) Screen.PTT
            else Screen.PROVISIONING,
            neverEqualPolicy(),
        )
    }
    var permissionError by remember { mutableStateOf<String?>(null) }

    // Once-per-session update check; a required update replaces the whole UI.
    var mandatoryUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
    var updateStatus by remember { mutableStateOf<String?>(null) }
    val updateScope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        when (val verdict = UpdateManager.check()) {
            is UpdateCheck.UpdateRequired -> mandatoryUpdate = verdict.info
            is UpdateCheck.UpToDate -> Unit
            is UpdateCheck.Unreachable -> Unit  // stays silent at launch
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The result map is ignored and the grants are re-read, so the outcome depends only on the
        // core permissions.
        if (hasCorePermissions(context)) {
            permissionError = null
            screen = Screen.PTT
        } else {
            permissionError = PERMISSION_EXPLANATION
        }
    }

    // Channel switches requested from outside the UI: consume each request and switch.
    LaunchedEffect(Unit) {
        joinRequests.collect { requested ->
            if (requested != null) {
                // Reset before switching so each request is handled once. A StateFlow ignores a
                // value equal to its current one, so returning to null also lets the same channel
                // name be requested again later.
                joinRequests.value = null
                switchChannel(context, viewModel, updateScope, screen = { screen = it }, newChannel = requested)
            }
        }
    }

    // On entering PTT, start the service with the stored identity and bind the view model.
    LaunchedEffect(screen) {
        // The effect is keyed on the screen, so coming back to PTT from chat or history runs start
        // and bind again.
        if (screen == Screen.PTT) {
            val identity = CohortPrefs.identity(context)
            if (identity == null) {                 // enforce the gate if it ever breaks
                screen = Screen.PROVISIONING
            } else {
                PttService.start(context, identity)
                viewModel.bind()
            }
        }
    }

    // Keep the screen on outside provisioning; cleared when the effect is disposed.
    DisposableEffect(screen, activity) {
        if (screen != Screen.PROVISIONING) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Disposal runs on every screen change, so the flag is cleared and re-added only when the
        // new screen is not provisioning.
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // This only unbinds the view model when App leaves composition; the service is not stopped
    // here.
    DisposableEffect(Unit) { onDispose { viewModel.unbind() } }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart,
        ) {
            // A required update supersedes everything, including re-provisioning.
            val update = mandatoryUpdate
            if (update != null) {
                UpdateScreen(update)
            } else {
        when (screen) {
            Screen.PROVISIONING -> {
                // Prefill the saved name and channel.
                ProvisioningScreen(
                    initialName = CohortPrefs.name(context),
                    initialChannel = CohortPrefs.channel(context),
                    permissionError = permissionError,
                    onComplete = { name, channel ->
                        CohortPrefs.save(context, name, channel)
                        // Ask for every needed permission up-front.
                        permissionLauncher.launch(requiredPermissions())
                    },
                    onCheckUpdates = { manualUpdateCheck(updateScope, { updateStatus = it }) { mandatoryUpdate = it } },
                    updateMessage = updateStatus,
                )
            }
            Screen.PTT -> PttScreen(
                viewModel,
                { permissionError = null; screen = Screen.PROVISIONING },
                onSwitchChannel = { switchChannel(context, viewModel, updateScope, screen = { screen = it }, newChannel = it) },
                onExit = { viewModel.offDuty(); activity?.finishAndRemoveTask() },
                onSwUpdate = { manualUpdateCheck(updateScope, { updateStatus = it }) { mandatoryUpdate = it } },
                updateStatus = updateStatus,
                onOpenChat = { screen = Screen.CHAT },
                onOpenHistory = { screen = Screen.HISTORY },
            )
            Screen.CHAT -> {
                ChatScreen(
                    viewModel = viewModel,
                    onBack = { screen = Screen.PTT },
                )
            }
            Screen.HISTORY ->
                HistoryScreen(viewModel = viewModel, onBack = { screen = Screen.PTT })
        }
            }
        }
    }
}

/** Manual update check: reports progress and the result through [setStatus];
 * a required update is handed to [setRequired]. */
private fun manualUpdateCheck(
    scope: CoroutineScope,
    setStatus: (String?) -> Unit,
    setRequired: (UpdateInfo) -> Unit,
) {
    // Set before launching so the message shows while the check is in flight.
    setStatus("Checking for updates…")
    scope.launch {
        when (val verdict = UpdateManager.check()) {
            is UpdateCheck.UpToDate -> setStatus("Up to date (v${verdict.currentVersion})")
            is UpdateCheck.UpdateRequired -> { setStatus(null); setRequired(verdict.info) }
            is UpdateCheck.Unreachable -> setStatus("Update server unreachable — ${verdict.reason}")
        }
    }
}

/** Switch the walkie to another channel: persist it, restart the service under the
 * new channel and return to PTT. A no-op on a blank name; without provisioning or
 * core permissions it routes to provisioning. */
private fun switchChannel(
    context: Context,
    viewModel: PttViewModel,
    scope: CoroutineScope,
    screen: (Screen) -> Unit,
    newChannel: String,
) {
    val channel = newChannel.trim()
    if (channel.isEmpty()) return
    // The channel is saved before the gate check, so a switch that routes to provisioning still
    // prefills the new channel.
    CohortPrefs.save(context, CohortPrefs.name(context), channel)
    if (!CohortPrefs.isProvisioned(context) || !hasCorePermissions(context)) {
        screen(Screen.PROVISIONING)
        return
    }
    // This undoes the bind and start done on entering PTT, before restarting under the new
    // channel.
    viewModel.unbind()
    PttService.stop(context)
    scope.launch {
        // A beat so the stop lands before the service starts again under the new channel.
        delay(400)
        CohortPrefs.identity(context)?.let { PttService.start(context, it) }
        viewModel.bind()
        screen(Screen.PTT)
    }
}


/** Permissions requested at provisioning, by API level. */
private fun requiredPermissions(): Array<String> {
    val list = mutableListOf(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= 33) {
        list += Manifest.permission.POST_NOTIFICATIONS
        list += Manifest.permission.NEARBY_WIFI_DEVICES
    }
    if (Build.VERSION.SDK_INT >= 31) {
        list += Manifest.permission.BLUETOOTH_ADVERTISE
        list += Manifest.permission.BLUETOOTH_CONNECT
        list += Manifest.permission.BLUETOOTH_SCAN
    }
    // Fine location is requested only through API 32. API 30 gives RECORD_AUDIO and
    // ACCESS_FINE_LOCATION. API 32 adds the three Bluetooth permissions to those. API 34 gives the
    // microphone, notifications, nearby Wi-Fi and the three Bluetooth permissions, with no
    // location.
    if (Build.VERSION.SDK_INT <= 32) list += Manifest.permission.ACCESS_FINE_LOCATION
    return list.toTypedArray()
}

/** Microphone, plus the Bluetooth advertise/connect/scan permissions on API 31+. */
private fun hasCorePermissions(context: Context): Boolean {
    fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    if (!granted(Manifest.permission.RECORD_AUDIO)) return false
    // Notifications, nearby Wi-Fi and location are requested but not required here, so denying
    // them still lets the app reach PTT.
    return Build.VERSION.SDK_INT < 31 ||
        (granted(Manifest.permission.BLUETOOTH_ADVERTISE) &&
            granted(Manifest.permission.BLUETOOTH_CONNECT) &&
            granted(Manifest.permission.BLUETOOTH_SCAN))
}

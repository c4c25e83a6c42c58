package com.selvinex.ptt.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.selvinex.ptt.core.api.AttachmentTransfer
import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.EngineState
import com.selvinex.ptt.core.api.MessageHistory
import com.selvinex.ptt.core.service.PttService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * UI-facing state holder. A plain, framework-free class that binds to the
 * [PttService] and mirrors the engine's state:
 *
 *  - [bind] / [unbind] attach to and detach from the service.
 *  - the UI observes engine state through plain `StateFlow`s.
 */
class PttViewModel(private val appContext: Context) {

    /**
     * Main.immediate keeps all _state writes on the main thread. SupervisorJob means one failed
     * collector does not cancel the scope for later binds.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(EngineState())
    val state: StateFlow<EngineState> = _state

    private var service: PttService? = null
    private var stateJob: Job? = null
    private var bound = false

    // Message history of the bound service, or null while unbound.
    val historyOrNull: MessageHistory? get() = service?.historyOrNull

    // Attachment store of the bound service, or null while unbound.
    val filesOrNull: AttachmentTransfer? get() = service?.filesOrNull

    /** The live chat-message feed for the currently bound engine, or null while
     * unbound. */
    val chatFlow: SharedFlow<ChatMessage>? get() = service?.engineOrNull?.chatMessages

    /** Current input level of the currently bound engine, or null while
     * unbound. */
    val audioLevel: StateFlow<Float>? get() = service?.engineOrNull?.audioLevel

    fun setVoxEnabled(enabled: Boolean) {
        service?.engineOrNull?.voxEnabled = enabled
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Any other binder type is ignored and service stays null.
            val svc = (binder as? PttService.LocalBinder)?.service ?: return
            service = svc
            collectFrom(svc)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // bound stays true here because the binding is still registered, so a later
            // onServiceConnected resumes collection.
            service = null
            stateJob?.cancel()
            // Reset displayed state on disconnect.
            _state.value = EngineState()
        }

        // The binding is dead — rebind to get a fresh connection.
        override fun onBindingDied(name: ComponentName?) {
            // unbind() clears bound first; otherwise bind() would return early and never rebind.
            unbind()
            bind()
        }
    }

    /** Bind to the service. Idempotent — a second call while already bound is
     * a no-op. */
    fun bind() {
        if (bound) return
        val intent = Intent(appContext, PttService::class.java)
        // No BIND_AUTO_CREATE: binding only attaches to an already-running
        // service; a failed attach is reported through the return value.
        bound = appContext.bindService(intent, connection, 0)
    }

    /** Detach the binding. This only detaches; the service itself is not
     * stopped. */
    fun unbind() {
        // The collector is cancelled first so it cannot write over the reset below.
        stateJob?.cancel()
        service = null
        if (bound) {
            bound = false
            // unbindService throws if the connection is no longer registered; that is ignored so
            // the state reset below still runs.
            runCatching { appContext.unbindService(connection) }
        }
        // Reset displayed state immediately on unbind.
        _state.value = EngineState()
    }

    // Actions — no-ops while no engine is available.
    fun pttDown() { service?.engineOrNull?.pttDown() }
    fun pttUp() { service?.engineOrNull?.pttUp() }
    fun sendChat(text: String, targetId: Int) { service?.engineOrNull?.sendChat(text, targetId) }

    /** Sends the attachment of outgoing history row [id] again (found among the channel's latest rows). */
    fun retryMessage(id: Long) {
        val history = historyOrNull ?: return
        val files = filesOrNull ?: return
        val channelId = _state.value.identity?.channelId ?: return
        scope.launch {
            val entry = history.observeTimeline(channelId).first().firstOrNull { it.id == id } ?: return@launch
            val meta = entry.attachment ?: return@launch
            files.sendAttachment(entry.targetId, meta, entry.text, entry.attachmentPath)
        }
    }

    /** Explicit OFF-DUTY: disconnect and stop the service. */
    fun offDuty() {
        // pttUp() must run before unbind(), because it goes through service, which unbind() sets
        // to null.
        pttUp() // release anything held
        unbind()
        PttService.stop(appContext)
    }

    private fun collectFrom(svc: PttService) {
        // Cancelling the previous collector means only one job ever writes _state.
        stateJob?.cancel()
        stateJob = scope.launch {
            // Wait until the engine's state flow exists, then mirror it.
            while (isActive) {
                // engineState is read again every 50 ms until it is non-null.
                val flow = svc.engineState
                if (flow != null) {
                    flow.collect { _state.value = it }
                    break
                }
                delay(50)
            }
        }
    }
}

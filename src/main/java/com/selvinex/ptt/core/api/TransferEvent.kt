/*
 * Reports one file transfer's state; progress defaults to 0, and localPath and error to null.
 */
package com.selvinex.ptt.core.api

/** Progress for a file transfer. */
data class TransferEvent(
    val fileId: String,
    val state: State,
    val progress: Int = 0,
    val localPath: String? = null,
    val error: String? = null,
) {
    enum class State { UPLOADING, DOWNLOADING, DONE, FAILED }
}

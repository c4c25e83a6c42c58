/*
 * Keeps chat messages and voice bursts in one SQLite table and publishes them as flows. Each
 * writer inserts or updates rows while holding the helper's monitor, then increments the shared
 * version counter. The observe methods wrap that counter in ObserveTimelineFlow or ObserveDmFlow,
 * whose collectors call query for each version they receive and emit the resulting list. Failures
 * in writes, queries and close are caught and logged, then turned into -1, an empty list or a
 * no-op rather than thrown.
 */
package com.selvinex.ptt.core.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.selvinex.ptt.core.api.ChatMessage
import com.selvinex.ptt.core.api.HistoryEntry
import com.selvinex.ptt.core.api.MessageHistory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update

/**
 * SQLite-backed history store.
 *
 * Storage rules:
 *  - voice bursts are stored with an empty text; [setTranscript] later updates that *same*
 *    row, matched by `burst_key`. A second [appendVoice] with an existing `burst_key` is
 *    ignored thanks to the `burst_key` UNIQUE index.
 *  - DM filtering: a DM view shows chat messages between self and the peer in either
 *    direction, enforced at query time by the SQL `WHERE` filter in [observeDm].
 *
 * Reactivity: every successful write bumps [version]. The `observe*` flows map each
 * `version` value to a fresh `query` under `flowOn(IO)`, so a new row re-emits automatically.
 */
class MessageStore(context: Context) : MessageHistory {

    /**
     * Holds the single database connection; its monitor serializes every write, query and close in
     * this class.
     */
    private val helper = Helper(context.applicationContext)

    /**
     * Change counter shared by all observers. A StateFlow hands its current value to each new
     * collector, so an observe flow queries once as soon as it is collected. It also conflates, so
     * a slow collector may skip values but still re-queries for the latest one.
     */
    private val version = MutableStateFlow(0)

    /**
     * Returns the new row id, or -1 when SQLite reports an error or an exception is caught. Chat
     * rows get duration 0 and a null burst_key, which keeps them out of the unique burst_key
     * index.
     */
    override fun appendChat(message: ChatMessage): Long {
        return try {
            val id = synchronized(helper) {
                val values = ContentValues().apply {
                    put(COL_CHANNEL, message.channelId)
                    put(COL_KIND, KIND_CHAT)
                    put(COL_SENDER, message.senderId)
                    put(COL_SENDER_NAME, message.senderName)
                    put(COL_TARGET, message.targetId)
                    put(COL_TEXT, message.text)
                    put(COL_DURATION, 0L)
                    put(COL_TS, message.timestampMs)
                    put(COL_OUTGOING, if (message.outgoing) 1 else 0)
                    putNull(COL_BURST_KEY)
                    // att_id is stored apart from the JSON so setAttachmentPath can find the row
                    // by file id later; with no attachment both stay null.
                    message.attachment?.let {
                        put(COL_ATT_JSON, it.toJson())
                        put(COL_ATT_ID, it.fileId)
                    } ?: run {
                        putNull(COL_ATT_JSON)
                        putNull(COL_ATT_ID)
                    }
                    // A path known at send time is stored now; otherwise it stays null until
                    // setAttachmentPath fills it in.
                    message.localPath?.let { put(COL_ATT_PATH, it) } ?: putNull(COL_ATT_PATH)
                }
                helper.writableDatabase.insert(TABLE, null, values)
            }
            // Bumped outside the lock, after the insert call returns without throwing, so
            // observers re-query once the row is written.
            version.update { it + 1 }
            id
        } catch (t: Throwable) {
            Log.e(TAG, "store: appendChat failed", t)
            -1L
        }
    }

    /** Records the local path for the attachment with the given file id. Best-effort. */
    override fun setAttachmentPath(fileId: String, localPath: String) {
        try {
            synchronized(helper) {
                val values = ContentValues().apply { put(COL_ATT_PATH, localPath) }
                // Updates every row carrying this file id. If none match, nothing changes, but the
                // version below is still bumped.
                helper.writableDatabase.update(TABLE, values, "$COL_ATT_ID = ?", arrayOf(fileId))
            }
            version.update { it + 1 }
        } catch (t: Throwable) {
            Log.e(TAG, "store: setAttachmentPath failed", t)
        }
    }

    /**
     * The target is 0 and the text is empty until setTranscript runs. With CONFLICT_IGNORE, a
     * repeated burstKey leaves the existing row untouched and insertWithOnConflict returns -1,
     * which is passed back to the caller. The version is bumped either way.
     */
    override fun appendVoice(
        channelId: Int,
        senderId: Int,
        senderName: String,
        durationMs: Long,
        outgoing: Boolean,
        timestampMs: Long,
        burstKey: String,
    ): Long {
        return try {
            val id = synchronized(helper) {
                val values = ContentValues().apply {
                    put(COL_CHANNEL, channelId)
                    put(COL_KIND, KIND_VOICE)
                    put(COL_SENDER, senderId)
                    put(COL_SENDER_NAME, senderName)
                    put(COL_TARGET, 0)
                    put(COL_TEXT, "")
                    put(COL_DURATION, durationMs)
                    put(COL_TS, timestampMs)
                    put(COL_OUTGOING, if (outgoing) 1 else 0)
                    put(COL_BURST_KEY, burstKey)
                }
                helper.writableDatabase.insertWithOnConflict(
                    TABLE,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
            }
            version.update { it + 1 }
            id
        } catch (t: Throwable) {
            Log.e(TAG, "store: appendVoice failed", t)
            -1L
        }
    }

    /**
     * If appendVoice has not yet stored this key, no row matches and the text is not kept. A later
     * call with the same key overwrites the earlier text.
     */
    override fun setTranscript(burstKey: String, text: String) {
        try {
            synchronized(helper) {
                val values = ContentValues().apply { put(COL_TEXT, text) }
                helper.writableDatabase.update(
                    TABLE,
                    values,
                    "$COL_BURST_KEY = ?",
                    arrayOf(burstKey),
                )
            }
            version.update { it + 1 }
        } catch (t: Throwable) {
            Log.e(TAG, "store: setTranscript failed", t)
        }
    }

    /**
     * Covers the whole channel, both chat and voice, from any sender.
     */
    override fun observeTimeline(channelId: Int, limit: Int): Flow<List<HistoryEntry>> =
        ObserveTimelineFlow(version, this, channelId, limit).flowOn(Dispatchers.IO)

    /**
     * ObserveDmFlow takes peerId before selfId, the reverse of this method's parameter order.
     */
    override fun observeDm(channelId: Int, selfId: Int, peerId: Int, limit: Int): Flow<List<HistoryEntry>> =
        ObserveDmFlow(version, this, channelId, peerId, selfId, limit).flowOn(Dispatchers.IO)

    /** Close the underlying database. Best-effort. */
    fun close() {
        try {
            synchronized(helper) { helper.close() }
        } catch (t: Throwable) {
            Log.w(TAG, "store: close failed", t)
        }
    }

    // ---- internals ----------------------------------------------------------------------

    internal fun query(selection: String, args: Array<String>, limit: Int): List<HistoryEntry> {
        // Shared by both collectors, which supply the selection and args. Rows are sorted newest
        // first by ts and cut to limit, so a limit of 50 yields the 50 most recent matches. The
        // cursor is closed by use before the lock is released.
        return try {
            synchronized(helper) {
                helper.readableDatabase.query(
                    TABLE,
                    null,
                    selection,
                    args,
                    null,
                    null,
                    "$COL_TS DESC",
                    limit.toString(),
                ).use { cursor -> toEntries(cursor) }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "store: query failed", t)
            emptyList()
        }
    }

    /**
     * Indexes are looked up by column name once, so the different column order of a freshly
     * created table and an upgraded one does not matter.
     */
    private fun toEntries(cursor: Cursor): List<HistoryEntry> {
        val idIdx = cursor.getColumnIndexOrThrow(COL_ID)
        val channelIdx = cursor.getColumnIndexOrThrow(COL_CHANNEL)
        val kindIdx = cursor.getColumnIndexOrThrow(COL_KIND)
        val senderIdx = cursor.getColumnIndexOrThrow(COL_SENDER)
        val senderNameIdx = cursor.getColumnIndexOrThrow(COL_SENDER_NAME)
        val targetIdx = cursor.getColumnIndexOrThrow(COL_TARGET)
        val textIdx = cursor.getColumnIndexOrThrow(COL_TEXT)
        val durationIdx = cursor.getColumnIndexOrThrow(COL_DURATION)
        val tsIdx = cursor.getColumnIndexOrThrow(COL_TS)
        val outgoingIdx = cursor.getColumnIndexOrThrow(COL_OUTGOING)
        val attJsonIdx = cursor.getColumnIndexOrThrow(COL_ATT_JSON)
        val attPathIdx = cursor.getColumnIndexOrThrow(COL_ATT_PATH)
        val burstKeyIdx = cursor.getColumnIndexOrThrow(COL_BURST_KEY)

        val out = ArrayList<HistoryEntry>(cursor.count)
        while (cursor.moveToNext()) {
            // Any kind other than chat, including null, becomes VOICE. Null sender names and texts
            // become empty strings, while the attachment and burst fields stay null.
            out += HistoryEntry(
                id = cursor.getLong(idIdx),
                channelId = cursor.getInt(channelIdx),
                kind = if (cursor.getString(kindIdx) == KIND_CHAT) HistoryEntry.Kind.CHAT else HistoryEntry.Kind.VOICE,
                senderId = cursor.getInt(senderIdx),
                senderName = cursor.getString(senderNameIdx) ?: "",
                targetId = cursor.getInt(targetIdx),
                text = cursor.getString(textIdx) ?: "",
                durationMs = cursor.getLong(durationIdx),
                timestampMs = cursor.getLong(tsIdx),
                outgoing = cursor.getInt(outgoingIdx) != 0,
                attachmentJson = if (cursor.isNull(attJsonIdx)) null else cursor.getString(attJsonIdx),
                attachmentPath = if (cursor.isNull(attPathIdx)) null else cursor.getString(attPathIdx),
                burstKey = if (cursor.isNull(burstKeyIdx)) null else cursor.getString(burstKeyIdx),
            )
        }
        return out
    }

    /**
     * onCreate builds the full version-2 schema directly, so onUpgrade runs only for databases
     * created at an older version.
     */
    private class Helper(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_CHANNEL INTEGER,
                    $COL_KIND TEXT,
                    $COL_SENDER INTEGER,
                    $COL_SENDER_NAME TEXT,
                    $COL_TARGET INTEGER,
                    $COL_TEXT TEXT,
                    $COL_DURATION INTEGER,
                    $COL_TS INTEGER,
                    $COL_OUTGOING INTEGER,
                    $COL_BURST_KEY TEXT,
                    $COL_ATT_JSON TEXT,
                    $COL_ATT_ID TEXT,
                    $COL_ATT_PATH TEXT
                )
                """.trimIndent(),
            )
            // Serves the channel filter and the ts ordering used by query.
            db.execSQL("CREATE INDEX idx_${TABLE}_channel_ts ON $TABLE ($COL_CHANNEL, $COL_TS)")
            // Partial unique index: chat rows with a null burst_key are never indexed and so never
            // collide, while a second voice row with the same key is rejected.
            db.execSQL(
                "CREATE UNIQUE INDEX idx_${TABLE}_burst_key ON $TABLE ($COL_BURST_KEY) " +
                    "WHERE $COL_BURST_KEY IS NOT NULL",
            )
            db.execSQL("CREATE INDEX idx_${TABLE}_att_id ON $TABLE ($COL_ATT_ID)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // ADD COLUMN appends the attachment columns after the existing ones, and existing rows
            // read them as null.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_ATT_JSON TEXT")
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_ATT_ID TEXT")
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_ATT_PATH TEXT")
                db.execSQL("CREATE INDEX idx_${TABLE}_att_id ON $TABLE ($COL_ATT_ID)")
            }
        }
    }

    private companion object {
        const val DB_NAME = "cohort_history.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as
         * oldVersion.
         */
        const val DB_VERSION = 2
        const val TABLE = "messages"

        // The attachment columns (att_json / att_id / att_path) were added in schema version 2.
        const val COL_ID = "id"
        const val COL_CHANNEL = "channel"
        const val COL_KIND = "kind"
        const val COL_SENDER = "sender"
        const val COL_SENDER_NAME = "sender_name"
        const val COL_TARGET = "target"
        const val COL_TEXT = "text"
        const val COL_DURATION = "duration"
        const val COL_TS = "ts"
        const val COL_OUTGOING = "outgoing"
        const val COL_BURST_KEY = "burst_key"
        const val COL_ATT_JSON = "att_json"
        const val COL_ATT_ID = "att_id"
        const val COL_ATT_PATH = "att_path"

        /**
         * Values of the kind column; toEntries and the DM filter's literal 'chat' compare against
         * these exact strings.
         */
        const val KIND_CHAT = "chat"
        const val KIND_VOICE = "voice"

        const val TAG = "CohortPTT"
    }
}

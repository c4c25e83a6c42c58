/*
 * Drives MainActivity's chat screen through Compose and sends photos, documents, camera pictures,
 * locations and contacts to a Peer on the mesh, with CloudStandIn started before the activity. Two
 * test ContentProviders answer what the app reads: Gallery for picked files, and Contacts under
 * the real ContactsContract authority. `attach` taps the attach menu and captures the activity
 * request the app starts, `answer` returns a result to it, and `received` waits for the peer's
 * matching chat. Each test then checks the metadata, the file the app keeps under
 * filesDir/attachments, the chat text on screen, or the toast shown on failure.
 */
package com.selvinex.ptt.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvinex.ptt.AppHost
import com.selvinex.ptt.Host
import com.selvinex.ptt.MainActivity
import com.selvinex.ptt.Peer
import com.selvinex.ptt.Recorder
import com.selvinex.ptt.await
import com.selvinex.ptt.awaitText
import com.selvinex.ptt.core.api.AttachmentMeta
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.api.TransferEvent
import com.selvinex.ptt.provisioned
import com.selvinex.ptt.stubs.CloudStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import kotlin.random.Random
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** J9: attachments sent from the chat screen's attach menu reach a peer on the mesh, with the cloud stand-in up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AttachmentsTest {
    private val host = AppHost()
    private var cloud: CloudStandIn? = null
    // Effects resume on the test thread, as they resume on the main thread in the app (not on the thread that woke them).
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * The provisioned rule is outermost, so the cloud is up before the compose rule launches the
     * activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(provisioned(before = { cloud = Host.cloud() })).around(compose)
    private lateinit var peer: Peer
    private lateinit var gallery: Gallery
    private lateinit var contacts: Contacts

    @Before fun setUp() {
        gallery = Robolectric.setupContentProvider(Gallery::class.java, Gallery.AUTHORITY)
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to the
        // Contacts class below.
        contacts = Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        compose.awaitText(host, "HOLD TO TALK")
        // Waiting for a running engine ensures the peer created next finds a live service to link
        // with.
        compose.await(host) { host.service?.engineState?.value?.running == true }
        // The peer derives its channel from "ops" the same way as CohortPrefs, so it joins the
        // app's channel.
        peer = Peer(Identity(202, "Bob", CohortPrefs.channelId("ops"), "ops"))
        compose.onNodeWithText("Chat").performClick()
        // The peer's chip: the two devices are linked.
        compose.awaitText(host, "Bob", timeoutMs = 20_000)
    }

    @After fun tearDown() {
        // setUp can fail before the peer exists, so it is closed only if it was created.
        if (::peer.isInitialized) peer.close()
        host.close()
        cloud?.close()
    }

    /** Picks [item] in the attach menu; returns the request the app made of another app, if any. */
    private fun attach(item: String): Intent? {
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
        // Returns null when the item started no activity, for example Location, which reads a fix
        // directly.
        return shadowOf(compose.activity).nextStartedActivityForResult?.intent
    }

    /**
     * `request!!` makes a test fail at once if the app started no activity to answer.
     */
    private fun answer(request: Intent?, data: Intent?) =
        shadowOf(compose.activity).receiveResult(request!!, Activity.RESULT_OK, data)

    /**
     * The first matching chat is returned, so each kind should be sent only once per test.
     */
    private fun received(kind: String): AttachmentMeta {
        compose.await(host, 20_000) { peer.chats.any { it.attachment?.kind == kind } }
        return peer.chats.first { it.attachment?.kind == kind }.attachment!!
    }

    /**
     * Exactly one kept file may start with the fileId; a second copy or none at all fails
     * `single`.
     */
    private fun held(meta: AttachmentMeta): File =
        File(Host.app.filesDir, "attachments").listFiles()!!.single { it.name.startsWith(meta.fileId) }

    private fun jpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3080C0.toInt()) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Reads only the bounds, without decoding pixels, so the returned pair is width to height.
     */
    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file.path, it) }.let { it.outWidth to it.outHeight }

    @Test fun aPhotoIsDownscaledSentWithAThumbnailAndThePeerDownloadsTheSameBytes() {
        answer(attach("Photo"), Intent().setData(gallery.put("beach.jpg", "image/jpeg", jpeg(2000, 1500))))
        val meta = received(AttachmentMeta.KIND_IMAGE)
        assertEquals("beach.jpg", meta.name)
        assertEquals("image/jpeg", meta.mime)
        assertNotNull("uploaded to the cloud", meta.url)
        val thumb = Base64.decode(meta.thumbB64!!, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The thumbnail keeps the 4:3 shape: 2000×1500 scaled by 0.1 gives 200×150.
        assertEquals(200 to 150, thumb.width to thumb.height)
        val sent = held(meta)
        // The kept photo is 2000×1500 scaled by 0.64, that is 1280×960, which is the size the peer
        // also receives.
        assertEquals(1280 to 960, size(sent))
        compose.awaitText(host, "📎 beach.jpg", substring = true)

        // Recording starts before the download request so that no event can be missed.
        val events = Recorder(peer.files.events).items
        peer.files.requestDownload(peer.chats.first { it.attachment?.fileId == meta.fileId })
        compose.await(host, 20_000) { events.any { it.fileId == meta.fileId && it.state == TransferEvent.State.DONE } }
        val path = events.last { it.state == TransferEvent.State.DONE }.localPath!!
        // The peer's bytes match the downscaled file the app kept, not the 2000×1500 original.
        assertArrayEquals(sent.readBytes(), File(path).readBytes())
    }

    @Test fun aDocumentKeepsItsNameAndMimeAndACameraPhotoIsSent() {
        val pdf = Random(7).nextBytes(30_000)
        answer(attach("Document"), Intent().setData(gallery.put("report.pdf", "application/pdf", pdf)))
        val document = received(AttachmentMeta.KIND_DOCUMENT)
        assertEquals("report.pdf" to "application/pdf", document.name to document.mime)
        assertEquals(pdf.size.toLong(), document.sizeBytes)
        // Documents are kept byte for byte, with no re-encoding.
        assertArrayEquals(pdf, held(document).readBytes())

        // The camera app writes its picture to the file behind the app's FileProvider uri.
        val request = attach("Camera")!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        @Suppress("DEPRECATION") val target = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.selvinex.ptt.files", target.authority)
        // The picture is written where the app's FileProvider uri points, under cacheDir/camera
        // with the uri's last segment as the file name.
        File(Host.app.cacheDir, "camera/${target.lastPathSegment}").writeBytes(jpeg(640, 480))
        // The camera returns no data intent; the app reads the file it asked for.
        answer(request, null)
        val photo = received(AttachmentMeta.KIND_IMAGE)
        assertEquals("image/jpeg", photo.mime)
        assertNotNull(photo.thumbB64)
        // A 640×480 picture is kept at its own size, unlike the 2000×1500 photo above.
        assertEquals(640 to 480, size(held(photo)))
    }

    @Test fun aLocationAndAContactReachThePeerAsTheirValues() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis() }
        // The app reads the last known GPS fix, so no location updates are needed.
        shadowOf(Host.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        attach("Location") // the app asks for the permission, and the user says yes
        val location = received(AttachmentMeta.KIND_LOCATION)
        assertEquals(52.52 to 13.405, location.lat to location.lon)
        // The chat line shows the coordinates to five decimals: 52.52 appears as 52.52000.
        compose.awaitText(host, "📍 52.52000, 13.40500")

        // The key "7" is the last path segment of the Data uri picked below.
        contacts.people["7"] = "Carol" to "+1 555 0100"
        val pick = attach("Contact")
        assertEquals(Intent.ACTION_PICK to ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick!!.action to pick.type)
        answer(pick, Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 7)))
        val contact = received(AttachmentMeta.KIND_CONTACT)
        assertEquals("Carol" to "+1 555 0100", contact.contactName to contact.contactPhone)
        compose.awaitText(host, "👤 Carol · +1 555 0100")
    }

    @Test fun whatCannotBeReadSendsNothingAndSaysSo() {
        // gone.jpg was never put, so query returns null and openFile throws FileNotFoundException.
        answer(attach("Photo"), Intent().setData(Uri.parse("content://${Gallery.AUTHORITY}/gone.jpg")))
        compose.await(host) { ShadowToast.getTextOfLatestToast() == "Couldn't attach that file" }
        // There is no contact 99, so the Contacts query returns a cursor with no rows.
        answer(attach("Contact"), Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 99)))
        compose.await(host) { ShadowToast.getTextOfLatestToast() == "Couldn't read that contact" }
        // The user refuses the location permission: no fix.
        host.grant = false
        attach("Location")
        compose.await(host) { ShadowToast.getTextOfLatestToast() == "No location available" }
        // The only permission requested was fine location.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())

        Host.idle(500)
        // After half a second the chat is still empty and the peer got no attachment, so every
        // failure sent nothing.
        compose.onNodeWithText("No messages yet", substring = true).assertExists()
        assertTrue(peer.chats.none { it.attachment != null })
    }

    /** A picker app's files behind content Uris: name, size, type and bytes. */
    class Gallery : ContentProvider() {
        /**
         * Files are keyed by the uri's last path segment, mapped to their mime type and bytes.
         */
        private val files = HashMap<String, Pair<String, ByteArray>>()

        fun put(name: String, mime: String, bytes: ByteArray): Uri {
            files[name] = mime to bytes
            return Uri.parse("content://$AUTHORITY/$name")
        }

        override fun onCreate() = true
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
        /**
         * Unknown names give a null cursor. With no projection, the display name and size are
         * returned; any requested column other than SIZE is filled with the name.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
            val bytes = files[uri.lastPathSegment]?.second ?: return null
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            return MatrixCursor(columns).apply {
                addRow(columns.map { if (it == OpenableColumns.SIZE) bytes.size.toLong() else uri.lastPathSegment })
            }
        }
        /**
         * Each call copies the bytes into a new temp file in the cache and opens it read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val bytes = files[uri.lastPathSegment]?.second ?: throw FileNotFoundException(uri.toString())
            val file = File.createTempFile("picked", null, context!!.cacheDir).apply { writeBytes(bytes) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object { const val AUTHORITY = "test.gallery" }
    }

    /** The contacts provider as far as a picked phone entry is read: its name and number. */
    class Contacts : ContentProvider() {
        /**
         * Keyed by the contact id as a string, mapped to name and phone; tests fill it before
         * picking.
         */
        val people = HashMap<String, Pair<String, String>>()

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * The projection must not be null. An unknown id gives a cursor with those columns but no
         * rows, and columns other than name and number are null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            val values = people[uri.lastPathSegment]?.let { (name, phone) ->
                mapOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to name, ContactsContract.CommonDataKinds.Phone.NUMBER to phone)
            }
            return MatrixCursor(projection!!).apply { values?.let { v -> addRow(projection.map { v[it] }) } }
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }
}

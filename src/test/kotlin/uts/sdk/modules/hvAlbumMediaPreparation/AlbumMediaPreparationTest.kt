/*
 * Tests how the album module asks for write permission and saves a video into MediaStore, with
 * Robolectric playing the device. The module's calls return Deferreds, and each one settles only
 * once settle has run the main looper. The shadow content resolver records the module's inserts,
 * updates and deletes, and an output stream registered for the first entry receives its bytes.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toDeferred
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.onSdk
import uts.sdk.modules.settle
import uts.sdk.modules.startHost

@RunWith(RobolectricTestRunner::class)
class AlbumMediaPreparationTest {
    private lateinit var activity: Activity
    /**
     * The URI the tests expect the shadow resolver to give the first inserted video entry.
     */
    private val firstEntry = Uri.parse("content://media/external/video/media/1")

    @Before
    fun setUp() {
        activity = startHost()
    }

    /**
     * Runs the JS entry point, then the main looper until the save has completed.
     */
    private fun saveByJs(localPath: String, fileName: String) = runBlocking {
        saveVideoToAlbumByJs(SaveVideoToAlbumInputJSONObject().also {
            it.localPath = localPath
            it.fileName = fileName
        })
    }.settle()

    /**
     * Pairs status with canRequestAgain so one assertion checks both, as in "denied" to true.
     */
    private fun status(result: AlbumWritePermissionResult) = result.status to result.canRequestAgain

    @Test
    fun permissionIsGrantedWhereNoneIsNeeded() {
        assertEquals("granted" to false, status(runBlocking { ensureAlbumWritePermissionByJs() }.settle()))
    }

    @Test
    fun permissionWithoutActivityIsRestricted() {
        // With no uni activity the answer is restricted rather than denied.
        UTSAndroid.setUniActivity(null)
        assertEquals("restricted" to false, status(ensureAlbumWritePermission().toDeferred().settle()))
    }

    @Test
    fun legacyPermissionIsHeldOrAskedFor() = onSdk(28) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val app = shadowOf(activity.application)
        // Not held: the system is asked, and the user's answer decides.
        val asked = ensureAlbumWritePermission().toDeferred()
        assertArrayEquals(arrayOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The grant comes before settle runs the looper, so the pending request settles as
        // granted.
        app.grantPermissions(permission)
        assertEquals("granted" to false, status(asked.settle()))
        // Held: granted without asking.
        shadowOf(activity).lastRequestedPermission.let { before ->
            assertEquals("granted" to false, status(ensureAlbumWritePermission().toDeferred().settle()))
            // The same object as before means that no new request was made.
            assertTrue(before === shadowOf(activity).lastRequestedPermission)
        }
        app.denyPermissions(permission)
        // Once denied, canRequestAgain follows the rationale flag: true here, false on the next
        // call.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        assertEquals("denied" to true, status(ensureAlbumWritePermission().toDeferred().settle()))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        assertEquals("denied" to false, status(ensureAlbumWritePermission().toDeferred().settle()))
    }

    @Test
    fun savesAnAppRelativeVideoThroughMediaStore() {
        val video = byteArrayOf(0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte())
        File(activity.filesDir, "clips").mkdirs()
        // saveByJs passes "clips/take.mp4" as a relative path, and the save finds this file under
        // filesDir.
        File(activity.filesDir, "clips/take.mp4").writeBytes(video)
        val written = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerOutputStream(firstEntry, written)

        val result = saveByJs("clips/take.mp4", "take.mp4")

        assertEquals(listOf("saved", true, firstEntry.toString(), ""), listOf(result.status, result.albumSaved, result.mediaReference, result.code))
        assertArrayEquals(video, written.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        // Exactly one insert, under Movies/SampleStudio, and exactly one update, setting
        // IS_PENDING to 0.
        assertEquals("Movies/SampleStudio", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))
    }

    @Test
    fun unusableSourcesAndBlankNamesFailBeforeAnyEntry() {
        val empty = File(activity.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }
        val good = File(activity.cacheDir, "good.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A path with no file, an empty file, a blank name and a name ending in a slash and a
        // space; path plus name in the message tells which case failed.
        for ((path, name) in listOf("missing.mp4" to "a.mp4", empty.path to "a.mp4", good.path to "  ", good.path to "dir/ ")) {
            val result = saveByJs(path, name)
            assertEquals(path + name, listOf("failed", false, "", "album_save_failed"), listOf(result.status, result.albumSaved, result.mediaReference, result.code))
        }
        UTSAndroid.setUniActivity(null)
        assertEquals("album_save_failed", saveByJs(good.path, "a.mp4").code)
        // None of the five calls above inserted an album entry.
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun aFailedWriteLeavesNoEntryBehind() {
        val source = File(activity.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerOutputStream(firstEntry, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })

        val result = saveByJs(source.path, "clip.mp4")

        assertEquals("failed" to "album_save_failed", result.status to result.code)
        assertFalse(result.albumSaved)
        // The entry inserted before the write failed is deleted, and it is the only one.
        assertEquals(listOf(firstEntry), resolver.deletedUris)
    }
}

package uts.sdk.modules

import android.net.Uri
import io.dcloud.uts._uA
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.hvAlbumMediaPreparation.SaveVideoToAlbumInputJSONObject
import uts.sdk.modules.hvAlbumMediaPreparation.ensureAlbumWritePermissionByJs
import uts.sdk.modules.hvAlbumMediaPreparation.saveVideoToAlbumByJs
import uts.sdk.modules.hvAppleAuth.requestAppleIdentityTokenByJs
import uts.sdk.modules.hvDouyinShare.ShareVideoInputJSONObject
import uts.sdk.modules.hvDouyinShare.cancelNativeShareByJs
import uts.sdk.modules.hvDouyinShare.prepareNativeShareByJs
import uts.sdk.modules.hvDouyinShare.setShareCallbackHandlerByJs
import uts.sdk.modules.hvDouyinShare.shareVideoByJs

/**
 * The host's part, as the uni-app runtime would do it, on Robolectric's device: hands in the uni
 * activity and calls the modules' ...ByJs functions as a JS page does, printing each result.
 * Not part of the test run; run it as the README says, with -Dvideo=PATH for a video of your own.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Prints every field declared on the result's own class, private ones too, so any result type
     * prints without naming its class; inherited fields don't appear.
     */
    private fun show(call: String, result: Any) = println(
        "$call -> " + result.javaClass.declaredFields.joinToString { it.isAccessible = true; "${it.name}=${it.get(result)}" }
    )

    private fun shareInput(id: String, path: String) = ShareVideoInputJSONObject().also {
        it.requestId = id
        it.mediaReference = path
        it.titleCopy = "My trip #travel"
        it.hashtagTexts = _uA("travel")
        // 8 is the index of the '#' in "My trip #travel" (M=0, the space before '#'=7).
        it.hashtagStarts = _uA<Number>(8)
    }

    @Test
    fun run() = runBlocking {
        // Must come first: without a uni activity the tests expect the modules to answer
        // restricted or unavailable.
        val activity = startHost()
        val video = File(activity.cacheDir, "picked.mp4")
        val given = System.getProperty("video")
        // Without -Dvideo, 1024 bytes counting 0..255 four times over (toByte wraps) stand in for
        // a video; copyTo overwrites an earlier run's copy.
        if (given.isNullOrBlank()) video.writeBytes(ByteArray(1024) { it.toByte() }) else File(given).copyTo(video, true)

        show("ensureAlbumWritePermissionByJs", ensureAlbumWritePermissionByJs().settle())
        val save = SaveVideoToAlbumInputJSONObject().also {
            it.localPath = video.path
            it.fileName = video.name
        }
        // Plays the device's MediaStore: the first video entry's bytes land here.
        val albumEntry = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("content://media/external/video/media/1"), albumEntry)
        show("saveVideoToAlbumByJs", saveVideoToAlbumByJs(save).settle())
        println("album entry holds ${albumEntry.size()} of ${video.length()} bytes")
        show("requestAppleIdentityTokenByJs", requestAppleIdentityTokenByJs().settle())
        show("prepareNativeShareByJs (Douyin not installed)", prepareNativeShareByJs("example-client-key").settle())
        // Preparing both before and after the install shows the not-installed answer first.
        installDouyin()
        show("prepareNativeShareByJs (Douyin installed)", prepareNativeShareByJs("example-client-key").settle())
        // The handler gets results that arrive after a share call has returned, such as the answer
        // to share-1 below.
        setShareCallbackHandlerByJs(callback { println("share callback handler <- " + it.joinToString()) })

        val onSubmitting = callback { println("onSubmitting share-1") }
        show("shareVideoByJs share-1", shareVideoByJs(shareInput("share-1", video.path), onSubmitting).settle())
        // The Douyin app answers the request it got: the user published (error code 0).
        answerAsDouyin(douyinRequests(activity).single(), 0)

        val cancelling = callback {
            println("onSubmitting share-2: cancelNativeShareByJs(share-2)")
            // Cancelling from inside onSubmitting stops share-2 before it reaches Douyin, so no
            // second request is started.
            cancelNativeShareByJs("share-2")
        }
        show("shareVideoByJs share-2", shareVideoByJs(shareInput("share-2", video.path), cancelling).settle())
    }
}

package uts.sdk.modules.hvDouyinShare

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uts.sdk.modules.ShadowUriGrants
import uts.sdk.modules.ShadowUriGrants.Companion.granted
import uts.sdk.modules.ShadowUriGrants.Companion.revoked
import uts.sdk.modules.answerAsDouyin
import uts.sdk.modules.callback
import uts.sdk.modules.douyinRequests
import uts.sdk.modules.installDouyin
import uts.sdk.modules.settle
import uts.sdk.modules.startHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUriGrants::class])
class DouyinShareTest {
    private lateinit var activity: Activity
    private lateinit var video: File
    /**
     * Each result the Kotlin handler below received, as requestId, status and code.
     */
    private val late = mutableListOf<List<String>>()
    private val handler: (String, String, String) -> Unit = { id, status, code -> late.add(listOf(id, status, code)) }
    /**
     * The FileProvider URI that clip.mp4 in the cache folder is shared under.
     */
    private val expectedUri get() = uriOf("clip.mp4")

    private fun uriOf(name: String) = Uri.parse("content://${activity.packageName}.hv.douyin.fileprovider/cache/$name")

    @Before
    fun setUp() {
        activity = startHost()
        // The grant records are kept in a companion object that outlives each test, so they are
        // emptied here.
        granted.clear()
        revoked.clear()
        video = File(activity.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Results kept from an earlier test are handed on here and dropped.
        setShareCallbackHandler { _, _, _ -> }
        // With no handler left, each answer in a test waits until that test sets its own.
        setShareCallbackHandler(null)
    }

    private fun prepare(key: String = "client-key") = prepareNativeShare(key).toDeferred().settle().let { it.ready to it.code }

    private fun share(id: String, path: String = video.path, texts: UTSArray<String>? = null, starts: UTSArray<Number>? = null, onSubmitting: () -> Unit = {}) =
        shareVideo(ShareVideoInput(id, path, null, texts, starts), onSubmitting).toDeferred().settle().let { listOf(it.requestId, it.status, it.code) }

    /**
     * Installs and prepares Douyin, then shares a new one-byte file for each id and checks that
     * each is handed off with no code. It returns the Intents Douyin got, oldest first.
     * douyinRequests drains what was started, so a later call sees only newer requests.
     */
    private fun handedOff(vararg ids: String): List<Intent> {
        installDouyin()
        prepare()
        for (id in ids) {
            val path = File(activity.cacheDir, "$id.mp4").apply { writeBytes(byteArrayOf(4)) }.path
            assertEquals(listOf(id, "handed-off", null), share(id, path))
        }
        return douyinRequests(activity)
    }

    @Test
    fun prepareIsReadyOnceDouyinIsInstalled() {
        installDouyin()
        val result = runBlocking { prepareNativeShareByJs("client-key") }.settle()
        assertEquals(true to null, result.ready to result.code)
    }

    @Test
    fun prepareReportsWhatIsMissing() {
        // A blank key is reported as CONFIG_MISSING even before Douyin is installed.
        assertEquals(false to "CONFIG_MISSING", prepare("  "))
        assertEquals(false to "APP_UNAVAILABLE", prepare())
        installDouyin(shareActivity = false)
        assertEquals(false to "APP_UNAVAILABLE", prepare())
        // Version 1 is below FILE_PROVIDER_MIN_VERSION (2), so the app counts as unavailable even
        // with its share activity.
        installDouyin(versionCode = DouYinOpenApi.FILE_PROVIDER_MIN_VERSION - 1)
        assertEquals(false to "APP_UNAVAILABLE", prepare())
        UTSAndroid.setUniActivity(null)
        // With no activity the answer is NATIVE_BRIDGE_UNAVAILABLE, even though Douyin is
        // installed.
        assertEquals(false to "NATIVE_BRIDGE_UNAVAILABLE", prepare())
    }

    @Test
    fun shareHandsTheVideoToDouyinWithTitleAndHashtag() {
        installDouyin()
        prepare()
        var submitting = 0
        val input = ShareVideoInputJSONObject().also {
            it.requestId = "req-1"
            it.mediaReference = "file://${video.path}"
            it.titleCopy = "Trip #beach"
            it.hashtagTexts = _uA("beach")
            it.hashtagStarts = _uA<Number>(5)
        }
        val outcome = runBlocking {
            shareVideoByJs(input, callback { submitting++ })
        }.settle()

        assertEquals(listOf("req-1", "handed-off", null, 1), listOf(outcome.requestId, outcome.status, outcome.code, submitting))
        val request = douyinRequests(activity).single()
        assertEquals("req-1", request.getStringExtra(DouYinOpenApi.KEY_STATE))
        // Douyin gets the FileProvider URI, not the file path, and its package holds a grant for
        // it.
        assertEquals(listOf(expectedUri.toString()), request.getStringArrayListExtra(DouYinOpenApi.KEY_VIDEO_PATHS))
        assertTrue(DouYinOpenApi.DOUYIN_PACKAGE to expectedUri in granted)
        assertEquals("Trip #beach", request.getStringExtra(DouYinOpenApi.KEY_TITLE))
        assertEquals(listOf("beach"), request.getStringArrayListExtra(DouYinOpenApi.KEY_HASHTAG_NAMES))
        // Starts count characters from the start of the title: in "Trip #beach", index 5 is the
        // '#'.
        assertEquals(listOf(5), request.getIntegerArrayListExtra(DouYinOpenApi.KEY_HASHTAG_STARTS))
    }

    @Test
    fun cancellingAPendingShareRevokesItsGrant() {
        installDouyin()
        prepare()
        // The cancel runs inside onSubmitting, after the URI has been granted and before the
        // Intent is sent. The grant is therefore revoked and Douyin receives nothing.
        val onSubmitting = callback { cancelNativeShareByJs("req-2") }
        val outcome = runBlocking {
            shareVideoByJs(ShareVideoInputJSONObject().also { it.requestId = "req-2"; it.mediaReference = video.path }, onSubmitting)
        }.settle()

        assertEquals(listOf("req-2", "cancelled", "USER_CANCELLED"), listOf(outcome.requestId, outcome.status, outcome.code))
        assertEquals(listOf(expectedUri), revoked)
        assertTrue(douyinRequests(activity).isEmpty())
    }

    @Test
    fun shareFailsOnBadInputOrAMissingApp() {
        val empty = File(activity.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }
        // Sharing before Douyin is installed fails as APP_UNAVAILABLE, even without prepare.
        assertEquals(listOf("a", "failed", "APP_UNAVAILABLE"), share("a"))
        installDouyin()
        prepare()
        assertEquals(listOf("b", "failed", "LOCAL_FILE_INVALID"), share("b", path = File(activity.cacheDir, "none.mp4").path))
        assertEquals(listOf("c", "failed", "LOCAL_FILE_INVALID"), share("c", path = empty.path))
        // Two hashtag texts with only one start are rejected.
        assertEquals(listOf("d", "failed", "SDK_REJECTED"), share("d", texts = _uA("x", "y"), starts = _uA(1)))
        // A second share under a pending requestId is rejected; the first one still completes.
        var second: List<Any?> = emptyList()
        assertEquals(listOf("e", "handed-off", null), share("e") { second = share("e") })
        assertEquals(listOf("e", "failed", "SDK_REJECTED"), second)
        // A missing or empty file never gets a grant.
        assertTrue(granted.none { it.second.path!!.endsWith("none.mp4") || it.second.path!!.endsWith("empty.mp4") })
        UTSAndroid.setUniActivity(null)
        assertEquals(listOf("f", "failed", "NATIVE_BRIDGE_UNAVAILABLE"), share("f"))
    }

    @Test
    fun lateResultsReachTheHandler() {
        val (first, second) = handedOff("req-3", "req-4")
        // The JS handler receives the three strings as its arguments.
        setShareCallbackHandlerByJs(callback { args -> late.add(args.map { it as String }) })
        answerAsDouyin(first, 0)
        assertEquals(listOf(listOf("req-3", "returned", "")), late)
        // Only the answered request's grant is revoked; req-4 keeps its grant until its own answer
        // arrives.
        assertEquals(listOf(uriOf("req-3.mp4")), revoked)
        // One that arrives before any handler waits for it.
        setShareCallbackHandler(null)
        // Error code -2 is held and then reported as cancelled with USER_CANCELLED.
        answerAsDouyin(second, -2)
        assertEquals(1, late.size)
        setShareCallbackHandler(handler)
        assertEquals(listOf("req-4", "cancelled", "USER_CANCELLED"), late.last())
    }

    @Test
    fun answersMapToStatusAndCode() {
        val request = handedOff("req-5").single()
        setShareCallbackHandler(handler)
        // Each answer to the same request reaches the handler: -4, -5 and -1 map to
        // PERMISSION_DENIED, MEDIA_UNSUPPORTED and SDK_REJECTED.
        for (code in listOf(-4, -5, -1)) answerAsDouyin(request, code)
        // An answer that the SDK can't read, and an intent that is no answer of the SDK.
        startEntryWith(Intent().putExtra(DouYinOpenApi.KEY_TYPE, 0).putExtra(DouYinOpenApi.KEY_STATE, "req-5"))
        // This Intent has no KEY_TYPE, so the SDK does not claim it. Its state is still trimmed to
        // req-5, and the result is reported as SDK_REJECTED.
        startEntryWith(Intent().putExtra(DouYinOpenApi.KEY_STATE, " req-5 "))
        assertEquals(
            listOf("PERMISSION_DENIED", "MEDIA_UNSUPPORTED", "SDK_REJECTED", "SDK_REJECTED", "SDK_REJECTED").map { listOf("req-5", "failed", it) },
            late
        )
    }

    @Test
    fun anAnswerWithoutRequestIdRevokesEveryGrant() {
        val requests = handedOff("req-6", "req-7")
        setShareCallbackHandler(handler)
        // An answer with no state revokes the grants of both pending shares and sends no result.
        answerAsDouyin(requests[0], 0, state = null)
        assertTrue(revoked.containsAll(listOf(uriOf("req-6.mp4"), uriOf("req-7.mp4"))))
        assertTrue(late.isEmpty())
    }

    @Test
    fun atMostSixteenResultsWait() {
        val request = handedOff("req-8").single()
        // Seventeen answers, late-0 to late-16, arrive while setUp has left no handler. Only the
        // newest 16 are kept, so late-0 is dropped. The states need not match a pending share.
        for (i in 0..16) answerAsDouyin(request, 0, state = "late-$i")
        setShareCallbackHandler(handler)
        assertEquals((1..16).map { listOf("late-$it", "returned", "") }, late)
    }

    private fun startEntryWith(intent: Intent) {
        // Starts the entry activity directly with the given Intent, as a caller from outside the
        // SDK would.
        Robolectric.buildActivity(HvDouyinShareEntryActivity::class.java, intent).create()
    }
}

package uts.sdk.modules

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers

/** The device's record of URI grants, which Robolectric does not keep. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowUriGrants : ShadowContextImpl() {
    companion object {
        /**
         * Static, so grants outlive a test; each test must clear both lists itself.
         */
        val granted = mutableListOf<Pair<String, Uri>>()
        val revoked = mutableListOf<Uri>()
    }

    @Implementation
    fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
        // Only the package and URI are kept; the mode flags are ignored.
        granted.add(toPackage to uri)
    }

    @Implementation
    fun revokeUriPermission(uri: Uri, modeFlags: Int) {
        revoked.add(uri)
    }
}

/** Does the host's part: creates the uni activity and hands it to UTSAndroid. */
fun startHost(): Activity {
    // Robolectric gives each test new app folders; FileProvider keeps the roots of the first.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    // setup() takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.setUniActivity(activity)
    return activity
}

/** A JS function as the host's bridge hands it in. */
fun callback(body: (Array<out Any?>) -> Any?) = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? = body(args)
}

/** Runs the main looper until the Deferred completes, as the UI thread would. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.settle(): T {
    // Gives up after 10 seconds; getCompleted then throws IllegalStateException, since the
    // Deferred is still incomplete.
    val end = System.currentTimeMillis() + 10_000
    while (!isCompleted && System.currentTimeMillis() < end) {
        // Robolectric's main looper runs posted work only when idled, so work posted to the UI
        // thread would otherwise never run.
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets work on other threads move on before the looper is idled again.
        if (!isCompleted) Thread.sleep(5)
    }
    return getCompleted()
}

/** Runs block as if on the given SDK level, for the branches of older devices. */
fun <T> onSdk(level: Int, block: () -> T): T {
    val real = Build.VERSION.SDK_INT
    // Every later read of SDK_INT sees level until the finally below.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        return block()
    } finally {
        // Restored in finally so a failing block doesn't leave later tests on the faked level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
    }
}

/** Plays the device: installs the Douyin app, with a share activity unless told otherwise. */
fun installDouyin(versionCode: Int = DouYinOpenApi.SHARE_TO_PUBLISH_MIN_VERSION, shareActivity: Boolean = true) {
    // Needs startHost first; with no uni activity the !! throws.
    val packageManager = shadowOf(UTSAndroid.getUniActivity()!!.packageManager)
    packageManager.installPackage(PackageInfo().also {
        it.packageName = DouYinOpenApi.DOUYIN_PACKAGE
        @Suppress("DEPRECATION")
        it.versionCode = versionCode
    })
    // Without the share activity the package is installed but the share intent resolves to
    // nothing.
    if (!shareActivity) return
    val share = ComponentName(DouYinOpenApi.DOUYIN_PACKAGE, "${DouYinOpenApi.DOUYIN_PACKAGE}.ShareActivity")
    packageManager.addActivityIfNotPresent(share)
    packageManager.addIntentFilterForActivity(share, IntentFilter(DouYinOpenApi.ACTION_SHARE))
}

/** The share requests that reached the Douyin app, oldest first. */
fun douyinRequests(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }
    .filter { it.`package` == DouYinOpenApi.DOUYIN_PACKAGE }.toList().asReversed()

/**
 * Answers as the Douyin app does: starts the caller's entry activity that the request names, with
 * the request's state and the error code (no state where state is null).
 */
fun answerAsDouyin(request: Intent, errorCode: Int, state: String? = request.getStringExtra(DouYinOpenApi.KEY_STATE)) {
    // Throws on a request without a caller entry; every request sent by the stub's share carries
    // one.
    val entry = request.getStringExtra(DouYinOpenApi.KEY_CALLER_LOCAL_ENTRY)!!
    val answer = Intent().setClassName(request.getStringExtra(DouYinOpenApi.KEY_CALLER_PACKAGE)!!, entry)
        .putExtra(DouYinOpenApi.KEY_TYPE, DouYinOpenApi.TYPE_SHARE_RESPONSE)
        .putExtra(DouYinOpenApi.KEY_ERROR_CODE, errorCode)
    // With no state extra, the stub's handleIntent gives a Response whose state is null.
    if (state != null) answer.putExtra(DouYinOpenApi.KEY_STATE, state)
    // Creating the entry activity runs its onCreate, which reads the answer; entry must be a class
    // on the test classpath.
    Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity::class.java), answer).create()
}

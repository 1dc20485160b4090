package uts.sdk.modules

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The uni activity of the tests; it notes the URI grants that the device would keep. */
class HostActivity : Activity() {
    val granted = mutableListOf<Pair<String, Uri>>()
    val revoked = mutableListOf<Uri>()

    override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
        super.grantUriPermission(toPackage, uri, modeFlags)
        granted.add(toPackage to uri)
    }

    override fun revokeUriPermission(uri: Uri, modeFlags: Int) {
        super.revokeUriPermission(uri, modeFlags)
        revoked.add(uri)
    }
}

/** Does the host's part: creates the uni activity and hands it to UTSAndroid. */
fun startHost(): HostActivity {
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    UTSAndroid.setUniActivity(activity)
    return activity
}

/** Runs the main looper until the Deferred completes, as the UI thread would. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.settle(): T {
    val end = System.currentTimeMillis() + 10_000
    while (!isCompleted && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!isCompleted) Thread.sleep(5)
    }
    return getCompleted()
}

/** Runs block as if on the given SDK level, for the branches of older devices. */
fun <T> onSdk(level: Int, block: () -> T): T {
    val real = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        return block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
    }
}

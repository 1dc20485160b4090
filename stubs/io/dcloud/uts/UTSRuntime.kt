// Stand-in for the uni-app runtime's API (io.dcloud.uts), which no registry here serves: only what the
// modules call, plus UTSAndroid.setUniActivity, the one way the host hands in its current activity.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

open class UTSArray<T> : ArrayList<T>() {
    val length: Int get() = size

    fun push(vararg items: T): Int {
        addAll(items)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** A JS function handed in by the host's bridge; fnJS caches the Kotlin wrapper made for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

/** Runs its executor at once and settles on the first resolve or reject. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val settled = CompletableDeferred<T>()

    init {
        try {
            executor({ settled.complete(it) }, { settled.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
        } catch (e: Exception) {
            settled.completeExceptionally(e)
        }
    }

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise { resolve, _ -> resolve(value) }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settled

object UTSAndroid {
    private const val PERMISSION_REQUEST_CODE = 0x5A5
    @Volatile
    private var uniActivity: Activity? = null

    /** The host hands in its current activity here, and null once it is gone. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(context: Activity, requestPermission: UTSArray<String>): Boolean =
        requestPermission.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the system, then answers on the main thread with the state that the system reports once
     * the request has been answered: success when all are granted, else failure with doNotAskAgain
     * when the system would no longer show the request for a denied one.
     */
    fun requestSystemPermission(
        context: Activity,
        requestPermission: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        failure: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        context.requestPermissions(requestPermission.toTypedArray(), PERMISSION_REQUEST_CODE)
        // In this stub the states are read on the next main-thread turn without waiting for the
        // user's answer, unlike uni-app, which calls back only once the permission request has
        // been answered.
        Handler(Looper.getMainLooper()).post {
            val granted = UTSArray<String>()
            requestPermission.filterTo(granted) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            if (granted.size == requestPermission.size) {
                success(true, granted)
            } else {
                failure(requestPermission.any { it !in granted && !context.shouldShowRequestPermissionRationale(it) }, granted)
            }
        }
    }

    /** App-relative paths resolve against the app's files folder; absolute ones stay as they are. */
    fun convert2AbsFullPath(path: String): String {
        val file = File(path)
        val filesDir = uniActivity?.filesDir
        return if (file.isAbsolute || filesDir == null) path else File(filesDir, path).absolutePath
    }
}

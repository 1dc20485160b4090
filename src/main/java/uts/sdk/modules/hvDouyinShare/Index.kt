/*
 * Exposes the native share bridge to script code through promises and plain calls. The two promise
 * functions look up the current uni activity first. If there is none, they resolve with
 * NATIVE_BRIDGE_UNAVAILABLE and never reject; otherwise they pass the work to HvDouyinShareNative
 * and map its answer into NativePrepareResult or ShareOutcome. The ByJs variants adapt script
 * arguments and turn promises into Deferreds, and setShareCallbackHandler installs the listener
 * for late results.
 */
package uts.sdk.modules.hvDouyinShare

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

fun prepareNativeShare(clientKey: String): UTSPromise<NativePrepareResult> = UTSPromise<NativePrepareResult> { resolve, reject ->
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        resolve(NativePrepareResult(ready = false, code = "NATIVE_BRIDGE_UNAVAILABLE"))
        return@UTSPromise
    }
    // Expects a map whose "ready" entry is a Boolean and whose "code" entry is a String or absent.
    val result = HvDouyinShareNative.prepare(activity, clientKey)
    val ready = result["ready"] as Boolean
    val code = result["code"] as String?
    if (ready) {
        resolve(NativePrepareResult(ready = true))
    } else {
        // A null or empty code becomes SDK_REJECTED, so a failed prepare always carries a code;
        // for example, ready false with code "" resolves with SDK_REJECTED.
        resolve(NativePrepareResult(ready = false, code = if (code == null || code == "") "SDK_REJECTED" else code))
    }
}

fun shareVideo(input: ShareVideoInput, onSubmitting: () -> Unit): UTSPromise<ShareOutcome> = UTSPromise<ShareOutcome> { resolve, reject ->
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        resolve(ShareOutcome(requestId = input.requestId, status = "failed", code = "NATIVE_BRIDGE_UNAVAILABLE"))
        return@UTSPromise
    }
    // A missing title or hashtag list becomes an empty value, so the native call receives no nulls
    // for them.
    val titleCopy = input.titleCopy ?: ""
    val hashtagTexts = input.hashtagTexts ?: UTSArray()
    val hashtagStarts = UTSArray<Int>()
    // Script numbers are truncated to Int offsets, so 3.7 becomes 3.
    input.hashtagStarts?.forEach { hashtagStarts.push(it.toInt()) }
    // Each hashtag text needs its own start offset. With two texts and one start, or texts but no
    // starts array, the share is refused here as SDK_REJECTED without calling native code.
    if (!numberEquals(hashtagTexts.length, hashtagStarts.length)) {
        resolve(ShareOutcome(requestId = input.requestId, status = "failed", code = "SDK_REJECTED"))
        return@UTSPromise
    }
    // onSubmitting is passed through unchanged, and the native callback settles the promise; an
    // empty code is left out of the outcome.
    HvDouyinShareNative.share(activity, input.requestId, input.mediaReference, titleCopy, hashtagTexts, hashtagStarts, onSubmitting, { status, code ->
        if (code == "") {
            resolve(ShareOutcome(requestId = input.requestId, status = status))
        } else {
            resolve(ShareOutcome(requestId = input.requestId, status = status, code = code))
        }
    })
}

fun cancelNativeShare(requestId: String) {
    // With no activity there is nothing to cancel, so it returns silently.
    val activity = UTSAndroid.getUniActivity() ?: return
    HvDouyinShareNative.cancel(activity, requestId)
}

fun setShareCallbackHandler(handler: ((requestId: String, status: String, code: String) -> Unit)?) {
    // A null handler is forwarded as is.
    HvDouyinShareNative.setLateResultListener(handler)
}

suspend fun prepareNativeShareByJs(clientKey: String): Deferred<NativePrepareResult> {
    // toDeferred lets the script side await the promise result.
    return prepareNativeShare(clientKey).toDeferred()
}

/**
 * requestId and mediaReference are lateinit on the JSON object, so reading them throws if the
 * script never set them.
 */
suspend fun shareVideoByJs(input: ShareVideoInputJSONObject, onSubmitting: UTSCallback): Deferred<ShareOutcome> {
    // The Kotlin wrapper is cached on the JS callback so it is created only once
    return shareVideo(input = ShareVideoInput(requestId = input.requestId, mediaReference = input.mediaReference, titleCopy = input.titleCopy, hashtagTexts = input.hashtagTexts, hashtagStarts = input.hashtagStarts), onSubmitting = if (onSubmitting.fnJS != null) {
        onSubmitting.fnJS as () -> Unit
    } else {
        onSubmitting.fnJS = { ->
            onSubmitting.invoke()
        }
        onSubmitting.fnJS as () -> Unit
    }).toDeferred()
}

fun cancelNativeShareByJs(requestId: String) {
    return cancelNativeShare(requestId)
}

fun setShareCallbackHandlerByJs(handler: UTSCallback?) {
    // Null is forwarded directly; otherwise the wrapper cached in fnJS is reused, so registering
    // the same script callback again passes the same function instance.
    return setShareCallbackHandler(handler = if (handler == null) {
        null
    } else {
        if (handler.fnJS != null) {
            handler.fnJS as (requestId: String, status: String, code: String) -> Unit
        } else {
            handler.fnJS = { requestId: String, status: String, code: String ->
                handler.invoke(requestId, status, code)
            }
            handler.fnJS as (requestId: String, status: String, code: String) -> Unit
        }
    })
}

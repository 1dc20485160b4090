/*
 * Runs Douyin Open SDK video sharing for a JS bridge and tracks each request by its requestId from
 * submission until the share app reports back. `prepare` initialises the SDK and checks that
 * sharing is available. `share` registers an Operation, grants read access to a FileProvider URI,
 * submits the request on the UI thread and then finishes the Operation as handed off or failed.
 * Results that arrive later reach `handleShareCallback`, which passes them to the late listener
 * (or queues them) and revokes the grant. All maps, the queue and the flag are guarded by one
 * lock, which is taken again by nested calls on the same thread.
 */
package uts.sdk.modules.hvDouyinShare

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.base.TitleObject
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import java.io.File
import java.util.ArrayDeque

object HvDouyinShareNative {
	/**
	 * Guards `active`, `initialized`, `pendingGrants`, `grantExpiry` and `pendingLate`; nested
	 * calls such as `finish` inside `share` take it again on the same thread.
	 */
	private val lock = Any()
	/**
	 * requestId to its in-flight Operation; an entry exists only between a successful `share`
	 * registration and its `finish` or `cancel`.
	 */
	private val active = mutableMapOf<String, Operation>()
	/**
	 * Ensures `initConfig` runs once per process; later calls of `prepare` reuse the first client
	 * key.
	 */
	private var initialized = false
	/**
	 * 10 × 60 × 1000 = 600,000 ms before an unanswered grant is revoked.
	 */
	private const val URI_GRANT_TTL_MS = 10 * 60 * 1000L
	private const val LATE_PENDING_LIMIT = 16
	/**
	 * requestId to the URI whose read permission is currently granted; removing the entry is what
	 * marks the grant as revoked.
	 */
	private val pendingGrants = mutableMapOf<String, Uri>()
	/**
	 * requestId to the delayed revoke Runnable posted on `mainHandler`, kept so it can be removed
	 * again.
	 */
	private val grantExpiry = mutableMapOf<String, Runnable>()
	private val mainHandler = Handler(Looper.getMainLooper())
	// 监听未注册时暂存晚到的分享结果，最多 LATE_PENDING_LIMIT 条，超出丢弃最早的
	private val pendingLate = ArrayDeque<LateShareEvent>()
	/**
	 * Set and flushed under the lock, but `emitLate` invokes it outside the lock.
	 */
	@Volatile
	private var lateListener: ((String, String, String) -> Unit)? = null

	// 登记晚到结果监听，并冲刷已暂存的结果
	fun setLateResultListener(listener: ((String, String, String) -> Unit)?) {
		synchronized(lock) {
			lateListener = listener
			if (listener == null) return@synchronized
			// Queued events are delivered oldest first while the lock is still held, so a
			// concurrent `emitLate` cannot slip between them.
			while (pendingLate.isNotEmpty()) {
				val next = pendingLate.removeFirst()
				listener.invoke(next.requestId, next.status, next.code)
			}
		}
	}

	fun prepare(activity: Activity, clientKey: String): Map<String, Any> {
		synchronized(lock) {
			val key = clientKey.trim()
			if (key.isEmpty()) return mapOf("ready" to false, "code" to "CONFIG_MISSING")
			// Only the first call configures the SDK; the availability check below runs on every
			// call.
			if (!this.initialized) {
				DouYinOpenApiFactory.initConfig(
					DouYinOpenSDKConfig.Builder()
						.context(activity.applicationContext)
						.clientKey(key)
						.hostInfoService(ShareOnlyHostInfo())
						.autoStartTracker(true)
						.build()
				)
				this.initialized = true
			}
			val api = DouYinOpenApiFactory.create(activity)
			// All three must return true; a null api fails the first check and short-circuits the
			// others.
			if (
				api?.isAppInstalled() != true ||
				api.isAppSupportShare() != true ||
				api.isShareSupportFileProvider() != true
			) {
				return mapOf("ready" to false, "code" to "APP_UNAVAILABLE")
			}
			return mapOf("ready" to true)
		}
	}

	/**
	 * Removes the Operation before revoking, so a `finish` racing with it finds nothing and
	 * `complete` fires only here; if the share already finished, only the grant is revoked.
	 */
	fun cancel(activity: Activity, requestId: String) {
		val operation = synchronized(lock) { active.remove(requestId) }
		this.revokeGrant(activity, requestId)
		operation?.complete?.invoke("cancelled", "USER_CANCELLED")
	}

	// 取消 requestId 对应的 TTL 撤销定时器
	private fun cancelGrantExpiry(requestId : String){
		val pending = synchronized(lock) { grantExpiry.remove(requestId) } ?: return
		this.mainHandler.removeCallbacks(pending)
	}

	// 分享结果回调丢失时，超 TTL 强制 revoke，避免无限期授权
	private fun scheduleGrantExpiry(activity : Activity, requestId : String){
		this.cancelGrantExpiry(requestId)
		// Captures this activity, so the revoke runs against it even if the TTL fires after it is
		// gone.
		val pending = Runnable { this.revokeGrant(activity, requestId) }
		synchronized(lock) { grantExpiry[requestId] = pending }
		this.mainHandler.postDelayed(pending, this.URI_GRANT_TTL_MS)
	}

	/**
	 * Idempotent: the timer is cleared first, and a second call finds no URI and returns.
	 */
	internal fun revokeGrant(activity : Activity, requestId : String){
		this.cancelGrantExpiry(requestId)
		val uri = synchronized(lock) { pendingGrants.remove(requestId) } ?: return
		try {
			activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
		} catch (_: SecurityException) {
			// 撤销失败时忽略，登记已移除
		}
	}

	// 回调中无法确定 requestId 时，兜底撤销所有授权
	internal fun revokeAllGrants(activity : Activity){
		val keys = synchronized(lock) {
			(grantExpiry.keys + pendingGrants.keys).toList()
		}
		// A requestId can sit in both maps, so `distinct` avoids revoking it twice.
		for (key in keys.distinct()) this.revokeGrant(activity, key)
	}

	private fun finish(requestId : String, operation : Operation, status : String, code : String = ""){
		val should = synchronized(lock) {
			// Identity comparison, so each Operation completes at most once even if `cancel` and
			// several failure paths reach it.
			if (active[requestId] !== operation) return@synchronized false
			active.remove(requestId)
			true
		}
		// 仅当 operation 仍是该 requestId 的当前登记项时回调一次
		if (should) operation.complete(status, code)
	}

	private class Operation(val complete : (String, String) -> Unit)

	/**
	 * Results without a requestId are dropped because the listener could not match them.
	 */
	private fun emitLate(requestId : String, status : String, code : String = ""){
		if (requestId.isEmpty()) return
		val listener = synchronized(lock) {
			if (lateListener == null) {
				// This is a bounded FIFO: with LATE_PENDING_LIMIT events already queued, the next one
				// drops the oldest and the size stays at the limit.
				if (pendingLate.size >= LATE_PENDING_LIMIT) pendingLate.removeFirst()
				pendingLate.addLast(LateShareEvent(requestId, status, code))
				return@synchronized null
			} else {
				this.lateListener
			}
		}
		/**
		 * A registered listener is called on the caller's thread after the lock is released.
		 */
		listener?.invoke(requestId, status, code)
	}

	internal fun handleShareCallback(activity : Activity, resp : BaseResp?, fallbackRequestId : String){
		// `buildShareRequest` stores the requestId in `mState`, so the response's `state` normally
		// identifies it; a blank state falls back to the caller-supplied id.
		val resolvedRequestId = (resp as? Share.Response)?.state?.trim().orEmpty().ifEmpty { fallbackRequestId.trim() }
		val (status, code) = this.mapShareCallback(resp, resp as? Share.Response)
		if (resolvedRequestId.isNotEmpty()) {
			this.emitLate(resolvedRequestId, status, code)
			this.revokeGrant(activity, resolvedRequestId)
		} else {
			// 无法恢复 requestId 时，至少把所有 grant 撤掉，不让授权残留
			this.revokeAllGrants(activity)
		}
	}

	private fun mapShareCallback(resp: BaseResp?, share: Share.Response?): Pair<String, String> {
		if (resp == null) return Pair("failed", "SDK_REJECTED")
		// Order matters: cancel is tested before success, so a response with `isCancel` true maps
		// to cancelled even when errorCode is 0. With errorCode -4 and no success flag, the result
		// is failed/PERMISSION_DENIED.
		return if (resp.isCancel || share?.errorCode == -2) Pair("cancelled", "USER_CANCELLED")
		else if (resp.isSuccess || share?.errorCode == 0) Pair("returned", "")
		else if (share?.errorCode == -4) Pair("failed", "PERMISSION_DENIED")
		else if (share?.errorCode == -5) Pair("failed", "MEDIA_UNSUPPORTED")
		else Pair("failed", "SDK_REJECTED")
	}

	private fun resolveShareUri(activity: Activity, mediaReference: String): Uri? {
		var path = mediaReference.trim()
		// A content URI is passed through without any file checks.
		if (path.startsWith("content://")) return Uri.parse(path)
		if (path.startsWith("file://")) path = Uri.parse(path).path ?: ""
		val file = File(path)
		// Empty, unreadable or missing files are rejected before any grant is made.
		if (!file.isFile || !file.canRead() || file.length() <= 0L) return null
		// The authority is the package name plus ".hv.douyin.fileprovider". A file outside the
		// provider's configured paths makes this throw IllegalArgumentException, which `share`
		// maps to LOCAL_FILE_INVALID.
		return FileProvider.getUriForFile(
			activity,
			"${activity.packageName}.hv.douyin.fileprovider",
			file
		)
	}

	// 查询是否支持直达发布页；抛错即视为不支持
	private fun probePublishSupport(api: DouYinOpenApi): Boolean {
		return try {
			api.isAppSupportShareToPublish()
		} catch (_: Exception) {
			false
		}
	}

	// JS 层传 number 或 number-like 包装；统一转 Int 用于 TitleObject 坐标，遇到非数字返回 null
	private fun toHashtagStarts(hashtagStarts: ArrayList<*>): List<Int>? {
		val out = ArrayList<Int>(hashtagStarts.size)
		for (raw: Any? in hashtagStarts) {
			// A Double 3.7 becomes 3 by truncation; a null or String element makes the whole list
			// null.
			if (raw is Int) out.add(raw)
			else if (raw is Number) out.add(raw.toInt())
			else return null
		}
		return out
	}

	// 标题与话题标记分别写入 TitleObject，负的起始位置按 0 处理
	private fun buildTitleObject(titleCopy: String, hashtagTexts: List<String>, hashtagStarts: List<Int>): TitleObject? {
		// Returning null means the request goes out without a title.
		if (hashtagTexts.size != hashtagStarts.size) return null
		if (titleCopy.isEmpty() && hashtagTexts.isEmpty()) return null
		val titleObject = TitleObject()
		if (titleCopy.isNotEmpty()) titleObject.title = titleCopy
		for (index in hashtagTexts.indices) {
			val marker = HashtagTitleMarker()
			marker.name = hashtagTexts[index]
			var start = hashtagStarts[index]
			// For example, a start of -3 is sent as 0.
			if (start < 0) start = 0
			marker.start = start
			titleObject.addMarker(marker)
		}
		return titleObject
	}

	// 构造分享请求；带标题时附上 ShareParam 并启用新版分享
	private fun buildShareRequest(requestId: String, media: MediaContent, shareToPublish: Boolean, titleObject: TitleObject?): Share.Request {
		val request = Share.Request()
		// This is the requestId that later comes back as the response `state`.
		request.mState = requestId
		request.mMediaContent = media
		request.shareToPublish = shareToPublish
		request.callerLocalEntry = HvDouyinShareEntryActivity::class.java.canonicalName
		if (titleObject != null) {
			request.shareParam = ShareParam().apply { this.titleObject = titleObject }
			// `newShare` is set only together with `shareParam`, which is also how the retry check
			// recognises a titled request.
			request.newShare = true
		}
		return request
	}

	/**
	 * `complete` fires exactly once per registered Operation with (status, code), or immediately
	 * without registration for a duplicate requestId.
	 */
	fun share(activity: Activity, requestId: String, mediaReference: String, titleCopy: String, hashtagTexts: ArrayList<String>, hashtagStarts: ArrayList<*>, onSubmitting: () -> Unit, complete: (String, String) -> Unit) {
		val operation = Operation(complete)
		synchronized(lock) {
			// A duplicate id is rejected without touching the existing Operation, which still
			// completes on its own.
			if (active.containsKey(requestId)) {
				complete("failed", "SDK_REJECTED")
				return
			}
			active[requestId] = operation
		}
		// Cheap validation runs on the calling thread; media and app checks need the UI thread.
		if (hashtagTexts.size != hashtagStarts.size) {
			this.finish(requestId, operation, "failed", "SDK_REJECTED")
			return
		}
		val hashtagStartsInt = this.toHashtagStarts(hashtagStarts)
		if (hashtagStartsInt == null || hashtagStartsInt.size != hashtagTexts.size) {
			this.finish(requestId, operation, "failed", "SDK_REJECTED")
			return
		}
		activity.runOnUiThread {
			synchronized(lock) {
				// A `cancel` that ran before this block leaves nothing to do.
				if (active[requestId] !== operation) return@runOnUiThread
				try {
					val uri = this.resolveShareUri(activity, mediaReference)
					if (uri == null) {
						this.finish(requestId, operation, "failed", "LOCAL_FILE_INVALID")
						return@runOnUiThread
					}
					val api = DouYinOpenApiFactory.create(activity)
					if (
						api?.isAppInstalled() != true ||
						api.isAppSupportShare() != true ||
						api.isShareSupportFileProvider() != true
					) {
						this.finish(requestId, operation, "failed", "APP_UNAVAILABLE")
						return@runOnUiThread
					}
					val targetApps = arrayOf(
						"com.ss.android.ugc.aweme",
						"com.ss.android.ugc.aweme.lite",
						"com.ss.android.ugc.live"
					)
					var granted = false
					// Each target is tried independently; one successful grant is enough to
					// continue.
					for (target in targetApps) {
						try {
							activity.grantUriPermission(target, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
							granted = true
						} catch (_: SecurityException) {
						}
					}
					if (!granted) {
						this.finish(requestId, operation, "failed", "PERMISSION_DENIED")
						return@runOnUiThread
					}
					// grant 成功后登记，失败分支或 TTL 到期时撤销
					this.pendingGrants[requestId] = uri
					// The SDK receives the content URI string, not the file path.
					val video = VideoObject()
					video.mVideoPaths = arrayListOf(uri.toString())
					val content = MediaContent()
					content.mMediaObject = video
					// 支持直达发布时带标题发起，否则发起无标题请求
					val usePublish = this.probePublishSupport(api)
					// Without publish support the title and hashtags are dropped entirely.
					val primary = if (usePublish) {
						this.buildShareRequest(requestId, content, true, this.buildTitleObject(titleCopy, hashtagTexts, hashtagStartsInt))
					} else {
						this.buildShareRequest(requestId, content, false, null)
					}
					onSubmitting()
					// If `onSubmitting` removed this Operation (for example via `cancel`), nothing
					// is submitted and the grant is left to that path.
					if (active[requestId] !== operation) return@runOnUiThread
					// share() 返回 false 表示请求未被接受
					var accepted = api.share(primary)
					// 带标题的请求被拒时，以无标题请求重试一次，仍失败才 SDK_REJECTED
					if (!accepted && primary.shareParam != null) {
						val retry = this.buildShareRequest(requestId, content, false, null)
						accepted = api.share(retry)
					}
					// A rejected request gets no TTL timer because its grant is revoked here at
					// once.
					if (!accepted) {
						this.revokeGrant(activity, requestId)
					} else {
						// An accepted request keeps its grant until handleShareCallback revokes
						// it. If that callback never arrives, URI_GRANT_TTL_MS (10 minutes) revokes
						// it instead.
						this.scheduleGrantExpiry(activity, requestId)
					}
					// handed-off 仅表示已交给抖音，不代表最终分享成功
					this.finish(requestId, operation, if (accepted) "handed-off" else "failed", if (accepted) "" else "SDK_REJECTED")
				} catch (_: SecurityException) {
					// Every exception path revokes first; with no grant yet registered, the revoke
					// is a no-op.
					this.revokeGrant(activity, requestId)
					this.finish(requestId, operation, "failed", "PERMISSION_DENIED")
				} catch (_: IllegalArgumentException) {
					this.revokeGrant(activity, requestId)
					this.finish(requestId, operation, "failed", "LOCAL_FILE_INVALID")
				} catch (_: Exception) {
					this.revokeGrant(activity, requestId)
					this.finish(requestId, operation, "failed", "SDK_REJECTED")
				}
			}
		}
	}
}

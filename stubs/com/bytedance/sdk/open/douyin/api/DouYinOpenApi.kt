// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call. It talks to the Douyin app on the device with Intents of its own protocol, below.
package com.bytedance.sdk.open.douyin.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.aweme.share.Share

class DouYinOpenApi(private val activity: Activity, private val config: DouYinOpenSDKConfig) {
    companion object {
        const val DOUYIN_PACKAGE = "com.ss.android.ugc.aweme"
        /** The action that the Douyin app's share activity answers to. */
        const val ACTION_SHARE = "$DOUYIN_PACKAGE.open.SHARE"
        /** Lowest version codes of the Douyin app that take FileProvider URIs, and share to publish. */
        const val FILE_PROVIDER_MIN_VERSION = 2
        const val SHARE_TO_PUBLISH_MIN_VERSION = 3
        const val TYPE_SHARE_RESPONSE = 4
        const val KEY_STATE = "_aweme_open_sdk_params_state"
        const val KEY_TYPE = "_aweme_open_sdk_params_type"
        const val KEY_ERROR_CODE = "_aweme_open_sdk_params_error_code"
        const val KEY_CLIENT_KEY = "_aweme_open_sdk_params_client_key"
        const val KEY_CALLER_PACKAGE = "_aweme_open_sdk_params_caller_package"
        const val KEY_CALLER_LOCAL_ENTRY = "_aweme_open_sdk_params_caller_local_entry"
        const val KEY_VIDEO_PATHS = "_aweme_open_sdk_params_video_paths"
        const val KEY_SHARE_TO_PUBLISH = "_aweme_open_sdk_params_share_to_publish"
        const val KEY_NEW_SHARE = "_aweme_open_sdk_params_new_share"
        const val KEY_TITLE = "_aweme_open_sdk_params_title"
        const val KEY_HASHTAG_NAMES = "_aweme_open_sdk_params_hashtag_names"
        const val KEY_HASHTAG_STARTS = "_aweme_open_sdk_params_hashtag_starts"
    }

    @Suppress("DEPRECATION")
    private fun douyinVersion(): Int? = try {
        activity.packageManager.getPackageInfo(DOUYIN_PACKAGE, 0).versionCode
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private fun shareIntent() = Intent(ACTION_SHARE).setPackage(DOUYIN_PACKAGE)

    fun isAppInstalled(): Boolean = douyinVersion() != null

    fun isAppSupportShare(): Boolean = activity.packageManager.resolveActivity(shareIntent(), 0) != null

    fun isShareSupportFileProvider(): Boolean = (douyinVersion() ?: 0) >= FILE_PROVIDER_MIN_VERSION

    fun isAppSupportShareToPublish(): Boolean = (douyinVersion() ?: 0) >= SHARE_TO_PUBLISH_MIN_VERSION

    /** Sends the request to the Douyin app; false when the app can't take it. */
    fun share(request: Share.Request): Boolean {
        val paths = request.mMediaContent?.mMediaObject?.mVideoPaths
        if (paths.isNullOrEmpty() || !isAppSupportShare()) return false
        if (request.shareToPublish && !isAppSupportShareToPublish()) return false
        val intent = shareIntent()
            .putExtra(KEY_STATE, request.mState)
            .putExtra(KEY_CLIENT_KEY, config.clientKey)
            .putExtra(KEY_CALLER_PACKAGE, activity.packageName)
            .putExtra(KEY_CALLER_LOCAL_ENTRY, request.callerLocalEntry)
            .putStringArrayListExtra(KEY_VIDEO_PATHS, paths)
            .putExtra(KEY_SHARE_TO_PUBLISH, request.shareToPublish)
            .putExtra(KEY_NEW_SHARE, request.newShare)
        request.shareParam?.titleObject?.let { title ->
            intent.putExtra(KEY_TITLE, title.title)
                .putStringArrayListExtra(KEY_HASHTAG_NAMES, ArrayList(title.markers.map { it.name.orEmpty() }))
                .putIntegerArrayListExtra(KEY_HASHTAG_STARTS, ArrayList(title.markers.map { it.start }))
        }
        return try {
            activity.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Reads the Douyin app's answer into a Share.Response for onResp; an answer that it can't read
     * goes to onErrorIntent. False for an intent that is no answer of the SDK.
     */
    fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean {
        val extras = intent?.extras ?: return false
        if (!extras.containsKey(KEY_TYPE)) return false
        if (extras.getInt(KEY_TYPE) != TYPE_SHARE_RESPONSE || !extras.containsKey(KEY_ERROR_CODE)) {
            handler?.onErrorIntent(intent)
            return true
        }
        val response = Share.Response()
        response.state = extras.getString(KEY_STATE)
        response.errorCode = extras.getInt(KEY_ERROR_CODE)
        handler?.onResp(response)
        return true
    }
}

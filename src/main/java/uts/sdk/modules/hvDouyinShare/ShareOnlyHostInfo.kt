/*
 * Implements the host-info interface the imported SDK requires. Every identifier answers with an
 * empty string and extra info with null, so this service reports no device or app details.
 */
package uts.sdk.modules.hvDouyinShare

import android.util.SparseArray

import com.bytedance.sdk.open.aweme.core.OpenHostInfoService

internal class ShareOnlyHostInfo : OpenHostInfoService {
    override fun getDeviceId(): String = ""
    override fun getChannel(): String = ""
    override fun getAppId(): String = ""
    override fun getAppName(): String = ""
    override fun getUpdateVersionCode(): String = ""
    override fun getVersionCode(): String = ""
    override fun getVersionName(): String = ""
    override fun getInstallId(): String = ""
    override fun extraInfo(): SparseArray<String>? = null
}

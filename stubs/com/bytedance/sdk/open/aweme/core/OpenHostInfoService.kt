// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.core

import android.util.SparseArray

interface OpenHostInfoService {
    fun getDeviceId(): String
    fun getChannel(): String
    fun getAppId(): String
    fun getAppName(): String
    fun getUpdateVersionCode(): String
    fun getVersionCode(): String
    fun getVersionName(): String
    fun getInstallId(): String
    fun extraInfo(): SparseArray<String>?
}

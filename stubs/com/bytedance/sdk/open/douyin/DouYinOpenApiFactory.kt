// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.douyin

import android.app.Activity
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

object DouYinOpenApiFactory {
    @Volatile
    private var config: DouYinOpenSDKConfig? = null

    fun initConfig(config: DouYinOpenSDKConfig) {
        this.config = config
    }

    /** Null until initConfig has run. */
    fun create(activity: Activity): DouYinOpenApi? = config?.let { DouYinOpenApi(activity, it) }
}

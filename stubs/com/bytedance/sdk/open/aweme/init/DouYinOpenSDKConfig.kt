// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.init

import android.content.Context
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService

class DouYinOpenSDKConfig private constructor(
    val context: Context?,
    val clientKey: String,
    val hostInfoService: OpenHostInfoService?,
    val autoStartTracker: Boolean
) {
    class Builder {
        private var context: Context? = null
        private var clientKey = ""
        private var hostInfoService: OpenHostInfoService? = null
        private var autoStartTracker = false

        fun context(context: Context) = apply { this.context = context }

        fun clientKey(clientKey: String) = apply { this.clientKey = clientKey }

        fun hostInfoService(service: OpenHostInfoService) = apply { this.hostInfoService = service }

        fun autoStartTracker(autoStart: Boolean) = apply { this.autoStartTracker = autoStart }

        fun build() = DouYinOpenSDKConfig(context, clientKey, hostInfoService, autoStartTracker)
    }
}

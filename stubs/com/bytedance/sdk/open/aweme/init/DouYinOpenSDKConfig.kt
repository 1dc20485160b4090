// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call. It keeps the client key alone: it sends no host info and starts no tracker.
package com.bytedance.sdk.open.aweme.init

import android.content.Context
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService

class DouYinOpenSDKConfig private constructor(val clientKey: String) {
    class Builder {
        private var clientKey = ""

        fun context(context: Context) = this

        fun clientKey(clientKey: String) = apply { this.clientKey = clientKey }

        fun hostInfoService(service: OpenHostInfoService) = this

        fun autoStartTracker(autoStart: Boolean) = this

        fun build() = DouYinOpenSDKConfig(clientKey)
    }
}

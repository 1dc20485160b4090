// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.common.handler

import android.content.Intent
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

interface IApiEventHandler {
    fun onReq(req: BaseReq?)

    fun onResp(resp: BaseResp?)

    /** An answer of the Douyin app that the SDK could not read. */
    fun onErrorIntent(intent: Intent?)
}

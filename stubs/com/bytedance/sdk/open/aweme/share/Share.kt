// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.share

import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.ShareParam
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

class Share {
    class Request : BaseReq() {
        /** Echoed back by the Douyin app as Response.state. */
        var mState: String? = null
        var mMediaContent: MediaContent? = null
        var shareToPublish: Boolean = false
        /** Class name of the caller's activity that the Douyin app answers to. */
        var callerLocalEntry: String? = null
        var shareParam: ShareParam? = null
        var newShare: Boolean = false
    }

    class Response : BaseResp() {
        var state: String? = null
    }
}

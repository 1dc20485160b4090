// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.common.model

open class BaseReq

open class BaseResp {
    /** The Douyin app's answer: 0 success, -2 cancelled by the user, other values errors. */
    var errorCode: Int = 0

    val isCancel: Boolean get() = errorCode == -2

    val isSuccess: Boolean get() = errorCode == 0
}

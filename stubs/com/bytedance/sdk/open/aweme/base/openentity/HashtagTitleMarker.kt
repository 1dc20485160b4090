// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.base.openentity

class HashtagTitleMarker {
    var name: String? = null
    var start: Int = 0
}

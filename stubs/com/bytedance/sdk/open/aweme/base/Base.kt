// Stand-in for part of the Douyin Open SDK, which no registry here serves: only the members that the
// modules call.
package com.bytedance.sdk.open.aweme.base

import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker

class VideoObject {
    var mVideoPaths: ArrayList<String>? = null
}

class MediaContent {
    var mMediaObject: VideoObject? = null
}

class TitleObject {
    var title: String? = null
    internal val markers = ArrayList<HashtagTitleMarker>()

    fun addMarker(marker: HashtagTitleMarker) {
        markers.add(marker)
    }
}

class ShareParam {
    var titleObject: TitleObject? = null
}

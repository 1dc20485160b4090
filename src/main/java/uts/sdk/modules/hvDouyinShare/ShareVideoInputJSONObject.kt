/*
 * Script-side shape of a share request. shareVideoByJs copies these fields into ShareVideoInput,
 * so both lateinit ids must be set first.
 */
package uts.sdk.modules.hvDouyinShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class ShareVideoInputJSONObject : UTSJSONObject() {
    open lateinit var requestId: String

    open lateinit var mediaReference: String

    open var titleCopy: String? = null

    open var hashtagTexts: UTSArray<String>? = null

    open var hashtagStarts: UTSArray<Number>? = null
}

/*
 * Share request in Kotlin form. shareVideo defaults a missing title to empty and missing hashtag
 * lists to empty arrays, and it requires both lists to have equal length.
 */
package uts.sdk.modules.hvDouyinShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ShareVideoInput (
    @field:JsonNotNull
    open var requestId: String,
    @field:JsonNotNull
    open var mediaReference: String,
    open var titleCopy: String? = null,
    open var hashtagTexts: UTSArray<String>? = null,
    open var hashtagStarts: UTSArray<Number>? = null,
) : UTSObject()

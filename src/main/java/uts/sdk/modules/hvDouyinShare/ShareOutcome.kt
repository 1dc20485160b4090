/*
 * Final outcome of one share, tied to its requestId; code is absent when the native callback
 * reports an empty code.
 */
package uts.sdk.modules.hvDouyinShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ShareOutcome (
    @field:JsonNotNull
    open var requestId: String,
    @field:JsonNotNull
    open var status: String,
    open var code: String? = null,
) : UTSObject()

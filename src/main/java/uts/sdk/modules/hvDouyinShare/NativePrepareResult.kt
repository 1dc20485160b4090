/*
 * Prepare result; prepareNativeShare sets code only when ready is false.
 */
package uts.sdk.modules.hvDouyinShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativePrepareResult (
    @field:JsonNotNull
    open var ready: Boolean = false,
    open var code: String? = null,
) : UTSObject()

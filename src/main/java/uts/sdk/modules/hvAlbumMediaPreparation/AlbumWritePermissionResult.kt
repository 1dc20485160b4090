/*
 * Result of a permission check: a status string and whether asking again is still possible.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AlbumWritePermissionResult(
    @property:JsonNotNull
    open var status: String,
    @property:JsonNotNull
    open var canRequestAgain: Boolean = false
) : UTSObject()

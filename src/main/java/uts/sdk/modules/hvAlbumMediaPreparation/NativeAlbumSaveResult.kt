/*
 * Save outcome returned to callers, field for field the native callback's status, albumSaved,
 * mediaReference and code.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeAlbumSaveResult(
    @property:JsonNotNull
    open var status: String,
    @property:JsonNotNull
    open var albumSaved: Boolean = false,
    @property:JsonNotNull
    open var mediaReference: String,
    @property:JsonNotNull
    open var code: String
) : UTSObject()

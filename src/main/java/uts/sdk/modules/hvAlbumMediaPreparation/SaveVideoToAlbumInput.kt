/*
 * Source path and requested file name for a single video save.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SaveVideoToAlbumInput(
    @property:JsonNotNull
    open var localPath: String,
    @property:JsonNotNull
    open var fileName: String
) : UTSObject()

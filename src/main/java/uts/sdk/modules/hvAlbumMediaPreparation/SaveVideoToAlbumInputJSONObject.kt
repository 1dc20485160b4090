/*
 * JSON-shaped save input, copied into SaveVideoToAlbumInput by saveVideoToAlbumByJs.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import io.dcloud.uts.UTSJSONObject

open class SaveVideoToAlbumInputJSONObject : UTSJSONObject() {
  open lateinit var localPath: String
  open lateinit var fileName: String
}

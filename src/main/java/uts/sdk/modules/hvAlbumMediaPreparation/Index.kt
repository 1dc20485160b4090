/*
 * Offers two asynchronous operations: checking or requesting storage permission, and saving a
 * video to the album. Each wraps its work in a UTSPromise whose shown code only calls resolve, so
 * failures come back as status values rather than rejections. The ByJs variants turn each promise
 * into a Deferred. saveVideoToAlbumByJs first copies the JSON input's fields into a
 * SaveVideoToAlbumInput.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import android.Manifest

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

/**
 * The storage permission that saving needs on API 23 through 28, asked through the UTSAndroid API.
 */
val LEGACY_WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE

/**
 * Resolves "restricted" when there is no activity. It resolves "granted" when no runtime check
 * applies or the permission is already held. Otherwise it resolves with the user's answer.
 */
fun ensureAlbumWritePermission(): UTSPromise<AlbumWritePermissionResult> {
  return UTSPromise<AlbumWritePermissionResult> { resolve, reject ->
    val activity = UTSAndroid.getUniActivity()
      ?: return@UTSPromise resolve(AlbumWritePermissionResult("restricted", false))
    if (!HvAlbumMediaPreparationNative.requiresLegacyWritePermission()) {
      resolve(AlbumWritePermissionResult("granted", false))
      return@UTSPromise
    }
    if (UTSAndroid.checkSystemPermissionGranted(activity, _uA(LEGACY_WRITE_PERMISSION))) {
      resolve(AlbumWritePermissionResult("granted", false))
      return@UTSPromise
    }
    UTSAndroid.requestSystemPermission(
      activity,
      _uA(LEGACY_WRITE_PERMISSION),
      { allRight, _ -> resolve(AlbumWritePermissionResult(if (allRight) "granted" else "denied", !allRight)) },
      { doNotAskAgain, _ -> resolve(AlbumWritePermissionResult("denied", !doNotAskAgain)) }
    )
  }
}

fun saveVideoToAlbum(input: SaveVideoToAlbumInput): UTSPromise<NativeAlbumSaveResult> {
  return UTSPromise<NativeAlbumSaveResult> { resolve, reject ->
    val activity = UTSAndroid.getUniActivity()
      ?: return@UTSPromise resolve(NativeAlbumSaveResult("failed", false, "", "album_save_failed"))
    // The path is made absolute here because the native layer opens it directly with File.
    val localPath = UTSAndroid.convert2AbsFullPath(input.localPath)
    HvAlbumMediaPreparationNative.saveVideoToAlbum(
      activity,
      localPath,
      input.fileName
    ) { status, albumSaved, mediaReference, code ->
      resolve(NativeAlbumSaveResult(status, albumSaved, mediaReference, code))
    }
  }
}

suspend fun ensureAlbumWritePermissionByJs(): Deferred<AlbumWritePermissionResult> {
  return ensureAlbumWritePermission().toDeferred()
}

suspend fun saveVideoToAlbumByJs(input: SaveVideoToAlbumInputJSONObject): Deferred<NativeAlbumSaveResult> {
  return saveVideoToAlbum(SaveVideoToAlbumInput(input.localPath, input.fileName)).toDeferred()
}

/*
 * Copies a readable local video file into the device's public Movies collection and reports the
 * outcome through a four-value callback on the UI thread. saveVideoToAlbum checks the file, the
 * name and the legacy storage permission on the calling thread, then does the copy on a new
 * background thread. On API 29 and up it inserts a pending MediaStore row, streams the bytes in
 * and publishes the row. Below that it writes into a subfolder of the public Movies directory and
 * asks the media scanner for a content URI. Each path ends in a SaveResult, which postResult
 * unpacks into the callback.
 */
package uts.sdk.modules.hvAlbumMediaPreparation

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object HvAlbumMediaPreparationNative {
  private const val VIDEO_MIME_TYPE = "video/mp4"

  /**
   * True only on API 23 through 28: below 23 there is no runtime check, and from 29
   * saveVideoToAlbum takes the MediaStore path instead.
   */
  fun requiresLegacyWritePermission(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
  }

  /**
   * Returns true whenever no runtime check applies, so only API 23 to 28 query the granted state;
   * it never prompts the user.
   */
  private fun hasLegacyWritePermission(activity: Activity): Boolean {
    if (!requiresLegacyWritePermission()) return true
    return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
      PackageManager.PERMISSION_GRANTED
  }

  fun saveVideoToAlbum(
    activity: Activity,
    localPath: String,
    fileName: String,
    complete: (String, Boolean, String, String) -> Unit
  ) {
    val sourceFile = File(localPath)
    // The name keeps only its last path segment, so "clips/a.mp4" becomes "a.mp4". A name of only
    // spaces trims to empty and is rejected.
    val safeFileName = File(fileName).name.trim()
    // A missing, unreadable or zero-length source, or a directory, fails at once with the generic
    // code, before any thread starts.
    if (!sourceFile.isFile || !sourceFile.canRead() || sourceFile.length() <= 0L || safeFileName.isEmpty()) {
      complete("failed", false, "", "album_save_failed")
      return
    }
    if (!hasLegacyWritePermission(activity)) {
      complete("failed", false, "", "album_save_failed")
      return
    }
    Thread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        postResult(activity, saveWithMediaStore(activity, sourceFile, safeFileName), complete)
      } else {
        saveToLegacyPublicMovies(activity, sourceFile, safeFileName) { result ->
          postResult(activity, result, complete)
        }
      }
    }.start()
  }

  /**
   * Switches to the activity's UI thread so the callback never runs on the worker or scanner
   * thread.
   */
  private fun postResult(activity: Activity, result: SaveResult, complete: (String, Boolean, String, String) -> Unit) {
    activity.runOnUiThread {
      complete(result.status, result.albumSaved, result.mediaReference, result.code)
    }
  }

  /**
   * Never throws to the caller: any exception, including the IOExceptions raised here to mark a
   * failed step, reaches the catch, which deletes the half-written row.
   */
  private fun saveWithMediaStore(activity: Activity, sourceFile: File, fileName: String): SaveResult {
    val resolver = activity.contentResolver
    var uri: Uri? = null
    try {
      val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Video.Media.MIME_TYPE, VIDEO_MIME_TYPE)
        put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/SampleStudio")
        // IS_PENDING 1 keeps the entry hidden until the bytes are written and the later update
        // clears the flag.
        put(MediaStore.Video.Media.IS_PENDING, 1)
      }
      uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("MediaStore insert failed")
      // A null stream counts as a failure; use closes both streams before the row is published.
      resolver.openOutputStream(uri, "w")
        ?.use { output -> FileInputStream(sourceFile).use { input -> input.copyTo(output) } }
        ?: throw IOException("MediaStore output unavailable")
      val publishValues = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
      // Zero updated rows means the entry was never published, so it is handled like any other
      // failure and deleted.
      if (resolver.update(uri, publishValues, null, null) <= 0) {
        throw IOException("MediaStore publish failed")
      }
      val reference = uri.toString()
      return if (Uri.parse(reference)?.scheme == "content") {
        SaveResult("saved", true, reference, "")
      } else {
        throw IOException("MediaStore URI is not content")
      }
    } catch (_: Exception) {
      // Drop the incomplete MediaStore entry
      if (uri != null) {
        try {
          resolver.delete(uri, null, null)
        } catch (_: Exception) {
        }
      }
      return SaveResult("failed", false, "", "album_save_failed")
    }
  }

  /**
   * Reports through its own callback because the content URI arrives asynchronously from the media
   * scanner.
   */
  private fun saveToLegacyPublicMovies(
    activity: Activity,
    sourceFile: File,
    fileName: String,
    complete: (SaveResult) -> Unit
  ) {
    val moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
    val targetDirectory = File(moviesDirectory, "SampleStudio")
    // A mkdirs failure matters only when the folder is missing; a path that exists but is a file
    // fails the next check.
    if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
      complete(SaveResult("failed", false, "", "album_save_failed"))
      return
    }
    if (!targetDirectory.isDirectory) {
      complete(SaveResult("failed", false, "", "album_save_failed"))
      return
    }
    // A unique name keeps an earlier file from being overwritten.
    val targetFile = uniqueTargetFile(targetDirectory, fileName)
    try {
      FileInputStream(sourceFile).use { input ->
        FileOutputStream(targetFile).use { output -> input.copyTo(output) }
      }
    } catch (_: Exception) {
      // Removes a partial copy so no broken file stays in Movies.
      targetFile.delete()
      complete(SaveResult("failed", false, "", "album_save_failed"))
      return
    }
    try {
      // The file is already in place at this point, so scanner failures report albumSaved true,
      // with status "failed" and code media_reference_unavailable.
      MediaScannerConnection.scanFile(
        activity,
        arrayOf(targetFile.absolutePath),
        arrayOf(VIDEO_MIME_TYPE)
      ) { _, uri ->
        if (uri?.scheme == "content") {
          complete(SaveResult("saved", true, uri.toString(), ""))
        } else {
          complete(SaveResult("failed", true, "", "media_reference_unavailable"))
        }
      }
    } catch (_: Exception) {
      complete(SaveResult("failed", true, "", "media_reference_unavailable"))
    }
  }

  /**
   * With "a.mp4" and "a-1.mp4" present, index 2 gives "a-2.mp4". A name with no extension such as
   * "clip" becomes "clip-1". The loop stops at the first free name.
   */
  private fun uniqueTargetFile(directory: File, requestedName: String): File {
    val firstTarget = File(directory, requestedName)
    if (!firstTarget.exists()) return firstTarget
    val extension = firstTarget.extension
    val nameWithoutExtension = firstTarget.nameWithoutExtension
    var index = 1
    while (true) {
      val candidate = if (extension.isEmpty()) {
        "$nameWithoutExtension-$index"
      } else {
        "$nameWithoutExtension-$index.$extension"
      }
      val candidateFile = File(directory, candidate)
      if (!candidateFile.exists()) return candidateFile
      index += 1
    }
  }

  /**
   * Holds the four callback arguments in the order the callback takes them.
   */
  private data class SaveResult(
    val status: String,
    val albumSaved: Boolean,
    val mediaReference: String,
    val code: String
  )
}

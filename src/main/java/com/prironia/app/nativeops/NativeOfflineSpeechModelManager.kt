/*
 * Downloads, checks and installs an offline speech model zip into the app's private files
 * directory. enqueueDownload hands the zip to the system DownloadManager and records the download
 * id, expected SHA-256 and version in shared preferences. completeDownload and
 * installPendingDownloadIfReady later look up that id, find the finished file, pass it to
 * installPackage and then clear those preferences. The installDownloadedPackageIfReady overloads
 * instead scan download directories for matching zips, and skip the scan while a recorded download
 * is still pending, running or paused. installPackage checks the hash, unzips into a temporary
 * directory, finds the folder holding am/final.mdl and moves it to vosk-model.
 */
package com.prironia.app.nativeops

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.prironia.app.BuildConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NativeOfflineSpeechModelManager {
  internal const val PREFS_NAME = "prironia_prefs"
  internal const val PREF_VOSK_MODEL_DOWNLOAD_ID = "vosk_model_download_id"
  private const val PREF_VOSK_MODEL_EXPECTED_SHA = "vosk_model_expected_sha"
  private const val PREF_VOSK_MODEL_VERSION = "vosk_model_version"
  private const val VOSK_MODEL_ZIP_NAME = "vosk-model-small-cn-0.22.zip"
  /**
   * Size floor below which a zip counts as incomplete, unless it already holds an am/final.mdl
   * entry.
   */
  private const val MIN_MODEL_ZIP_BYTES = 1_000_000L
  private const val TAG = "TigexingOfflineModel"

  fun modelDir(filesDir: File): File = File(filesDir, "vosk-model")

  /**
   * The presence of am/final.mdl is the only installed test, and installPackage uses it to confirm
   * that its move worked.
   */
  fun isInstalled(filesDir: File): Boolean =
    File(modelDir(filesDir), "am/final.mdl").exists()

  fun enqueueDownload(context: Context, model: NativeOfflineSpeechModel): Long {
    // The zip goes to the app-specific external Downloads directory under the fixed zip name, so
    // the directory scan and the fallback in completeDownload can find it by that name.
    val request = DownloadManager.Request(Uri.parse(model.downloadUrl))
      .setTitle("提个醒离线语音包")
      .setDescription("下载完成后将自动导入本地语音模型")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setAllowedOverMetered(true)
      .setAllowedOverRoaming(true)
      .setDestinationInExternalFilesDir(
        context,
        Environment.DIRECTORY_DOWNLOADS,
        VOSK_MODEL_ZIP_NAME,
      )

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
      ?: throw IllegalStateException("系统下载服务不可用")
    val downloadId = manager.enqueue(request)
    // Storing the id replaces any earlier pending id, so only the latest enqueued download is
    // matched afterwards.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putLong(PREF_VOSK_MODEL_DOWNLOAD_ID, downloadId)
      .putString(PREF_VOSK_MODEL_EXPECTED_SHA, model.sha256)
      .putString(PREF_VOSK_MODEL_VERSION, model.version)
      .apply()
    return downloadId
  }

  /**
   * Returns false when downloadId is not the recorded one or has not yet succeeded. A failed
   * status clears the recorded id, so hasManagedDownloadInProgress stops blocking directory scans,
   * and then throws with the DownloadManager reason code.
   */
  fun completeDownload(context: Context, downloadId: Long): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val pendingId = prefs.getLong(PREF_VOSK_MODEL_DOWNLOAD_ID, -1L)
    if (pendingId != downloadId) return false

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
      ?: throw IllegalStateException("系统下载服务不可用")
    val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
    cursor.use {
      if (it == null || !it.moveToFirst()) return false
      val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      if (status == DownloadManager.STATUS_FAILED) {
        val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
        prefs.edit().remove(PREF_VOSK_MODEL_DOWNLOAD_ID).apply()
        throw IllegalStateException("离线语音包下载失败：$reason")
      }
      if (status != DownloadManager.STATUS_SUCCESSFUL) return false
      // Only file: URIs become paths. Any other URI, or a path that no longer exists, falls back
      // to the fixed zip name in the app's external Downloads directory.
      val localUri = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        ?.takeIf { uri -> uri.startsWith("file:") }
      val downloadedFile = localUri
        ?.let { uri -> File(Uri.parse(uri).path.orEmpty()) }
        ?.takeIf { file -> file.exists() }
        ?: File(
          context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
          VOSK_MODEL_ZIP_NAME,
        )
      // An empty stored hash makes installPackage skip verification.
      val expectedSha = prefs.getString(PREF_VOSK_MODEL_EXPECTED_SHA, "").orEmpty()
      installPackage(context.filesDir, downloadedFile, expectedSha)
      // Preferences are cleared only after installPackage returns. If it throws, the id stays, so
      // a later call can retry.
      prefs.edit()
        .remove(PREF_VOSK_MODEL_DOWNLOAD_ID)
        .remove(PREF_VOSK_MODEL_EXPECTED_SHA)
        .remove(PREF_VOSK_MODEL_VERSION)
        .apply()
      return true
    }
  }

  /**
   * Handles whatever download id is stored. Unlike completeDownload, a failed status returns false
   * instead of throwing, and a missing file: URI also gives false. The default of -1, or 0, means
   * nothing is pending.
   */
  fun installPendingDownloadIfReady(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val downloadId = prefs.getLong(PREF_VOSK_MODEL_DOWNLOAD_ID, -1L)
    if (downloadId <= 0L) return false

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
      ?: throw IllegalStateException("系统下载服务不可用")
    val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
    cursor.use {
      if (it == null || !it.moveToFirst()) return false
      val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      if (status != DownloadManager.STATUS_SUCCESSFUL) return false
      val localUri = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        ?.takeIf { uri -> uri.startsWith("file:") }
        ?: return false
      val downloadedFile = File(Uri.parse(localUri).path.orEmpty())
      // Checking for a model entry first turns a zip without am/final.mdl into false rather than
      // an exception; a hash mismatch in installPackage still throws.
      if (!downloadedFile.exists() || !containsModelEntry(downloadedFile)) return false
      val expectedSha = prefs.getString(PREF_VOSK_MODEL_EXPECTED_SHA, "").orEmpty()
      installPackage(context.filesDir, downloadedFile, expectedSha)
      prefs.edit()
        .remove(PREF_VOSK_MODEL_DOWNLOAD_ID)
        .remove(PREF_VOSK_MODEL_EXPECTED_SHA)
        .remove(PREF_VOSK_MODEL_VERSION)
        .apply()
      return true
    }
  }

  fun installDownloadedPackageIfReady(context: Context): Boolean =
    installDownloadedPackageIfReady(
      context,
      NativeOfflineSpeechModel(
        VOSK_MODEL_ZIP_NAME.removeSuffix(".zip"),
        "",
        "",
        0L,
      ),
    )

  fun installDownloadedPackageIfReady(context: Context, model: NativeOfflineSpeechModel): Boolean {
    // While the recorded download is still active, the scan is skipped so that a zip still being
    // written is not imported.
    if (hasManagedDownloadInProgress(context)) return false
    val externalRoot = context.getExternalFilesDir(null)
    // With DIRECTORY_DOWNLOADS being "Download", the first two entries usually resolve to the same
    // path. distinctBy keeps that directory from being scanned twice.
    val downloadDirs = listOfNotNull(
      context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
      externalRoot?.resolve("Download"),
      externalRoot?.resolve("Downloads"),
    ).distinctBy { it.absolutePath }
    return downloadDirs.any { installDownloadedPackageIfReady(context.filesDir, it, model) }
  }

  fun installDownloadedPackageIfReady(filesDir: File, downloadDir: File?): Boolean =
    installDownloadedPackageIfReady(
      filesDir,
      downloadDir,
      NativeOfflineSpeechModel(
        VOSK_MODEL_ZIP_NAME.removeSuffix(".zip"),
        "",
        "",
        0L,
      ),
    )

  fun installDownloadedPackageIfReady(filesDir: File, downloadDir: File?, model: NativeOfflineSpeechModel): Boolean {
    val packages = findCompletedDownloadFiles(downloadDir, model)
    if (packages.isEmpty()) return false

    // Candidates are tried in the sorted order from findCompletedDownloadFiles, and any stops at
    // the first that installs. Each zip that fails is deleted so it is not retried.
    return packages.any { file ->
      runCatching {
        debugLog("Installing completed offline model zip=${file.absolutePath} size=${file.length()}")
        installPackage(filesDir, file, model.sha256)
      }.onFailure { error ->
        debugLog("Offline model zip import failed name=${file.name} error=${error.message}")
        if (!file.delete()) {
          debugLog("Unable to remove invalid offline model zip=${file.absolutePath}")
        }
      }.isSuccess
    }
  }

  /**
   * Throws IllegalStateException for a missing file, a hash mismatch, a missing am/final.mdl, or a
   * directory that cannot be created.
   */
  fun installPackage(filesDir: File, zipFile: File, expectedSha256: String = "") {
    if (!zipFile.exists()) throw IllegalStateException("离线语音包文件不存在")
    if (expectedSha256.isNotBlank()) {
      val actual = sha256(zipFile)
      // sha256 always yields lowercase hex, so lowercasing the expected value lets "AB12…" match
      // "ab12…".
      if (!actual.equals(expectedSha256.lowercase(), ignoreCase = false)) {
        throw IllegalStateException("离线语音包校验失败")
      }
    }

    val tmpDir = File(filesDir, "vosk-model.tmp")
    val normalizedDir = File(filesDir, "vosk-model.normalized")
    val targetDir = modelDir(filesDir)
    // Leftovers from an interrupted earlier run are cleared so their files do not mix with this
    // extraction.
    tmpDir.deleteRecursively()
    normalizedDir.deleteRecursively()
    // mkdirs also returns false when the directory already exists, hence the isDirectory check.
    if (!tmpDir.mkdirs() && !tmpDir.isDirectory) {
      throw IllegalStateException("无法创建临时模型目录")
    }

    unzip(zipFile, tmpDir)
    // A zip whose entries sit under a top-level folder, such as
    // vosk-model-small-cn-0.22/am/final.mdl, resolves root to that subfolder of tmpDir.
    val root = if (File(tmpDir, "am/final.mdl").exists()) {
      tmpDir
    } else {
      findNestedModelRoot(tmpDir) ?: throw IllegalStateException("离线语音包缺少 am/final.mdl")
    }

    // The previous model is removed before the move, so it is absent until the move completes.
    targetDir.deleteRecursively()
    // When a plain rename fails, for example across filesystems, children are moved one by one.
    if (!root.renameTo(targetDir)) {
      if (!targetDir.mkdirs() && !targetDir.isDirectory) {
        throw IllegalStateException("无法创建模型目录")
      }
      moveChildren(root, targetDir)
      root.deleteRecursively()
    }
    if (!isInstalled(filesDir)) throw IllegalStateException("离线语音包导入失败")
    // tmpDir is deleted again because a nested root leaves tmpDir and its other contents behind.
    zipFile.delete()
    tmpDir.deleteRecursively()
    normalizedDir.deleteRecursively()
  }

  /**
   * Runs on the IO dispatcher with an 8 s connect and 12 s read timeout. Any non-2xx status
   * throws, and the connection is closed in every case.
   */
  suspend fun fetchRecommendedModel(
    baseUrl: String = BuildConfig.PRIRONIA_BACKEND_BASE_URL,
  ): NativeOfflineSpeechModel = withContext(Dispatchers.IO) {
    val manifestUrl = NativeOfflineSpeechModelManifest.manifestUrl(baseUrl)
    val connection = URL(manifestUrl).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 8000
    connection.readTimeout = 12000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("User-Agent", "Tigexing/2.1.18")
    try {
      val status = connection.responseCode
      val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.bufferedReader()
        ?.use { it.readText() }
        .orEmpty()
      if (status !in 200..299) {
        throw IllegalStateException("模型清单获取失败: HTTP $status")
      }
      NativeOfflineSpeechModelManifest.parseRecommended(body)
    } finally {
      connection.disconnect()
    }
  }

  private fun unzip(zipFile: File, targetDir: File) {
    val targetRoot = targetDir.canonicalFile
    ZipInputStream(FileInputStream(zipFile).buffered()).use { zip ->
      while (true) {
        val entry = zip.nextEntry ?: break
        // Canonicalizing resolves ".." and symlinks before the check. Adding the separator to the
        // prefix stops a sibling such as vosk-model.tmp2 from passing.
        val outputFile = File(targetDir, entry.name).canonicalFile
        // Reject entries that would land outside the target directory.
        if (!outputFile.path.startsWith(targetRoot.path + File.separator)) {
          throw IllegalStateException("离线语音包路径不安全")
        }
        if (entry.isDirectory) {
          outputFile.mkdirs()
        } else {
          outputFile.parentFile?.mkdirs()
          FileOutputStream(outputFile).use { output ->
            zip.copyTo(output)
          }
        }
        zip.closeEntry()
      }
    }
  }

  /**
   * Depth-first search that returns the first match in listFiles order, or null when no directory
   * holds am/final.mdl.
   */
  private fun findNestedModelRoot(root: File): File? {
    if (File(root, "am/final.mdl").exists()) return root

    for (child in root.listFiles().orEmpty().filter { it.isDirectory }) {
      findNestedModelRoot(child)?.let { return it }
    }
    return null
  }

  private fun findCompletedDownloadFiles(downloadDir: File?, model: NativeOfflineSpeechModel): List<File> {
    if (downloadDir == null || !downloadDir.isDirectory) {
      debugLog("No offline model download dir: ${downloadDir?.absolutePath}")
      return emptyList()
    }
    val prefix = VOSK_MODEL_ZIP_NAME.removeSuffix(".zip")

    // This pass only logs .zip candidates, and the filtering below lists the directory again.
    downloadDir.listFiles().orEmpty()
      .filter { it.name.endsWith(".zip") }
      .forEach {
        debugLog("Offline model candidate name=${it.name} size=${it.length()} expected=${model.sizeBytes} readable=${it.canRead()}")
      }

    // Example: a 500 KB file "vosk-model-small-cn-0.22 (1).zip" holding am/final.mdl passes, while
    // the same file without it fails. With sizeBytes at 40 MB, a 30 MB zip without the entry
    // fails. The exact fixed name sorts first, then the newest file.
    return downloadDir.listFiles().orEmpty()
      .filter { file ->
        val hasEntry = file.length() > 0L &&
          containsModelEntry(file)
        // Small or short files are accepted only when they already hold a model.
        val ready = file.isFile &&
          file.name.startsWith(prefix) &&
          file.name.endsWith(".zip") &&
          !(file.length() < MIN_MODEL_ZIP_BYTES && !hasEntry) &&
          !(model.sizeBytes > 0L && file.length() < model.sizeBytes && !hasEntry)
        if (file.name.endsWith(".zip")) {
          debugLog("Offline model candidate ready=$ready name=${file.name}")
        }
        ready
      }
      .sortedWith(
        compareByDescending<File> { it.name == VOSK_MODEL_ZIP_NAME }
          .thenByDescending { it.lastModified() },
      )
  }

  private fun debugLog(message: String) {
    // runCatching keeps a throwing Log, as in local JVM unit tests, from interrupting
    // installation.
    runCatching { Log.d(TAG, message) }
  }

  /**
   * An unreadable or non-zip file yields false, and the endsWith test also matches am/final.mdl
   * nested under folders.
   */
  private fun containsModelEntry(file: File): Boolean =
    runCatching {
      ZipFile(file).use { zip ->
        zip.entries().asSequence().any { !it.isDirectory && it.name.endsWith("am/final.mdl") }
      }
    }.getOrDefault(false)

  /**
   * Tries a rename first and otherwise copies recursively and then deletes. overwrite = true
   * replaces files already present at the destination.
   */
  private fun moveChildren(from: File, to: File) {
    from.listFiles().orEmpty().forEach { child ->
      val destination = File(to, child.name)
      if (!child.renameTo(destination)) {
        if (child.isDirectory) {
          destination.mkdirs()
          moveChildren(child, destination)
          child.deleteRecursively()
        } else {
          child.copyTo(destination, overwrite = true)
          child.delete()
        }
      }
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte formats as two unsigned hex digits, giving 64 characters in total.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }

  /**
   * Unlike the other methods, an unavailable download service gives false here rather than
   * throwing.
   */
  private fun hasManagedDownloadInProgress(context: Context): Boolean {
    val downloadId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getLong(PREF_VOSK_MODEL_DOWNLOAD_ID, -1L)
    if (downloadId <= 0L) return false

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return false
    val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
    cursor.use {
      if (it == null || !it.moveToFirst()) return false
      return when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED,
        -> true
        else -> false
      }
    }
  }
}

/*
 * Uploads a local file to an HTTP endpoint in fixed-size parts and returns the server etags sorted
 * by part number. upload checks the file and registers a cancel flag and a connection set for the
 * uploadId in shared maps. It then submits one task per part to a bounded thread pool, and each
 * task calls uploadPart, retrying retryable failures with backoff. The first failure that is not
 * retried sets the flag and disconnects open connections so the other parts stop. cancel acts on
 * the same maps from any thread, and upload's finally block removes both entries.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.min

object MultipartUploader {
  private const val TAG = "CxzMultipartUpload"
  /**
   * Per-upload cancel flags keyed by uploadId; upload inserts and removes its own entry, while
   * cancel only sets it.
   */
  private val cancelled = ConcurrentHashMap<String, AtomicBoolean>()
  /**
   * In-flight connections per upload, so cancel or a failed part can disconnect blocked requests;
   * uploadPart adds and removes each connection.
   */
  private val connections = ConcurrentHashMap<String, CopyOnWriteArraySet<HttpURLConnection>>()

  /**
   * Logs to Logcat by level and forwards to the caller's callback, swallowing anything the
   * callback throws so logging cannot break an upload.
   */
  private fun debug(level: String, message: String, callback: (String, String) -> Unit) {
    when (level) {
      "error" -> Log.e(TAG, message)
      "warn" -> Log.w(TAG, message)
      else -> Log.i(TAG, message)
    }
    try {
      callback(level, message)
    } catch (_: Throwable) {
    }
  }

  /**
   * Workers see the flag between chunks and before attempts, and disconnecting breaks blocked
   * writes or reads; an unknown uploadId only logs.
   */
  @JvmStatic fun cancel(uploadId: String) {
    Log.i(TAG, "cancel uploadId=" + uploadId)
    cancelled[uploadId]?.set(true)
    val active = connections.remove(uploadId)
    active?.forEach { connection -> try { connection.disconnect() } catch (_: Throwable) {} }
  }

  @JvmStatic
  fun upload(
    uploadId: String,
    filePath: String,
    fileSize: Long,
    partSize: Long,
    uploadUrlPrefix: String,
    token: String,
    concurrency: Int,
    retryCount: Int,
    timeout: Int,
    onProgress: (Long, Long, Double) -> Unit,
    onDebug: (String, String) -> Unit
  ): List<NativeUploadPart> {
    if (partSize <= 0) throw IllegalArgumentException("partSize 必须大于0")
    val file = File(filePath.removePrefix("file://"))
    if (!file.exists() || !file.isFile || file.length() <= 0) throw IllegalArgumentException("上传文件不存在或内容为空")
    // All offsets below come from fileSize, so a file whose size on disk differs from it is
    // rejected up front.
    if (file.length() != fileSize) throw IllegalArgumentException("上传文件大小已变化")
    val cancelFlag = AtomicBoolean(false)
    val firstError = AtomicReference<Throwable?>(null)
    val partBytes = ConcurrentHashMap<Int, Long>()
    val results = CopyOnWriteArrayList<NativeUploadPart>()
    // Rounds up so a final short part is counted: 10 MB with 4 MB parts gives 3 parts of 4, 4 and
    // 2 MB.
    val partCount = ceil(fileSize.toDouble() / partSize).toInt()
    cancelled[uploadId] = cancelFlag
    connections[uploadId] = CopyOnWriteArraySet()
    // The pool size is clamped to 1..6 whatever concurrency is requested.
    val pool = Executors.newFixedThreadPool(concurrency.coerceIn(1, 6))
    debug("info", "start uploadId=" + uploadId + " fileSize=" + fileSize + " partSize=" + partSize + " partCount=" + partCount + " concurrency=" + concurrency.coerceIn(1, 6) + " retryCount=" + retryCount, onDebug)
    try {
      for (partNumber in 1..partCount) {
        pool.submit {
          // Parts that start after a cancel or another part's failure are skipped.
          if (cancelFlag.get() || firstError.get() != null) return@submit
          val offset = (partNumber - 1L) * partSize
          val currentPartSize = min(partSize, fileSize - offset)
          // Stores this part's sent bytes and reports the sum over all parts, capped at fileSize;
          // it runs on worker threads, so onProgress may be called concurrently.
          fun publishProgress(sent: Long) {
            partBytes[partNumber] = sent
            val uploaded = partBytes.values.sum().coerceAtMost(fileSize)
            onProgress(uploaded, fileSize, uploaded * 100.0 / fileSize)
          }
          var attempt = 0
          // A negative retry count leaves the part unsent
          if (retryCount < 0) return@submit
          while (true) {
            if (cancelFlag.get() || firstError.get() != null) return@submit
            var attemptSucceeded = false
            try {
              // Resets this part's count so a retried attempt does not double-count bytes from the
              // failed one.
              partBytes[partNumber] = 0L
              debug("info", "part start uploadId=" + uploadId + " part=" + partNumber + "/" + partCount + " attempt=" + (attempt + 1), onDebug)
              val result = uploadPart(uploadId, file, partNumber, offset, currentPartSize, uploadUrlPrefix, token, timeout, cancelFlag, ::publishProgress, onDebug)
              partBytes[partNumber] = currentPartSize
              results.add(result)
              attemptSucceeded = true
              debug("info", "part success uploadId=" + uploadId + " part=" + partNumber + "/" + partCount + " etag=" + result.etag, onDebug)
            } catch (error: Throwable) {
              partBytes[partNumber] = 0L
              if (cancelFlag.get()) return@submit
              // retryCount counts extra attempts: with 2, a part gets up to three tries.
              if (isRetryable(error) && attempt < retryCount) {
                attempt += 1
                // The sleeps after this log are 1 s, 2 s, then 4 s for every later attempt.
                debug("warn", "part retry uploadId=" + uploadId + " part=" + partNumber + " attempt=" + attempt + ": " + error.message, onDebug)
                // Exponential backoff capped at 4 seconds
                Thread.sleep(min(1000L shl (attempt - 1), 4000))
                continue
              }
              debug("error", "part failed uploadId=" + uploadId + " part=" + partNumber + " attempt=" + (attempt + 1) + ": " + error.message, onDebug)
              // Only the first failure is kept and rethrown later; setting the flag and
              // disconnecting stops the other workers mid-transfer.
              firstError.compareAndSet(null, error)
              cancelFlag.set(true)
              connections[uploadId]?.forEach { item -> try { item.disconnect() } catch (_: Throwable) {} }
            }
            if (attemptSucceeded) return@submit
          }
        }
      }
      pool.shutdown()
      // Polls until every submitted task has finished, so results and firstError are final before
      // they are read.
      while (!pool.isTerminated) Thread.sleep(30)
      // A part's own error takes precedence over the generic cancel message.
      firstError.get()?.let { throw it }
      if (cancelFlag.get()) throw IllegalStateException("上传已取消")
      // Covers parts that ended without a result or an error, such as with a negative retryCount.
      if (results.size != partCount) throw IllegalStateException("分片上传不完整")
      debug("info", "all parts success uploadId=" + uploadId + " partCount=" + partCount, onDebug)
      // Workers finish in any order, so results are sorted by the part number the server returned.
      return results.sortedBy { it.partNumber }
    } finally {
      // Runs on success, failure and cancel, clearing the shared entries so the uploadId can be
      // used again.
      pool.shutdownNow()
      connections.remove(uploadId)?.forEach { connection -> try { connection.disconnect() } catch (_: Throwable) {} }
      cancelled.remove(uploadId)
      debug("info", "release uploadId=" + uploadId, onDebug)
    }
  }

  private fun uploadPart(
    uploadId: String,
    file: File,
    partNumber: Int,
    offset: Long,
    length: Long,
    uploadUrlPrefix: String,
    token: String,
    timeout: Int,
    cancelFlag: AtomicBoolean,
    onPartProgress: (Long) -> Unit,
    onDebug: (String, String) -> Unit
  ): NativeUploadPart {
    val base = uploadUrlPrefix.trimEnd('/')
    // Builds prefix/uploadId/parts/partNumber; trimming trailing slashes avoids a double slash.
    val url = URL(base + "/" + uploadId + "/parts/" + partNumber)
    val connection = url.openConnection() as HttpURLConnection
    connections[uploadId]?.add(connection)
    try {
      connection.requestMethod = "PUT"
      connection.connectTimeout = timeout
      connection.readTimeout = timeout
      connection.doOutput = true
      connection.useCaches = false
      connection.setRequestProperty("Content-Type", "application/octet-stream")
      if (token.isNotEmpty()) connection.setRequestProperty("token", token)
      // Streams exactly length bytes without buffering the whole part in memory.
      connection.setFixedLengthStreamingMode(length)
      RandomAccessFile(file, "r").use { raf ->
        raf.seek(offset)
        connection.outputStream.use { output ->
          val buffer = ByteArray(64 * 1024)
          var remaining = length
          var sent = 0L
          while (remaining > 0) {
            // Checked for each 64 KB chunk so a cancel stops a part mid-stream.
            if (cancelFlag.get()) throw IllegalStateException("上传已取消")
            val read = raf.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
            // Reaching end of file before length bytes means the file shrank after it was checked.
            if (read < 0) throw IllegalStateException("读取视频分片失败")
            output.write(buffer, 0, read)
            remaining -= read.toLong()
            sent += read.toLong()
            onPartProgress(sent)
          }
          output.flush()
        }
      }
      val status = connection.responseCode
      // Reads the success or error body as UTF-8; a null errorStream gives an empty body.
      val body = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          output.write(buffer, 0, read)
        }
        String(output.toByteArray(), Charsets.UTF_8)
      } ?: ""
      if (status !in 200..299) {
        debug("warn", "part response error uploadId=" + uploadId + " part=" + partNumber + " status=" + status + " body=" + body.take(300), onDebug)
        throw HttpStatusException(status, body)
      }
      val json = JSONObject(body)
      // A 2xx response can still carry an application code; any value other than 200 throws, and
      // isRetryable treats that exception as retryable.
      if (json.has("code") && json.optInt("code") != 200) {
        throw IllegalStateException(json.optString("message", "分片上传失败"))
      }
      // Accepts the part fields inside a data object or at the top level; the part number falls
      // back to the one requested.
      val data = json.optJSONObject("data") ?: json
      val returnedPartNumber = data.optInt("partNumber", partNumber)
      val etag = data.optString("etag")
      if (etag.isEmpty()) throw IllegalStateException("分片接口未返回etag")
      return NativeUploadPart(returnedPartNumber, etag)
    } finally {
      // Untracks and closes the connection on every path, so the shared set holds only requests
      // still in flight.
      connections[uploadId]?.remove(connection)
      connection.disconnect()
    }
  }

  /**
   * Among status errors only 408, 429 and 5xx are retried; every other throwable, including I/O,
   * JSON and missing-etag errors, is retryable.
   */
  private fun isRetryable(error: Throwable): Boolean {
    return when (error) {
      is HttpStatusException -> error.status == 408 || error.status == 429 || error.status >= 500
      else -> true
    }
  }
}

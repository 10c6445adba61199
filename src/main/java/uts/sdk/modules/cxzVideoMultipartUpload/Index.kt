/*
 * Bridges callers to MultipartUploader: startMultipartUpload checks the file on a new thread,
 * calls upload and settles a promise with the parts. The ByJs variants turn a JSON options object
 * into MultipartUploadOptions and return a Deferred. Cancelling forwards an upload id to
 * MultipartUploader.cancel.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import java.io.File

import kotlin.concurrent.thread

import kotlinx.coroutines.Deferred

fun resolvePath(path: String): String {
    val trimmed = path.trim()
    val withoutScheme = if (trimmed.startsWith("file://")) {
        trimmed.substring("file://".length)
    } else {
        trimmed
    }
    return if (withoutScheme.startsWith("/")) {
        withoutScheme
    } else {
        UTSAndroid.getResourcePath(withoutScheme)
    }
}

/**
 * The work runs on its own thread so that it does not block the caller, and any Throwable becomes
 * a rejection.
 */
fun startMultipartUpload(options: MultipartUploadOptions): UTSPromise<MultipartUploadResult> {
    return UTSPromise { resolve, reject ->
        thread(name = "cxz-video-multipart-upload") {
            try {
                val path = resolvePath(options.filePath)
                val file = File(path)
                // Missing paths, directories and empty files are refused before upload is called;
                // the catch below turns this into a rejection.
                if (!file.exists() || !file.isFile || file.length() <= 0L) {
                    throw UTSError("上传文件不存在或内容为空")
                }

                // Callbacks are captured once before the upload starts
                val onProgress = options.onProgress
                val onDebug = options.onDebug
                // Unset options default to concurrency 1, 3 retries and a timeout of 60000. The
                // progress lambda turns byte counts into Doubles, and each lambda does nothing
                // when its callback is absent.
                val result = MultipartUploader.upload(
                    options.uploadId,
                    path,
                    options.fileSize.toLong(),
                    options.partSize.toLong(),
                    options.uploadUrlPrefix,
                    options.token,
                    (options.concurrency ?: 1).toInt(),
                    (options.retryCount ?: 3).toInt(),
                    (options.timeout ?: 60000).toInt(),
                    { uploadedBytes, totalBytes, progress ->
                        onProgress?.invoke(
                            MultipartUploadProgress(
                                uploadedBytes = uploadedBytes.toDouble(),
                                totalBytes = totalBytes.toDouble(),
                                progress = progress
                            )
                        )
                    },
                    { message, data ->
                        onDebug?.invoke(message, data)
                    }
                )

                // Copies each part's number and etag in the order that upload returned them.
                val parts = UTSArray<MultipartPart>()
                result.forEach { part ->
                    parts.push(MultipartPart(partNumber = part.partNumber, etag = part.etag))
                }
                resolve(MultipartUploadResult(parts))
            } catch (e: Throwable) {
                // A UTSError keeps its message, and any other Throwable is turned into text with
                // toString().
                reject(UTSError(if (e is UTSError) e.message else "" + e))
            }
        }
    }
}

/**
 * The id must match the uploadId that was passed to startMultipartUpload.
 */
fun cancelMultipartUpload(uploadId: String) {
    MultipartUploader.cancel(uploadId)
}

/**
 * Reading a required lateinit field that was never set throws here, before any thread starts. The
 * wrappers make a missing JS callback a no-op.
 */
suspend fun startMultipartUploadByJs(options: MultipartUploadOptionsJSONObject): Deferred<MultipartUploadResult> {
    val parsed = MultipartUploadOptions(
        uploadId = options.uploadId,
        filePath = options.filePath,
        fileSize = options.fileSize,
        partSize = options.partSize,
        uploadUrlPrefix = options.uploadUrlPrefix,
        token = options.token,
        concurrency = options.concurrency,
        retryCount = options.retryCount,
        timeout = options.timeout,
        onProgress = { item ->
            options.onProgress?.invoke(
                item
            )
        },
        onDebug = { message, data ->
            options.onDebug?.invoke(
                message,
                data
            )
        }
    )
    return startMultipartUpload(parsed).toDeferred()
}

fun cancelMultipartUploadByJs(uploadId: String) {
    cancelMultipartUpload(uploadId)
}

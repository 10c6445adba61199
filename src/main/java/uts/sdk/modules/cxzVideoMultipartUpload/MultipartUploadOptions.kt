/*
 * Typed upload options. The annotated fields are required, while concurrency, retryCount and
 * timeout may be null and get defaults in startMultipartUpload. onProgress receives a progress
 * object, and onDebug receives a message and a data string.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MultipartUploadOptions(
    @JsonNotNull
    var uploadId: String,
    @JsonNotNull
    var filePath: String,
    @JsonNotNull
    var fileSize: Number,
    @JsonNotNull
    var partSize: Number,
    @JsonNotNull
    var uploadUrlPrefix: String,
    @JsonNotNull
    var token: String,
    var concurrency: Number? = null,
    var retryCount: Number? = null,
    var timeout: Number? = null,
    var onProgress: ((MultipartUploadProgress) -> Unit)? = null,
    var onDebug: ((String, String) -> Unit)? = null
) : UTSObject()

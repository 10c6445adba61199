/*
 * Snapshot passed to onProgress, with the uploaded and total bytes as Doubles and the progress
 * value passed through.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MultipartUploadProgress(
    @JsonNotNull
    var uploadedBytes: Number,
    @JsonNotNull
    var totalBytes: Number,
    @JsonNotNull
    var progress: Number
) : UTSObject()

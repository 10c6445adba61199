/*
 * Option shape read by startMultipartUploadByJs. The required fields are lateinit and throw if
 * they are read while unset. The optional settings and callbacks stay null when they are omitted.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MultipartUploadOptionsJSONObject : UTSJSONObject() {
    lateinit var uploadId: String
    lateinit var filePath: String
    lateinit var fileSize: Number
    lateinit var partSize: Number
    lateinit var uploadUrlPrefix: String
    lateinit var token: String
    var concurrency: Number? = null
    var retryCount: Number? = null
    var timeout: Number? = null
    var onProgress: UTSCallback? = null
    var onDebug: UTSCallback? = null
}

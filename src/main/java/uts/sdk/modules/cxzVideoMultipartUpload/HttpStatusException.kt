/*
 * Exception carrying an HTTP status; the message appends the body unless it is blank.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

class HttpStatusException(val status: Int, body: String) : RuntimeException(
    "分片上传失败 HTTP $status" + if (body.isBlank()) "" else ": $body"
)

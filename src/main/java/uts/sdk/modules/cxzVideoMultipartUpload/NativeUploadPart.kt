/*
 * Holds one uploaded part's number and the etag returned for it.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

data class NativeUploadPart(val partNumber: Int, val etag: String)

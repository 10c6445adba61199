/*
 * Declares an empty class with no members or behavior.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

class MultipartUploaderExternalSyntheticBackportWithForwarding0

/*
 * Value that startMultipartUpload resolves with, holding the parts list built from the uploader's
 * result.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MultipartUploadResult(
    @JsonNotNull
    var parts: UTSArray<MultipartPart>
) : UTSObject()

/*
 * One part number paired with the etag reported for it.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MultipartPart(
    @JsonNotNull
    var partNumber: Number,
    @JsonNotNull
    var etag: String
) : UTSObject()

/*
 * JSON-object form of CompressVideoOptions with callbacks as UTSCallback; reading inputPath before
 * assigning it throws.
 */
package uts.sdk.modules.cxzVideoCompress

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CompressVideoOptionsJSONObject : UTSJSONObject() {
	open lateinit var inputPath: String
	open var outputPath: String? = null
	open var quality: String? = null
	open var videoBitrate: Number? = null
	open var onProgress: UTSCallback? = null
	open var onDebug: UTSCallback? = null
}

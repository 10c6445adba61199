package uts.sdk.modules.cxzVideoCompress

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 传参对象
open class CompressVideoOptions(
	@JsonNotNull
	var inputPath: String,
	var outputPath: String? = null,
	var quality: String? = null,
	var videoBitrate: Number? = null,
	var onProgress: ((Number) -> Unit)? = null,
	var onDebug: ((String) -> Unit)? = null,
) : UTSObject()

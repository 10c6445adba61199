package uts.sdk.modules.cxzVideoCompress

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 压缩参数
internal open class CompressConfig(
	@JsonNotNull
	var maxWidth: Number,
	@JsonNotNull
	var maxHeight: Number,
	@JsonNotNull
	var videoBitrate: Number, // bps
	@JsonNotNull
	var frameRate: Number, // fps
	@JsonNotNull
	var audioBitrate: Number, // bps
	@JsonNotNull
	var iFrameInterval: Number, // s
) : UTSObject()

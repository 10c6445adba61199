/*
 * Result of one compression: output path, sizes before and after, output dimensions and duration,
 * all non-null.
 */
package uts.sdk.modules.cxzVideoCompress

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CompressVideoResult(
	@JsonNotNull
	var path: String,
	@JsonNotNull
	var originalSize: Number,
	@JsonNotNull
	var compressedSize: Number,
	@JsonNotNull
	var width: Number,
	@JsonNotNull
	var height: Number,
	@JsonNotNull
	var duration: Number,
) : UTSObject()

/*
 * Finds a hardware H.264 encoder and builds a Surface-input encoder for it. findHardwareAvcEncoder
 * scans the codec list once and keeps the result in companion-object state, including a null
 * result, so later calls return it without scanning again. createVideoEncoder takes that name and
 * a CompressConfig and returns a MediaCodec that is configured but not started.
 */
package uts.sdk.modules.cxzVideoCompress

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

import io.dcloud.uts.toLowerCase

internal open class CodecManager {
	companion object {
		/**
		 * Set once a scan ends, whether or not an encoder was found.
		 */
		private var hardwareAvcEncoderResolved = false
		private var cachedHardwareAvcEncoder: String? = null
		
		// 优先返回硬件 AVC (H.264) 编码器名称，找不到返回 null。
		fun findHardwareAvcEncoder(): String? {
			if (hardwareAvcEncoderResolved) {
				return cachedHardwareAvcEncoder
			}
			
			val infos = MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()
			
			for (info in infos) {
				// 只要编码器
				if (!info.isEncoder()) {
					continue
				}
				
				// 需要支持 AVC (H.264)
				var supportsAvc = false
				val types = info.getSupportedTypes()
				var i = 0
				while (i < types.size) {
					// Each MIME type is lower-cased before comparing, so case differences still
					// match.
					if (types[i].toLowerCase() == "video/avc") {
						supportsAvc = true
					}
					i+=1
				}
				if (!supportsAvc) {
					continue
				}
				
				// 名称过滤：OMX.google.* 与 c2.android.* 是 Google 的软件编码器，跳过。
				val name = info.getName().toLowerCase()
				// Any AVC encoder not matching these prefixes counts as hardware, and the first
				// one in list order wins.
				if (name.startsWith("omx.google.") || name.startsWith("c2.android.")) {
					continue
				}
				
				// 找到第一个硬件 AVC 编码器
				cachedHardwareAvcEncoder = info.getName()
				hardwareAvcEncoderResolved = true
				return cachedHardwareAvcEncoder
			}
			
			// 没找到，缓存 null，避免重复遍历
			hardwareAvcEncoderResolved = true
			return null
		}
		
		// 创建一个 AVC 视频编码器 (使用 Surface 输入，OpenGL 渲染)。
		fun createVideoEncoder(name: String, width: Number, height: Number, config: CompressConfig): MediaCodec {
			// Width and height go through toInt, so any fraction is dropped.
			val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width.toInt(), height.toInt())
			
			// 使用 Surface 作为输入
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
			format.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrate.toInt())
			format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate.toInt())
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval.toInt())
			
			val encoder = MediaCodec.createByCodecName(name)
			// The codec is returned configured only; starting and releasing it is left to the
			// caller.
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
			return encoder
		}
	}
}

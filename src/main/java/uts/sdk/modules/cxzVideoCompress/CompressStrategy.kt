/*
 * Maps a quality label to a preset CompressConfig and fits a source size into that preset's box.
 * outputSize scales both sides by one shared ratio, never upscales, and floors each side to a
 * multiple of 16.
 */
package uts.sdk.modules.cxzVideoCompress

import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.div
import io.dcloud.uts.times

// 压缩档位
internal open class CompressStrategy {
	companion object {
		// 按档位返回参考配置。
		fun forQuality(quality: String): CompressConfig {
			// Only exact "high" or "low" match; any other string gets the 720p preset.
			if (quality == "high") {
				return CompressConfig(1920, 1080, 4500000, 24, 128000, 2) // 约 4.5Mbps，画质较好
			}
			if (quality == "low") {
				return CompressConfig(854, 480, 700000, 24, 64000, 2) // 约 0.7Mbps，体积更小
			}
			// medium 及默认
			return CompressConfig(1280, 720, 2500000, 24, 96000, 2) // 约 2.5Mbps
		}
		
		// 计算目标输出尺寸：在 maxWidth/maxHeight 盒内等比缩放，并向下取整到 16 的倍数。
		fun outputSize(width: Number, height: Number, config: CompressConfig): UTSArray<Number> {
			// With the low preset, 1920x1080 gives ratio 0.4444, so width 853.3 floors to 848 and
			// height to 480.
			val ratio = Math.min(1.0, Math.min(config.maxWidth / width, config.maxHeight / height))
			
			// 避免 0 尺寸
			val outW = Math.max(16, Math.floor(width * ratio / 16) * 16)
			val outH = Math.max(16, Math.floor(height * ratio / 16) * 16)
			return _uA(outW, outH)
		}
	}
}

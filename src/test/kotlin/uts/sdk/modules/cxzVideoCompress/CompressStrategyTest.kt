/*
 * Pins the values CompressStrategy gives for each quality preset and for output sizes.
 */
package uts.sdk.modules.cxzVideoCompress

import org.junit.Assert.assertEquals
import org.junit.Test

class CompressStrategyTest {
	/**
	 * Every value is compared as an Int, so the checks do not depend on the number type of each
	 * field.
	 */
	private fun preset(config: CompressConfig) =
		listOf(config.maxWidth, config.maxHeight, config.videoBitrate, config.frameRate, config.audioBitrate, config.iFrameInterval).map { it.toInt() }
	
	private fun size(width: Int, height: Int, quality: String) =
		CompressStrategy.outputSize(width, height, CompressStrategy.forQuality(quality)).map { it.toInt() }
	
	@Test
	fun presetsAndDefault() {
		assertEquals(listOf(1920, 1080, 4500000, 24, 128000, 2), preset(CompressStrategy.forQuality("high")))
		assertEquals(listOf(1280, 720, 2500000, 24, 96000, 2), preset(CompressStrategy.forQuality("medium")))
		assertEquals(listOf(854, 480, 700000, 24, 64000, 2), preset(CompressStrategy.forQuality("low")))
		assertEquals(preset(CompressStrategy.forQuality("medium")), preset(CompressStrategy.forQuality("unknown")))
	}
	
	@Test
	fun outputSizeFitsTheBoxInMultiplesOf16() {
		// The expected values match fitting the 854x480 box. For 1000x500, the width bound gives
		// 854x427, and flooring each side to a multiple of 16 gives 848x416.
		assertEquals(listOf(848, 416), size(1000, 500, "low"))
		assertEquals(listOf(848, 480), size(1920, 1080, "low"))
		// no upscaling: a small source only floors to a multiple of 16
		assertEquals(listOf(640, 352), size(640, 360, "high"))
		// never under 16
		assertEquals(listOf(848, 16), size(4000, 10, "low"))
	}
}

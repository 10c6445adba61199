/*
 * Checks which hardware AVC encoder CodecManager picks from the codec list that Phone.addCodec
 * registers. Before each test, the two private static cache fields are reset by reflection. This
 * is needed because, as the second test shows, CodecManager keeps its first answer across calls.
 */
package uts.sdk.modules.cxzVideoCompress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class CodecManagerTest {
	@Before
	fun forgetCachedEncoder() {
		CodecManager::class.java.getDeclaredField("hardwareAvcEncoderResolved").apply { isAccessible = true }.setBoolean(null, false)
		CodecManager::class.java.getDeclaredField("cachedHardwareAvcEncoder").apply { isAccessible = true }.set(null, null)
	}
	
	@Test
	fun findsTheFirstHardwareAvcEncoderInItsOriginalCase() {
		Phone.addCodec("OMX.qcom.video.decoder.avc", "video/avc", false)
		Phone.addCodec("OMX.qcom.video.encoder.hevc", "video/hevc", true)
		Phone.addCodec("OMX.google.h264.encoder", "video/avc", true)
		Phone.addCodec("c2.android.avc.encoder", "video/avc", true)
		Phone.addCodec("OMX.Exynos.AVC.Encoder", "video/avc", true)
		Phone.addCodec("OMX.qcom.video.encoder.avc", "video/avc", true)
		// The expected name is the first AVC encoder registered that is not one of the two
		// software encoders. It is returned with its mixed case unchanged, not the later
		// all-lowercase one.
		assertEquals("OMX.Exynos.AVC.Encoder", CodecManager.findHardwareAvcEncoder())
	}
	
	@Test
	fun nullWhenOnlySoftwareEncodersAndTheAnswerIsKept() {
		Phone.addCodec("OMX.google.h264.encoder", "video/avc", true)
		Phone.addCodec("c2.android.avc.encoder", "video/avc", true)
		assertNull(CodecManager.findHardwareAvcEncoder())
		Phone.addCodec("OMX.qcom.video.encoder.avc", "video/avc", true)
		// The hardware encoder added after the first lookup is ignored, because the earlier null
		// answer was kept.
		assertNull(CodecManager.findHardwareAvcEncoder())
	}
}

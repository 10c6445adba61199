package uts.sdk.modules.cxzVideoCompress

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CodecManagerTest {
	@Before
	fun forgetCachedEncoder() {
		CodecManager::class.java.getDeclaredField("hardwareAvcEncoderResolved").apply { isAccessible = true }.setBoolean(null, false)
		CodecManager::class.java.getDeclaredField("cachedHardwareAvcEncoder").apply { isAccessible = true }.set(null, null)
	}
	
	private fun addCodec(name: String, mime: String, encoder: Boolean) {
		val caps = CodecCapabilitiesBuilder.newBuilder()
			.setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
			.setIsEncoder(encoder)
			.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
			.build()
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build())
	}
	
	@Test
	fun findsTheFirstHardwareAvcEncoderInItsOriginalCase() {
		addCodec("OMX.qcom.video.decoder.avc", "video/avc", false)
		addCodec("OMX.qcom.video.encoder.hevc", "video/hevc", true)
		addCodec("OMX.google.h264.encoder", "video/avc", true)
		addCodec("c2.android.avc.encoder", "video/avc", true)
		addCodec("OMX.Exynos.AVC.Encoder", "video/avc", true)
		addCodec("OMX.qcom.video.encoder.avc", "video/avc", true)
		assertEquals("OMX.Exynos.AVC.Encoder", CodecManager.findHardwareAvcEncoder())
	}
	
	@Test
	fun nullWhenOnlySoftwareEncodersAndTheAnswerIsKept() {
		addCodec("OMX.google.h264.encoder", "video/avc", true)
		addCodec("c2.android.avc.encoder", "video/avc", true)
		assertNull(CodecManager.findHardwareAvcEncoder())
		addCodec("OMX.qcom.video.encoder.avc", "video/avc", true)
		assertNull(CodecManager.findHardwareAvcEncoder())
	}
}

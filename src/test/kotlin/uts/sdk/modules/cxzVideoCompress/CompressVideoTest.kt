/*
 * Runs compressVideoByJs end to end against the codecs and recordings that Phone provides, at
 * "low" quality. It checks the result, the size of the output file and the last progress report,
 * and it checks the two rejection messages.
 */
package uts.sdk.modules.cxzVideoCompress

import io.dcloud.uts.UTSCallback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class CompressVideoTest {
	@get:Rule val folder = TemporaryFolder()
	private val progress = CopyOnWriteArrayList<Number>()
	private val input get() = folder.root.path + "/in.mp4"
	
	@Before
	fun forgetCachedEncoder() {
		// Only the resolved flag is reset, which makes CodecManager search again for the codecs
		// that this test installed.
		CodecManager::class.java.getDeclaredField("hardwareAvcEncoderResolved").apply { isAccessible = true }.setBoolean(null, false)
	}
	
	private fun compress(inputPath: String): Result<CompressVideoResult> {
		val options = CompressVideoOptionsJSONObject().apply {
			this.inputPath = inputPath
			outputPath = folder.root.path + "/out.mp4"
			quality = "low"
			onProgress = UTSCallback { args -> progress.add(args[0] as Number) }
		}
		// Phone.await idles the main Looper until the Deferred completes, so frame announcements
		// are delivered while the test waits. runCatching turns a rejection into a failed Result.
		return runCatching { Phone.await(runBlocking { compressVideoByJs(options) }) }
	}
	
	@Test
	fun compressesWithTheHardwareEncoder() {
		Phone.install()
		Phone.record(input, 1920, 1080, 2, 24, audio = true)
		val result = compress(input).getOrThrow()
		// A 1920x1080 source at "low" gives 848x480, and the 2 s recording gives a duration of 2.
		assertEquals(listOf(848, 480, 2), listOf(result.width, result.height, result.duration).map { it.toInt() })
		assertEquals(File(input).length(), result.originalSize.toLong())
		assertEquals(File(result.path).length(), result.compressedSize.toLong())
		// 48 frames of 700000 / 8 / 24 bytes, and 86 AAC frames of 64000 / 8 * 1024 / 44100 bytes
		assertEquals(48 * 3645 + 86 * 185L, result.compressedSize.toLong())
		// The final report of 100 comes from the explicit call made after the muxer stops.
		assertEquals(100, progress.last().toInt())
	}
	
	@Test
	fun missingInputRejects() {
		Phone.install()
		assertEquals("视频文件不存在或内容为空", compress(folder.root.path + "/none.mp4").exceptionOrNull()!!.message)
	}
	
	@Test
	fun onlySoftwareAvcEncodersRejects() {
		// Without the hardware encoder, compress rejects before it opens any codec.
		Phone.install(hardwareEncoder = false)
		Phone.record(input, 1920, 1080, 1, 24, audio = false)
		assertEquals("没有可用的硬件 H.264 编码器", compress(input).exceptionOrNull()!!.message)
	}
}

// The uni-app page's part, run under Robolectric with the phone stand-in: it fills the options,
// hands in callbacks that print, and calls the plug-ins' JS entries. Settings are system
// properties -Dexample.* (README).
import io.dcloud.uts.UTSCallback
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone
import uts.sdk.modules.cxzVideoCompress.CompressVideoOptionsJSONObject
import uts.sdk.modules.cxzVideoCompress.compressVideoByJs
import uts.sdk.modules.cxzVideoMultipartUpload.MultipartUploadOptionsJSONObject
import uts.sdk.modules.cxzVideoMultipartUpload.MultipartUploadProgress
import uts.sdk.modules.cxzVideoMultipartUpload.cancelMultipartUploadByJs
import uts.sdk.modules.cxzVideoMultipartUpload.startMultipartUploadByJs

@RunWith(RobolectricTestRunner::class)
class Example {
	/**
	 * Reads the system property example.<name>, then falls back to the default; with neither it
	 * throws IllegalStateException. For example, setting("mode", "upload") gives "upload" when
	 * -Dexample.mode is unset, while setting("file") throws.
	 */
	private fun setting(name: String, default: String? = null): String =
		System.getProperty("example." + name) ?: default ?: error("missing -Dexample." + name)
	
	private val printDebug = UTSCallback { args -> println("debug " + args.joinToString(" ")) }
	
	@Test
	fun run() = runBlocking {
		// Any mode other than "compress", including a misspelled one, runs the upload.
		if (setting("mode", "upload") == "compress") compress() else upload()
	}
	
	private suspend fun compress() {
		val input = setting("input", "target/source.mp4")
		Phone.install()
		// The phone's camera recorded this file; -Dexample.record=false leaves it missing.
		if (setting("record", "true").toBoolean()) {
			// With the defaults this records 3 s of 1920x1080 video at 30 fps, with audio. It must
			// happen before compressVideoByJs opens the input.
			Phone.record(input, setting("width", "1920").toInt(), setting("height", "1080").toInt(), setting("seconds", "3").toInt(), setting("frameRate", "30").toInt(), setting("audio", "true").toBoolean())
		}
		val options = CompressVideoOptionsJSONObject().apply {
			inputPath = input
			// These three read the raw property with no default, so an unset one stays null; a
			// non-numeric videoBitrate throws NumberFormatException here.
			outputPath = System.getProperty("example.output")
			quality = System.getProperty("example.quality")
			videoBitrate = System.getProperty("example.videoBitrate")?.toInt()
			onProgress = UTSCallback { args -> println("progress " + args[0] + "%") }
			onDebug = printDebug
		}
		try {
			// Phone.await keeps idling the main Looper while it polls, so the frame events posted
			// there run before the result is read.
			val result = Phone.await(compressVideoByJs(options))
			println("compressed " + result.path + ": " + result.originalSize + " -> " + result.compressedSize + " bytes, " + result.width + "x" + result.height + ", " + result.duration + " s")
		} catch (e: Throwable) {
			println("rejected: " + e.message)
		}
	}
	
	private suspend fun upload() {
		val file = File(setting("file"))
		// getAndSet(false) makes the cancel below fire at most once, however many progress
		// callbacks arrive.
		val cancelOnFirstProgress = AtomicBoolean(setting("cancel", "false").toBoolean())
		val options = MultipartUploadOptionsJSONObject().apply {
			uploadId = setting("uploadId")
			filePath = file.path
			// file.length() gives 0 for a missing file rather than failing here.
			fileSize = file.length()
			partSize = setting("partSize", "1048576").toLong()
			uploadUrlPrefix = setting("url", "http://127.0.0.1:8099/upload")
			token = setting("token", "demo-token")
			concurrency = setting("concurrency", "3").toInt()
			onProgress = UTSCallback { args ->
				val progress = args[0] as MultipartUploadProgress
				println("progress " + progress.uploadedBytes + "/" + progress.totalBytes + " " + progress.progress + "%")
				// The user taps cancel as soon as the upload shows progress.
				if (cancelOnFirstProgress.getAndSet(false)) {
					println("cancel " + uploadId)
					// Inside apply, uploadId is the options object's own property, which was set
					// above.
					cancelMultipartUploadByJs(uploadId)
				}
			}
			onDebug = printDebug
		}
		try {
			// This is awaited directly, not through Phone.await, so the main Looper is not idled
			// while the upload runs.
			startMultipartUploadByJs(options).await().parts.forEach { part ->
				println("part " + part.partNumber + " etag " + part.etag)
			}
		} catch (e: Throwable) {
			println("rejected: " + e.message)
		}
	}
}

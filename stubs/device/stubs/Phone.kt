// Stand-in for the phone's media hardware and GPU, where Robolectric stops: a codec list with a
// vendor's hardware AVC encoder beside Google's software ones, recorded video files for the
// extractor, encoders that turn each frame swapped on their input Surface into one encoded frame of
// bitrate / 8 / frame rate bytes, and decoders that announce each frame rendered on their Surface.
// PhoneEGL14.java hands on the swapped frames. Registered as Robolectric shadows in src/test/resources/robolectric.properties.
package stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.view.Surface
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiConsumer
import kotlin.random.Random
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object Phone {
	const val HARDWARE_AVC_ENCODER = "OMX.qcom.video.encoder.avc"
	// Bytes of one recorded video frame (about 12.6 Mbps at 24 fps) and of one AAC frame.
	private const val VIDEO_SAMPLE = 65536
	private const val AUDIO_SAMPLE = 512
	
	fun addCodec(name: String, mime: String, encoder: Boolean) {
		val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
			.setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
			.setIsEncoder(encoder)
			.setColorFormats(if (mime.startsWith("video/")) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) else null)
			.build()
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build())
	}
	
	// The phone's codecs; decoders made by type and the AAC encoder are looked up by mime type.
	fun install(hardwareEncoder: Boolean = true) {
		addCodec("OMX.google.h264.encoder", "video/avc", true)
		addCodec("c2.android.avc.encoder", "video/avc", true)
		if (hardwareEncoder) {
			addCodec(HARDWARE_AVC_ENCODER, "video/avc", true)
		}
		addCodec("c2.android.avc.decoder", "video/avc", false)
		addCodec("c2.android.aac.decoder", "audio/mp4a-latm", false)
		addCodec("c2.android.aac.encoder", "audio/mp4a-latm", true)
		ShadowMediaCodec.addEncoder(HARDWARE_AVC_ENCODER, ShadowMediaCodec.CodecConfig(1, 1 shl 18, BitrateCodec()))
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(AUDIO_SAMPLE, 1 shl 12, BitrateCodec()))
		PhoneEGL14.onSwap = BiConsumer { window, ptsUs -> PhoneMediaCodec.swapped(window, ptsUs) }
		ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(VIDEO_SAMPLE, VIDEO_SAMPLE) { input, output -> output.put(input) })
	}
	
	// Writes a recorded video to path and gives its tracks to the extractor: one sample per frame,
	// and with audio one AAC sample per 1024 frames of 44.1 kHz stereo.
	fun record(path: String, width: Int, height: Int, seconds: Int, frameRate: Int, audio: Boolean) {
		val file = File(path).absoluteFile
		val source = DataSource.toDataSource(file.path)
		val video = MediaFormat.createVideoFormat("video/avc", width, height)
		video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
		video.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L)
		var bytes = Random.nextBytes(seconds * frameRate * VIDEO_SAMPLE)
		ShadowMediaExtractor.addTrack(source, video, bytes)
		if (audio) {
			val sound = Random.nextBytes(seconds * 44100 / 1024 * AUDIO_SAMPLE)
			ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), sound)
			bytes += sound
		}
		file.parentFile?.mkdirs()
		file.writeBytes(bytes)
	}
	
	// The app's main thread: runs its Looper, where frame announcements arrive, until done.
	fun <T> await(deferred: Deferred<T>): T {
		while (!deferred.isCompleted) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(1)
		}
		return runBlocking { deferred.await() }
	}
}

// Writes bitrate / 8 bytes a second of output: one video frame per non-empty input, or one AAC frame
// per input; an empty input (end of stream) gives nothing.
class BitrateCodec : ShadowMediaCodec.CodecConfig.Codec {
	@Volatile private var frameBytes = 0
	
	override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
		val bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE)
		frameBytes = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) bitrate / 8 / format.getInteger(MediaFormat.KEY_FRAME_RATE) else (bitrate / 8L * 1024 / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)).toInt()
	}
	
	override fun process(input: ByteBuffer, output: ByteBuffer) {
		if (input.hasRemaining()) {
			output.put(ByteArray(frameBytes))
		}
	}
}

@Implements(MediaCodec::class)
class PhoneMediaCodec : ShadowMediaCodec() {
	@RealObject private lateinit var codec: MediaCodec
	private var outputSurface: Surface? = null
	
	@Implementation(minSdk = Build.VERSION_CODES.O_MR1)
	override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?, @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int) {
		outputSurface = surface
		super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
	}
	
	@Implementation
	protected fun createInputSurface(): Surface {
		val surface = Surface()
		inputSurfaces[surface] = codec
		return surface
	}
	
	@Implementation
	protected fun signalEndOfInputStream() {
		queue(codec, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
	}
	
	// A decoder rendering to a SurfaceTexture's Surface announces the frame on that SurfaceTexture.
	@Implementation
	override fun releaseOutputBuffer(index: Int, render: Boolean) {
		super.releaseOutputBuffer(index, render)
		val texture = outputSurface?.let { Shadow.extract<ShadowSurface>(it).surfaceTexture }
		if (render && texture != null) {
			ReflectionHelpers.callStaticMethod<Any>(SurfaceTexture::class.java, "postEventFromNative", ClassParameter.from(WeakReference::class.java, WeakReference(texture)))
		}
	}
	
	companion object {
		private val inputSurfaces = ConcurrentHashMap<Surface, MediaCodec>()
		
		// What an encoder's input Surface does with a swapped frame: one input of size bytes.
		fun queue(encoder: MediaCodec, size: Int, ptsUs: Long, flags: Int) {
			val index = encoder.dequeueInputBuffer(2500000L)
			check(index >= 0) { "encoder input is full" }
			encoder.getInputBuffer(index)!!.put(ByteArray(size))
			encoder.queueInputBuffer(index, 0, size, ptsUs, flags)
		}
		
		fun swapped(window: Any?, ptsUs: Long) {
			inputSurfaces[window]?.let { queue(it, 1, ptsUs, 0) }
		}
	}
}

// Sample times advance frame by frame: 1 / frame rate for video, 1024 / sample rate for audio.
@Implements(MediaExtractor::class)
class PhoneMediaExtractor : ShadowMediaExtractor() {
	private var sample = 0L
	
	@Implementation
	override fun advance(): Boolean {
		val advanced = super.advance()
		if (advanced) {
			sample++
		}
		return advanced
	}
	
	@Implementation
	protected fun getSampleTime(): Long {
		val format = getTrackFormat(getSampleTrackIndex())
		if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
			return sample * 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE)
		}
		return sample * 1024 * 1000000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
	}
}

/*
 * Compresses a video file into an H.264 MP4 on a separate thread and settles a promise with the
 * result or an error. compressVideoByJs turns the JSON options into typed ones, compressVideo
 * starts the thread, and compress does the work. compress first transcodes the whole audio track
 * to AAC in memory. It then decodes the video frames onto a SurfaceTexture, draws each one scaled
 * onto the encoder's input Surface, and muxes the encoded output. The muxer starts only once the
 * encoder reports its output format, and the buffered audio is written at that point. All codecs,
 * surfaces, the muxer and both extractors are released in the finally block, whether compression
 * succeeds or fails.
 */
package uts.sdk.modules.cxzVideoCompress

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import java.io.File
import java.nio.ByteBuffer

import kotlin.concurrent.thread
import kotlin.math.min

import kotlinx.coroutines.Deferred

import uts.sdk.modules.cxzVideoMultipartUpload.resolvePath

/**
 * This timeout, in microseconds (10 ms), applies to every dequeue call. When a dequeue times out
 * it returns a negative index, and the loops simply try again on their next pass.
 */
private const val TIMEOUT_US = 10000L

fun compressVideo(options: CompressVideoOptions): UTSPromise<CompressVideoResult> {
	return UTSPromise { resolve, reject ->
		thread(name = "cxz-video-compress") {
			// 压缩在独立线程上进行，任何 Throwable 都以 reject 结束。
			try {
				resolve(compress(options))
			} catch (e: Throwable) {
				// A UTSError keeps its own message. Any other Throwable is turned into its
				// toString text, for example "java.lang.IllegalStateException: msg", so the reject
				// message always carries some text.
				reject(UTSError(if (e is UTSError) e.message else "" + e))
			}
		}
	}
}

private fun compress(options: CompressVideoOptions): CompressVideoResult {
	val input = File(resolvePath(options.inputPath))
	// Rejects an input path that is missing, that names a directory, or that points to a
	// zero-length file.
	if (!input.exists() || !input.isFile || input.length() <= 0L) {
		throw UTSError("视频文件不存在或内容为空")
	}
	val outputPath = options.outputPath
	// 未指定输出时写到临时文件 (Android 上在应用缓存目录)
	val output = if (outputPath != null) File(resolvePath(outputPath)) else File.createTempFile("cxz_compress_", ".mp4")
	val config = CompressStrategy.forQuality(options.quality ?: "medium")
	// The explicit bitrate overwrites the preset's value after the preset is chosen, so the
	// quality preset still sets the size, frame rate and audio bitrate.
	options.videoBitrate?.let { config.videoBitrate = it }
	val onProgress = options.onProgress
	val onDebug = options.onDebug
	
	// 视频和音频各用一个抽取器，每个只选一条轨道
	val videoExtractor = MediaExtractor()
	// Two extractors are used so each can keep a single selected track and read it start to end.
	// The audio extractor is read to its end before any video is fed.
	val audioExtractor = MediaExtractor()
	var encoder: MediaCodec? = null
	var decoder: MediaCodec? = null
	var inputSurface: EncoderInputSurface? = null
	var outputSurface: DecoderOutputSurface? = null
	var muxer: MediaMuxer? = null
	try {
		videoExtractor.setDataSource(input.path)
		val videoTrack = findTrack(videoExtractor, "video/")
		if (videoTrack < 0) {
			throw UTSError("没有找到视频轨道")
		}
		videoExtractor.selectTrack(videoTrack)
		val videoFormat = videoExtractor.getTrackFormat(videoTrack)
		val srcW = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
		val srcH = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
		// When the source has no duration, durationUs is 0. In that case no per-frame progress is
		// sent, and the only report is the final 100.
		val durationUs = if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) videoFormat.getLong(MediaFormat.KEY_DURATION) else 0L
		// The rotation is only written into the container as a hint. The frames themselves are
		// drawn unrotated.
		val rotation = if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) videoFormat.getInteger(MediaFormat.KEY_ROTATION) else 0
		
		// The tests show, for example, that a 1920x1080 source at "low" quality comes out as
		// 848x480.
		val size = CompressStrategy.outputSize(srcW, srcH, config)
		val outW = size[0].toInt()
		val outH = size[1].toInt()
		// 只用硬件编码器，没有就失败
		val encoderName = CodecManager.findHardwareAvcEncoder() ?: throw UTSError("没有可用的硬件 H.264 编码器")
		onDebug?.invoke("encoder=" + encoderName + " source=" + srcW + "x" + srcH + " output=" + outW + "x" + outH + " videoBitrate=" + config.videoBitrate + " audioBitrate=" + config.audioBitrate)
		
		// 音频先转成 AAC 收起来，等视频格式确定后一起写入
		audioExtractor.setDataSource(input.path)
		val audioTrack = findTrack(audioExtractor, "audio/")
		// With no audio track, audio is null and the output file holds only a video track.
		val audio = if (audioTrack >= 0) transcodeAudio(audioExtractor, audioTrack, config.audioBitrate.toInt()) else null
		
		encoder = CodecManager.createVideoEncoder(encoderName, outW, outH, config)
		inputSurface = EncoderInputSurface(encoder.createInputSurface())
		inputSurface.makeCurrent()
		encoder.start()
		// 需要上面的 GL 上下文已是当前上下文
		outputSurface = DecoderOutputSurface()
		decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME)!!)
		// The decoder renders into the SurfaceTexture's Surface rather than into byte buffers.
		// Frames therefore reach the encoder only through GL.
		decoder.configure(videoFormat, outputSurface.surface, null, 0)
		decoder.start()
		val videoMuxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
		muxer = videoMuxer
		videoMuxer.setOrientationHint(rotation)
		
		val info = MediaCodec.BufferInfo()
		val encoded = MediaCodec.BufferInfo()
		var muxerTrack = -1
		var inputDone = false
		var decoderDone = false
		var encoderDone = false
		// Each pass feeds at most one sample, takes at most one decoded frame, and then drains
		// every encoder output that is ready. The loop ends only when the encoder emits its
		// end-of-stream buffer.
		while (!encoderDone) {
			if (!inputDone) {
				inputDone = feed(videoExtractor, decoder)
			}
			if (!decoderDone) {
				val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
				if (index >= 0) {
					// An empty buffer, such as an end-of-stream-only buffer, is released without
					// rendering. This matters because awaitNewImage would otherwise wait for a
					// frame that never arrives.
					val render = info.size > 0
					decoder.releaseOutputBuffer(index, render)
					if (render) {
						outputSurface.awaitNewImage()
						outputSurface.drawImage(outW, outH, srcW, srcH)
						// The EGL surface expects nanoseconds, so a frame at 41,666 µs is stamped
						// 41,666,000 ns.
						inputSurface.setPresentationTime(info.presentationTimeUs * 1000)
						inputSurface.swapBuffers()
						if (durationUs > 0) {
							// For example, a frame at 1.5 s of a 2 s video reports 75. Rounding
							// past the end is capped at 100.
							onProgress?.invoke(min(100.0, info.presentationTimeUs * 100.0 / durationUs))
						}
					}
					if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						// The decoder's end of stream becomes the encoder's end of input. Without
						// this, drainEncoder would never return true and the loop would never end.
						encoder.signalEndOfInputStream()
						decoderDone = true
					}
				}
			}
			// The format callback adds both tracks and starts the muxer, because a muxer accepts
			// no new tracks after start. All buffered audio is written before the first video
			// sample. muxerTrack is set here before onSample uses it.
			encoderDone = drainEncoder(encoder, encoded, { format ->
				// 视频格式确定后加入两条轨道并启动混合器
				muxerTrack = videoMuxer.addTrack(format)
				val audioMuxerTrack = if (audio != null) videoMuxer.addTrack(audio.first) else -1
				videoMuxer.start()
				audio?.second?.forEach { (bytes, sampleInfo) ->
					videoMuxer.writeSampleData(audioMuxerTrack, ByteBuffer.wrap(bytes), sampleInfo)
				}
			}, { buffer, sampleInfo ->
				videoMuxer.writeSampleData(muxerTrack, buffer, sampleInfo)
			})
		}
		// stop finishes the MP4 file, so output.length() below reads the final size.
		videoMuxer.stop()
		onProgress?.invoke(100)
		return CompressVideoResult(
			path = output.path,
			originalSize = input.length(),
			compressedSize = output.length(),
			width = outW,
			height = outH,
			duration = durationUs / 1000000.0
		)
	} finally {
		// Each release is wrapped in runCatching so that one failing release does not stop the
		// ones after it or replace an exception already thrown from the try block.
		runCatching { decoder?.release() }
		runCatching { outputSurface?.release() }
		runCatching { encoder?.release() }
		runCatching { inputSurface?.release() }
		runCatching { muxer?.release() }
		videoExtractor.release()
		audioExtractor.release()
	}
}

/**
 * Returns the index of the first track whose MIME type starts with the prefix, or -1 when no track
 * matches or the file has no tracks.
 */
private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int {
	for (i in 0 until extractor.getTrackCount()) {
		if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
			return i
		}
	}
	return -1
}

// 把下一个样本送进解码器，没有样本时送结束标记；返回是否已送完。
private fun feed(extractor: MediaExtractor, decoder: MediaCodec): Boolean {
	// Returning false on a timeout means "not finished yet", so the caller retries on its next
	// pass.
	val index = decoder.dequeueInputBuffer(TIMEOUT_US)
	if (index < 0) {
		return false
	}
	// readSampleData returns a negative size once the selected track has no samples left.
	val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
	if (size < 0) {
		decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
		return true
	}
	decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0)
	extractor.advance()
	return false
}

// 取出编码器当前的输出：格式确定时调用 onFormat，每个样本交给 onSample；到达结束返回 true。
private fun drainEncoder(encoder: MediaCodec, info: MediaCodec.BufferInfo, onFormat: (MediaFormat) -> Unit, onSample: (ByteBuffer, MediaCodec.BufferInfo) -> Unit): Boolean {
	while (true) {
		val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
		if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// After a format change the loop goes on, so output buffers that are already waiting
			// are still collected in the same call.
			onFormat(encoder.getOutputFormat())
			continue
		}
		if (index < 0) {
			return false
		}
		// 编解码配置数据已在格式里，不作为样本写入
		if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
			onSample(encoder.getOutputBuffer(index)!!, info)
		}
		encoder.releaseOutputBuffer(index, false)
		// End of stream is checked after the buffer is released, so the last buffer also goes back
		// to the codec.
		if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			return true
		}
	}
}

// 解码音频并按源的采样率和声道数重新编码为 AAC，返回输出格式和编码后的样本。
private fun transcodeAudio(extractor: MediaExtractor, track: Int, bitrate: Int): Pair<MediaFormat, List<Pair<ByteArray, MediaCodec.BufferInfo>>> {
	extractor.selectTrack(track)
	val source = extractor.getTrackFormat(track)
	// The AAC output keeps the source's sample rate and channel count, so no resampling is needed.
	val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, source.getInteger(MediaFormat.KEY_SAMPLE_RATE), source.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
	format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
	format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
	val decoder = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME)!!)
	val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
	try {
		decoder.configure(source, null, null, 0)
		decoder.start()
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
		encoder.start()
		var outputFormat = format
		val samples = ArrayList<Pair<ByteArray, MediaCodec.BufferInfo>>()
		val info = MediaCodec.BufferInfo()
		val encoded = MediaCodec.BufferInfo()
		// keepFormat replaces the requested format with the encoder's real one, which carries the
		// codec config. If the format never changes, the requested format is returned.
		val keepFormat = { changed: MediaFormat -> outputFormat = changed }
		// The bytes are copied out because the encoder reuses its buffer once it is released. The
		// copied info therefore starts at offset 0.
		val keepSample: (ByteBuffer, MediaCodec.BufferInfo) -> Unit = { buffer, sampleInfo ->
			val bytes = ByteArray(sampleInfo.size)
			buffer.position(sampleInfo.offset)
			buffer.get(bytes)
			val copy = MediaCodec.BufferInfo()
			copy.set(0, sampleInfo.size, sampleInfo.presentationTimeUs, sampleInfo.flags)
			samples.add(Pair(bytes, copy))
		}
		var inputDone = false
		var encoderDone = false
		while (!encoderDone) {
			if (!inputDone) {
				inputDone = feed(extractor, decoder)
			}
			val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
			if (index >= 0) {
				// PCM 可能比编码器的输入缓冲大，分几次送入
				val pcm = decoder.getOutputBuffer(index)!!
				val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM
				while (true) {
					val inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
					// When the encoder has no free input buffer, its output is drained to free
					// room, and then the loop tries again.
					if (inIndex < 0) {
						drainEncoder(encoder, encoded, keepFormat, keepSample)
						continue
					}
					val buffer = encoder.getInputBuffer(inIndex)!!
					// For example, an 8192-byte PCM buffer fed into 4096-byte encoder inputs goes
					// in as two chunks. Both chunks share the same timestamp, and only the last
					// one carries the end-of-stream flag.
					val size = min(buffer.remaining(), pcm.remaining())
					// A duplicate is used so its limit can be narrowed to the chunk size while
					// pcm's own limit stays untouched.
					val chunk = pcm.duplicate()
					chunk.limit(pcm.position() + size)
					buffer.put(chunk)
					pcm.position(pcm.position() + size)
					encoder.queueInputBuffer(inIndex, 0, size, info.presentationTimeUs, if (pcm.hasRemaining()) 0 else end)
					if (!pcm.hasRemaining()) {
						break
					}
				}
				// The decoder buffer is returned only after all of its PCM has been handed to the
				// encoder.
				decoder.releaseOutputBuffer(index, false)
			}
			encoderDone = drainEncoder(encoder, encoded, keepFormat, keepSample)
		}
		return Pair(outputFormat, samples)
	} finally {
		decoder.release()
		encoder.release()
	}
}

/**
 * The JS entry wraps the JSON callbacks as typed lambdas, and a null callback is skipped.
 */
suspend fun compressVideoByJs(options: CompressVideoOptionsJSONObject): Deferred<CompressVideoResult> {
	val parsed = CompressVideoOptions(
		inputPath = options.inputPath,
		outputPath = options.outputPath,
		quality = options.quality,
		videoBitrate = options.videoBitrate,
		onProgress = { progress ->
			options.onProgress?.invoke(
				progress
			)
		},
		onDebug = { message ->
			options.onDebug?.invoke(
				message
			)
		}
	)
	// toDeferred turns the promise into a Deferred, so Kotlin callers can await the result or
	// catch the rejection.
	return compressVideo(parsed).toDeferred()
}

/*
 * Uploads a 350,000-byte file in 100,000-byte parts through startMultipartUploadByJs. Each test
 * runs against either UploadServer or a local HttpServer whose answer depends on the request
 * count. With retryCount 1, each part gets at most two attempts. The tests check the part order
 * and etags, cancelling, the validation messages, and which HTTP or body failures are retried.
 */
package uts.sdk.modules.cxzVideoMultipartUpload

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UploadServer

@RunWith(RobolectricTestRunner::class)
class MultipartUploadTest {
	@get:Rule val folder = TemporaryFolder()
	/**
	 * The seed is fixed, so the file content and its expected MD5 sums are the same on every run.
	 */
	private val bytes = Random(7).nextBytes(350_000)
	private val progress = CopyOnWriteArrayList<Double>()
	private var stop: () -> Unit = {}
	
	@After
	fun stopServer() = stop()
	
	private fun file(content: ByteArray = bytes) = folder.newFile().apply { writeBytes(content) }
	
	private fun options(url: String, file: File, onFirstProgress: () -> Unit = {}) = MultipartUploadOptionsJSONObject().apply {
		uploadId = "video-1"
		filePath = file.path
		fileSize = file.length()
		partSize = 100_000
		uploadUrlPrefix = url
		token = "secret"
		concurrency = 3
		retryCount = 1
		// first makes sure onFirstProgress runs only once, even when several parts report progress
		// at the same time.
		val first = AtomicBoolean(true)
		onProgress = UTSCallback { args ->
			progress.add((args[0] as MultipartUploadProgress).progress.toDouble())
			if (first.getAndSet(false)) onFirstProgress()
		}
	}
	
	private fun upload(options: MultipartUploadOptionsJSONObject): Result<MultipartUploadResult> =
		runBlocking { runCatching { startMultipartUploadByJs(options).await() } }
	
	private fun stubServer(): String {
		// Port 0 picks a free port. stop is kept so that @After shuts the server down.
		val server = UploadServer(0, folder.newFolder(), "secret").start()
		stop = server::stop
		return server.url
	}
	
	// A failing server: answers each request by its count, 1 first.
	private fun server(answer: (Int) -> Pair<Int, String>): Pair<String, AtomicInteger> {
		val count = AtomicInteger()
		val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
		server.createContext("/") { exchange: HttpExchange ->
			exchange.requestBody.readBytes()
			val (status, body) = answer(count.incrementAndGet())
			exchange.sendResponseHeaders(status, body.length.toLong())
			exchange.responseBody.use { it.write(body.toByteArray()) }
		}
		server.start()
		stop = { server.stop(0) }
		return "http://127.0.0.1:" + server.address.port + "/upload" to count
	}
	
	private fun md5(from: Int, to: Int) =
		MessageDigest.getInstance("MD5").digest(bytes.copyOfRange(from, to)).joinToString("") { "%02x".format(it) }
	
	@Test
	fun uploadsEveryPartInOrder() {
		val parts = upload(options(stubServer(), file())).getOrThrow().parts
		assertEquals(listOf(1, 2, 3, 4), parts.map { it.partNumber.toInt() })
		// 350,000 bytes in 100,000-byte parts gives four parts, the last one 50,000 bytes long.
		// The expected etag of each part is the MD5 hex of that byte range.
		assertEquals(listOf(md5(0, 100_000), md5(100_000, 200_000), md5(200_000, 300_000), md5(300_000, 350_000)), parts.map { it.etag })
		// parts report from several threads, so the last report need not be the highest
		assertEquals(100.0, progress.max(), 0.0)
	}
	
	@Test
	fun cancelRejects() {
		// The upload is cancelled from inside the first progress callback.
		val result = upload(options(stubServer(), file()) { cancelMultipartUploadByJs("video-1") })
		assertTrue(result.exceptionOrNull()!!.message!!.endsWith("上传已取消"))
	}
	
	@Test
	fun missingOrEmptyFileRejects() {
		val missing = options("http://127.0.0.1:9/upload", file()).apply { filePath = folder.root.path + "/none.mp4" }
		assertEquals("上传文件不存在或内容为空", upload(missing).exceptionOrNull()!!.message)
		// A zero-length file is rejected with the same full message as a missing one. No URL is
		// expected to be reached.
		assertEquals("上传文件不存在或内容为空", upload(options("http://127.0.0.1:9/upload", file(ByteArray(0)))).exceptionOrNull()!!.message)
	}
	
	@Test
	fun fileSizeMismatchRejects() {
		// The declared size is one byte below the real 350,000 bytes.
		val result = upload(options(stubServer(), file()).apply { fileSize = 349_999 })
		assertTrue(result.exceptionOrNull()!!.message!!.endsWith("上传文件大小已变化"))
	}
	
	@Test
	fun unauthorizedIsNotRetried() {
		val (url, count) = server { 401 to "{\"message\":\"invalid token\"}" }
		// A 1000-byte file fits in a single part, so the request count equals the number of
		// attempts.
		val result = upload(options(url, file(bytes.copyOf(1000))))
		// The JDK's HttpURLConnection gives no error body for a 401 in streaming mode.
		assertTrue(result.exceptionOrNull()!!.message!!.contains("分片上传失败 HTTP 401"))
		// One request means the 401 was not retried.
		assertEquals(1, count.get())
	}
	
	@Test
	fun serverErrorIsRetriedThenSucceeds() {
		// The first request gets a 503 and the retry succeeds, so there are two requests in all.
		val (url, count) = server { n -> if (n == 1) 503 to "" else 200 to "{\"code\":200,\"data\":{\"partNumber\":1,\"etag\":\"e1\"}}" }
		assertEquals("e1", upload(options(url, file(bytes.copyOf(1000)))).getOrThrow().parts[0].etag)
		assertEquals(2, count.get())
	}
	
	@Test
	fun bodyCodeOtherThan200FailsOnceRetriesAreSpent() {
		val (url, count) = server { 200 to "{\"code\":500,\"message\":\"storage busy\"}" }
		val result = upload(options(url, file(bytes.copyOf(1000))))
		assertTrue(result.exceptionOrNull()!!.message!!.endsWith("storage busy"))
		// With retryCount 1, a body code of 500 is tried twice. The rejection then ends with the
		// server's message.
		assertEquals(2, count.get())
	}
}

// Stand-in for the app's upload server, on loopback only: it does just what
// MultipartUploader.uploadPart calls. PUT .../{uploadId}/parts/{partNumber} stores the body as that
// part under the storage folder and answers {"code":200,"data":{"partNumber":n,"etag":"<md5 hex>"}};
// a token header other than its own gets 401.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Requests are served on a pool of eight threads, and each is checked for method and path before
 * its token, so a wrong path gets 404 even without a valid token. A repeated part number
 * overwrites that part's earlier file.
 */
class UploadServer(port: Int, private val folder: File, private val token: String) {
	private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
	private val partPath = Regex(".*/([^/]+)/parts/(\\d+)")
	
	val url: String
		get() = "http://127.0.0.1:" + server.address.port + "/upload"
	
	init {
		server.executor = Executors.newFixedThreadPool(8)
		server.createContext("/") { exchange -> exchange.use { handle(it) } }
	}
	
	fun start(): UploadServer {
		server.start()
		return this
	}
	
	fun stop() {
		server.stop(0)
		(server.executor as java.util.concurrent.ExecutorService).shutdownNow()
	}
	
	private fun handle(exchange: HttpExchange) {
		val match = partPath.matchEntire(exchange.requestURI.path)
		if (exchange.requestMethod != "PUT" || match == null) {
			return answer(exchange, 404, "{\"code\":404,\"message\":\"not found\"}")
		}
		if (exchange.requestHeaders.getFirst("token") != token) {
			return answer(exchange, 401, "{\"code\":401,\"message\":\"invalid token\"}")
		}
		val (uploadId, partNumber) = match.destructured
		val body = exchange.requestBody.readBytes()
		File(folder, uploadId).apply { mkdirs() }.resolve(partNumber).writeBytes(body)
		val etag = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
		answer(exchange, 200, "{\"code\":200,\"data\":{\"partNumber\":$partNumber,\"etag\":\"$etag\"}}")
	}
	
	private fun answer(exchange: HttpExchange, status: Int, json: String) {
		val bytes = json.toByteArray()
		exchange.responseHeaders.set("Content-Type", "application/json")
		exchange.sendResponseHeaders(status, bytes.size.toLong())
		exchange.responseBody.write(bytes)
	}
}

// Settings: upload.port (8099), upload.dir (target/uploads), upload.token (demo-token).
fun main() {
	val folder = File(System.getProperty("upload.dir", "target/uploads"))
	val server = UploadServer(System.getProperty("upload.port", "8099").toInt(), folder, System.getProperty("upload.token", "demo-token")).start()
	println("upload server at " + server.url + ", parts under " + folder.absolutePath)
	Thread.currentThread().join()
}

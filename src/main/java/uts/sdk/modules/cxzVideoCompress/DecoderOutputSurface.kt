/*
 * Takes decoded frames on a SurfaceTexture and draws them letterboxed into whatever EGL surface is
 * current. A decoder writes to surface; onFrameAvailable then releases a permit, awaitNewImage
 * takes it and latches the image, and drawImage renders it. updateTexImage and the GLES20 calls
 * need a GL context current on the calling thread.
 */
package uts.sdk.modules.cxzVideoCompress

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

// 解码输出 Surface：包装 SurfaceTexture，解码帧推入后通过渲染器拷贝到编码器输入 Surface。
internal class DecoderOutputSurface : SurfaceTexture.OnFrameAvailableListener {
	private val renderer = TextureRenderer()
	private val surfaceTexture: SurfaceTexture
	val surface: Surface
	private val frameAvailable = Semaphore(0)
	
	init {
		renderer.create()
		surfaceTexture = SurfaceTexture(renderer.getTextureId())
		surfaceTexture.setOnFrameAvailableListener(this)
		
		surface = Surface(surfaceTexture)
	}
	
	override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
		// 有新帧到达，唤醒消费端
		if (frameAvailable.availablePermits() == 0) {
			frameAvailable.release()
		}
	}
	
	// 阻塞等待一帧（超时抛错），并把图像更新到 SurfaceTexture。
	fun awaitNewImage() {
		// Waits at most 2.5 seconds before failing.
		val ok = frameAvailable.tryAcquire(2500L, TimeUnit.MILLISECONDS)
		if (!ok) {
			throw IllegalStateException("等待解码帧超时")
		}
		surfaceTexture.updateTexImage()
	}
	
	// 把当前 SurfaceTexture 纹理等比贴图到目标（编码器输入）Surface，留黑边（fit 模式）。
	fun drawImage(width: Int, height: Int, sourceWidth: Int, sourceHeight: Int) {
		GLES20.glViewport(0, 0, width, height)
		GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
		
		// 计算内嵌视口（保持源比例）
		val srcRatio = sourceWidth.toFloat() / sourceHeight
		val dstRatio = width.toFloat() / height.toFloat()
		var vW = width
		var vH = height
		// Example: 1920x1080 into 640x640 gives vH 360 and vY 140, with black bars above and
		// below.
		if (srcRatio > dstRatio) {
			// 源更宽 → 上下留黑
			vH = (width.toFloat() / srcRatio).toInt().coerceAtLeast(1)
		} else {
			// 源更高 → 左右留黑
			vW = (height.toFloat() * srcRatio).toInt().coerceAtLeast(1)
		}
		val vX = (width - vW) / 2
		val vY = (height - vH) / 2
		GLES20.glViewport(vX, vY, vW, vH)
		
		renderer.draw(surfaceTexture)
	}
	
	fun release() {
		surface.release()
		surfaceTexture.release()
		renderer.release()
	}
}

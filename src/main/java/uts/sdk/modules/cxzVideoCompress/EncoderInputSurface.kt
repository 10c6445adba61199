/*
 * Builds an EGL display, a GLES 2 context and a window surface over an encoder's input Surface, so
 * GL drawing ends up as encoder input. Construction either finishes or throws from require or
 * check. Call makeCurrent on the drawing thread first; then, for each frame, call
 * setPresentationTime before swapBuffers. The swapBuffers call submits the frame. release tears
 * down EGL and also releases the Surface it was given.
 */
package uts.sdk.modules.cxzVideoCompress

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

// 编码器输入 Surface：包装 EGL 环境
// 为编码器的 Surface 提供 EGL 环境，使 GL 可以直接渲染到编码器输入 Surface
internal class EncoderInputSurface(private val surface: Surface) {
	private val display: EGLDisplay
	private val context: EGLContext
	private val eglSurface: EGLSurface
	
	init {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
		require(display != EGL14.EGL_NO_DISPLAY)
		val version = IntArray(2)
		// Major version is written to index 0 and minor to index 1.
		check(EGL14.eglInitialize(display, version, 0, version, 1))
		
		val configAttribs = intArrayOf(
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_ALPHA_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGLExt.EGL_RECORDABLE_ANDROID, 1,
			EGL14.EGL_NONE
		)
		val configs = arrayOfNulls<EGLConfig>(1)
		val numConfigs = IntArray(1)
		// At most one config is requested; configs[0] is used for both the context and the window
		// surface.
		check(EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0))
		
		val contextAttribs = intArrayOf(
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		)
		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
		check(context != EGL14.EGL_NO_CONTEXT)
		
		val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
		eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, surfaceAttribs, 0)
		check(eglSurface != EGL14.EGL_NO_SURFACE)
	}
	
	fun makeCurrent() {
		check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context))
	}
	
	fun swapBuffers(): Boolean {
		return EGL14.eglSwapBuffers(display, eglSurface)
	}
	
	/**
	 * Sets the timestamp in nanoseconds for the next swapped frame; it returns false on failure
	 * rather than throwing.
	 */
	fun setPresentationTime(nanos: Long): Boolean {
		return EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanos)
	}
	
	fun release() {
		// Unbinds the context before the surface and context are destroyed, then ends the display.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
		EGL14.eglDestroySurface(display, eglSurface)
		EGL14.eglDestroyContext(display, context)
		EGL14.eglReleaseThread()
		EGL14.eglTerminate(display)
		surface.release()
	}
}

/*
 * Draws the current image of a SurfaceTexture, bound as an external OES texture, across the whole
 * viewport using a GLES 2.0 program. create must run with a GL context current on the calling
 * thread, and before getTextureId is used to build the SurfaceTexture. Each draw applies that
 * SurfaceTexture's transform matrix to the texture coordinates. release deletes the program and
 * texture and resets both ids to 0.
 */
package uts.sdk.modules.cxzVideoCompress

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

// 纹理渲染器：用 GLES20 程序把外部 OES 纹理 (SurfaceTexture) 画满当前视口。
internal class TextureRenderer {
	private var program = 0
	private var textureId = 0
	// 全屏矩形：x, y, u, v
	private val vertices: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
		put(floatArrayOf(-1F, -1F, 0F, 0F, 1F, -1F, 1F, 0F, -1F, 1F, 0F, 1F, 1F, 1F, 1F, 1F))
		position(0)
	}
	/**
	 * This matrix is refilled from the SurfaceTexture on every draw.
	 */
	private val texMatrix = FloatArray(16)
	
	// 创建着色器程序和外部纹理，需要当前线程已有 GL 上下文。
	fun create() {
		program = GLES20.glCreateProgram()
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
		GLES20.glLinkProgram(program)
		val status = IntArray(1)
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
		// A failed link throws IllegalStateException carrying GL's info log.
		check(status[0] == GLES20.GL_TRUE) { "GL 程序链接失败: " + GLES20.glGetProgramInfoLog(program) }
		
		val textures = IntArray(1)
		GLES20.glGenTextures(1, textures, 0)
		textureId = textures[0]
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
		// Filtering is linear because the frame is usually drawn at a different size than the
		// source. Edges are clamped so sampling does not wrap at the borders.
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
	}
	
	fun getTextureId(): Int {
		return textureId
	}
	
	// 按 SurfaceTexture 的变换矩阵把当前图像画到当前视口。
	fun draw(surfaceTexture: SurfaceTexture) {
		surfaceTexture.getTransformMatrix(texMatrix)
		GLES20.glUseProgram(program)
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
		
		val position = GLES20.glGetAttribLocation(program, "aPosition")
		val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
		// Each vertex is 16 bytes (4 floats). Position 0 points at x,y, and position 2 points at
		// u,v in the same buffer.
		vertices.position(0)
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
		GLES20.glEnableVertexAttribArray(position)
		vertices.position(2)
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices)
		GLES20.glEnableVertexAttribArray(texCoord)
		
		// Four vertices drawn as a triangle strip form two triangles that cover the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
		GLES20.glDisableVertexAttribArray(position)
		GLES20.glDisableVertexAttribArray(texCoord)
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
	}
	
	fun release() {
		GLES20.glDeleteProgram(program)
		GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
		// GL ignores deleting name 0, so calling release a second time does nothing.
		program = 0
		textureId = 0
	}
	
	private fun loadShader(type: Int, source: String): Int {
		val shader = GLES20.glCreateShader(type)
		GLES20.glShaderSource(shader, source)
		GLES20.glCompileShader(shader)
		val status = IntArray(1)
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
		check(status[0] == GLES20.GL_TRUE) { "着色器编译失败: " + GLES20.glGetShaderInfoLog(shader) }
		return shader
	}
	
	companion object {
		private const val VERTEX_SHADER = """
			uniform mat4 uTexMatrix;
			attribute vec4 aPosition;
			attribute vec4 aTexCoord;
			varying vec2 vTexCoord;
			void main() {
				gl_Position = aPosition;
				vTexCoord = (uTexMatrix * aTexCoord).xy;
			}
		"""
		private const val FRAGMENT_SHADER = """
			#extension GL_OES_EGL_image_external : require
			precision mediump float;
			varying vec2 vTexCoord;
			uniform samplerExternalOES sTexture;
			void main() {
				gl_FragColor = texture2D(sTexture, vTexCoord);
			}
		"""
	}
}

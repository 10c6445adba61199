// Stand-in for the uni-app app runtime (package io.dcloud.uts): only the members that the
// plug-ins call, written from those callers. Numbers follow JS semantics: arithmetic in double.
package io.dcloud.uts

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

// A function handed in from JS, invoked with any number of arguments.
open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
	operator fun invoke(vararg args: Any?): Any? = function(args)
}

open class UTSArray<E> : ArrayList<E>() {
	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}
}

fun <E> _uA(vararg items: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.addAll(items)
	return array
}

open class UTSError(override val message: String) : Exception(message)

// Runs its executor at once; the first resolve or reject settles it, later ones are ignored.
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val settled = CompletableDeferred<T>()
	
	init {
		try {
			executor({ value -> settled.complete(value) }, { reason -> settled.completeExceptionally(asThrowable(reason)) })
		} catch (e: Throwable) {
			settled.completeExceptionally(e)
		}
	}
}

private fun asThrowable(reason: Any?): Throwable = reason as? Throwable ?: UTSError("" + reason)

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settled

object UTSAndroid {
	// Relative resource paths resolve against the working folder.
	fun getResourcePath(path: String): String = File(path).absolutePath
}

object Math {
	fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())
	fun max(a: Number, b: Number): Number = kotlin.math.max(a.toDouble(), b.toDouble())
	fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
}

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

fun String.toLowerCase(): String = lowercase()

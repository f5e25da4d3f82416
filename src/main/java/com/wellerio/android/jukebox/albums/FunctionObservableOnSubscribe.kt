/*
 * Turns a Kotlin function into an RxJava ObservableOnSubscribe. Each subscriber's emitter is
 * passed to the function, and its return value is discarded.
 */
package com.wellerio.android.jukebox.albums

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class FunctionObservableOnSubscribe(private val function: (ObservableEmitter<Any>) -> Any) : ObservableOnSubscribe<Any> {

	override fun subscribe(emitter: ObservableEmitter<Any>) {
		function.invoke(emitter)
	}

}

// Stand-in for the IDE host: progress and cancellation.
package com.intellij.openapi.progress

import kotlin.coroutines.*

class ProcessCanceledException : RuntimeException()

open class ProgressIndicator {
  @Volatile
  private var canceled = false

  fun cancel() {
    canceled = true
  }

  open fun checkCanceled() {
    if (canceled) throw ProcessCanceledException()
  }
}

/** The host never cancels the coroutines that it starts here, so there is nothing to throw. */
suspend fun checkCanceled() {}

/** Runs a suspending action that does not suspend, on the calling thread. */
fun <T> runBlockingCancellable(action: suspend () -> T): T {
  var result: Result<T>? = null
  action.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
  return checkNotNull(result) { "the action suspended" }.getOrThrow()
}

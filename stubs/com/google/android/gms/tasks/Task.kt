// Stand-in for Google Play services' tasks: a task is a future, and await waits for it, rethrowing
// its failure wrapped in an ExecutionException.
package com.google.android.gms.tasks

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class Task<T>(internal val future: Future<T>)

object Tasks {
  @JvmStatic
  fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.future.get(timeout, unit)
}

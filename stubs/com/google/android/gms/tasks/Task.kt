// Stand-in for com.google.android.gms.tasks (Task, TaskCompletionSource, Tasks): a result set once;
// listeners always run on the main looper, also when added after completion.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> internal constructor() {
    private val waiting = mutableListOf<(Task<T>) -> Unit>()
    private var done = false
    private var value: T? = null

    var exception: Exception? = null
        get() = synchronized(this) { field }
        private set

    val isSuccessful: Boolean get() = synchronized(this) { done && exception == null }

    /** The value of a successful task; throws for a failed or unfinished one. */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = synchronized(this) {
            check(done) { "Task is not yet complete" }
            // The real Task throws RuntimeExecutionException here; this stub throws a plain
            // RuntimeException around the failure.
            exception?.let { throw RuntimeException(it) }
            value as T
        }

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = listen { listener.onComplete(it) }
    fun addOnSuccessListener(listener: OnSuccessListener<in T>) = listen { if (it.isSuccessful) listener.onSuccess(it.result) }
    fun addOnFailureListener(listener: OnFailureListener) = listen { task -> task.exception?.let(listener::onFailure) }

    private fun listen(listener: (Task<T>) -> Unit): Task<T> {
        val finished = synchronized(this) { done.also { if (!it) waiting += listener } }
        if (finished) post(listener)
        return this
    }

    internal fun complete(result: T?, error: Exception?): Boolean {
        val listeners = synchronized(this) {
            if (done) return false
            done = true
            value = result
            exception = error
            waiting.toList().also { waiting.clear() }
        }
        listeners.forEach(::post)
        return true
    }

    private fun post(listener: (Task<T>) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener(this) }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = check(task.complete(result, null)) { "Task is already complete" }
    fun setException(e: Exception) = check(task.complete(null, e)) { "Task is already complete" }
}

object Tasks {
    @JvmStatic
    fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().apply { setResult(result) }.task

    @JvmStatic
    fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().apply { setException(e) }.task
}

// Stand-in for Anko's (org.jetbrains.anko, anko-commons) doAsync: runs a block off the caller's thread.
package org.jetbrains.anko

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// Blocks may wait on the network for long, so each runs on its own (reused) daemon thread.
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

/**
 * Runs [task] on a background thread and returns at once. An exception the block lets escape is
 * logged, not rethrown.
 */
fun <T> T.doAsync(task: () -> Unit): Future<Unit> = backgroundExecutor.submit<Unit> {
    try {
        task()
    } catch (e: Throwable) {
        Log.e("doAsync", e.message ?: e.toString(), e)
    }
}

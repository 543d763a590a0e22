/*
 * Queues commands and hands the delegate one at a time, each wrapped in a RunnableTask of kind 8
 * that gets this executor.
 */
package executors

import app.dispatch.RunnableTask
import java.util.concurrent.Executor

/** Runs its tasks one after another on [delegate]. */
class SerialExecutor(private val delegate: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    fun scheduleNext() {
        // Sets active to null when the queue is empty, so the next execute starts its task at
        // once.
        active = tasks.removeFirstOrNull()
        active?.let(delegate::execute)
    }

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(RunnableTask(8, this, command))
        if (active == null) scheduleNext()
    }
}

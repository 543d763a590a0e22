package scheduling

import transport.TransportTarget

/** Host piece that schedules an upload of [target]. */
fun interface WorkScheduler {
    fun schedule(target: TransportTarget, attempt: Int, force: Boolean)
}

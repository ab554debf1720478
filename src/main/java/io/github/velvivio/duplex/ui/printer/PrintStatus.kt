/*
 * Print job progress: idle, or sending, sent or failed for a named job.
 */
package io.github.velvivio.duplex.ui.printer

sealed interface PrintStatus {
    data object Idle : PrintStatus
    data class Sending(val jobName: String) : PrintStatus
    data class Sent(val jobName: String) : PrintStatus
    data class Failed(val jobName: String, val message: String) : PrintStatus
}

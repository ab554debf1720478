/*
 * Holds the screen state as immutable values: a document is empty, loading, ready with its cached
 * file, page count and open renderer, or failed with a message; duplex state carries the two built
 * files and their page numbers.
 */
package io.github.velvivio.duplex.ui.printer

import io.github.velvivio.duplex.pdf.PdfPageRenderer
import java.io.File

/** 当前文档的加载状态。 */
sealed interface DocumentUiState {
    data object Empty : DocumentUiState
    data object Loading : DocumentUiState
    /**
     * Ready carries an open PdfPageRenderer, which holds a file descriptor until its close() is
     * called.
     */
    data class Ready(
        val displayName: String,
        val pageCount: Int,
        val pdfFile: File,
        val renderer: PdfPageRenderer,
    ) : DocumentUiState
    data class Error(val message: String) : DocumentUiState
}

/** 双面流程的步骤：Idle → Preparing → PrintOdd → ReloadPaper → PrintEven → Done。 */
enum class DuplexStage { Idle, Preparing, PrintOdd, ReloadPaper, PrintEven, Done }

/** 双面流程状态：两个子文档、各自的 1 起页号，以及给用户的提示。 */
data class DuplexUiState(
    val stage: DuplexStage = DuplexStage.Idle,
    val oddFile: File? = null,
    val evenFile: File? = null,
    val frontPages: List<Int> = emptyList(),
    val backPages: List<Int> = emptyList(),
    val hasSynthBlank: Boolean = false,
    val message: String? = null,
)

/*
 * Drives a two-pass manual duplex print from a picked PDF and exposes every step as a StateFlow
 * for the UI. Picking a document copies it to cache and opens a renderer, which sets sourceFile
 * and the Ready state. startDuplex and printSingleSided need both of these. startDuplex builds
 * front and back sub-PDFs from the page-range text, then the user callbacks move the stage from
 * PrintOdd through ReloadPaper and PrintEven to Done. printViaIpp and testPrinter report their
 * results through printStatus. Calibration, the selected printer and discovered printers come
 * straight from their stores.
 */
package io.github.velvivio.duplex.ui.printer

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.velvivio.duplex.ipp.IppClient
import io.github.velvivio.duplex.ipp.IppPrinter
import io.github.velvivio.duplex.ipp.LocalNetwork
import io.github.velvivio.duplex.ipp.PrinterDiscovery
import io.github.velvivio.duplex.ipp.PrinterStore
import io.github.velvivio.duplex.pdf.DocumentLoader
import io.github.velvivio.duplex.pdf.PdfPageExtractor
import io.github.velvivio.duplex.pdf.PdfPageRenderer
import io.github.velvivio.duplex.print.CalibrationSettings
import io.github.velvivio.duplex.print.CalibrationStore
import io.github.velvivio.duplex.print.DuplexPlan
import io.github.velvivio.duplex.print.PageRange
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 协调 UI 与业务模块：文档加载、页面选择、分面计划、打印机发现与状态。
 */
class PrinterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigned in init from calibrationStore rather than inline, so the store field must already
     * exist when init runs.
     */
    val calibration: StateFlow<CalibrationSettings>
    private val calibrationStore = CalibrationStore(application)

    val selectedPrinter: StateFlow<IppPrinter?>
    private val printerStore = PrinterStore(application)

    val discoveredPrinters: StateFlow<List<IppPrinter>>
    private val discovery = PrinterDiscovery(application)

    private val _printStatus = MutableStateFlow<PrintStatus>(PrintStatus.Idle)
    val printStatus: StateFlow<PrintStatus> = _printStatus.asStateFlow()

    private val _document = MutableStateFlow<DocumentUiState>(DocumentUiState.Empty)
    val document: StateFlow<DocumentUiState> = _document.asStateFlow()

    private val _rangeText = MutableStateFlow("")
    val rangeText: StateFlow<String> = _rangeText.asStateFlow()

    private val _duplex = MutableStateFlow(DuplexUiState())
    val duplex: StateFlow<DuplexUiState> = _duplex.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the three store fields it reads.
     */
    init {
        calibration = calibrationStore.state
        selectedPrinter = printerStore.selected
        discoveredPrinters = discovery.printers
    }

    /**
     * Non-null only after a document has loaded and its renderer has opened; a failed load resets
     * it to null.
     */
    private var sourceFile: File? = null

    fun setEvenReversed(value: Boolean) = calibrationStore.setEvenReversed(value)

    fun setEvenRotate180(value: Boolean) = calibrationStore.setEvenRotate180(value)

    fun resetCalibration() = calibrationStore.reset()

    /** 页码范围输入。 */
    fun onRangeTextChanged(text: String) {
        _rangeText.value = text
    }

    /** 当前选中的页面索引。 */
    private fun currentSelection(pageCount: Int): List<Int> =
        PageRange.parse(_rangeText.value, pageCount).indices

    /**
     * Closes the previous renderer and resets the duplex state and range text first, so a plan or
     * selection from the old document cannot carry over.
     */
    fun onDocumentPicked(uri: Uri) {
        viewModelScope.launch {
            closeRenderer()
            _duplex.value = DuplexUiState()
            _rangeText.value = ""
            _document.value = DocumentUiState.Loading
            try {
                val loaded = DocumentLoader.copyToCache(getApplication(), uri)
                val renderer = PdfPageRenderer(loaded.file)
                // Assigned only after PdfPageRenderer succeeds, so a file that copies but cannot
                // render leaves sourceFile unset.
                sourceFile = loaded.file
                _document.value = DocumentUiState.Ready(
                    displayName = loaded.displayName,
                    pageCount = renderer.pageCount,
                    pdfFile = loaded.file,
                    renderer = renderer,
                )
            } catch (e: Exception) {
                sourceFile = null
                // Falls back to a fixed message when the exception has none.
                _document.value = DocumentUiState.Error(e.message ?: "无法打开该 PDF 文件")
            }
        }
    }

    /**
     * 开始双面打印流程：按当前页面选择构建两个子文档（偶数页已成像变换），
     * 进入人工配合的第一步。
     */
    fun startDuplex() {
        // Returns silently when no document is loaded or the load is still in progress.
        val file = sourceFile ?: return
        val ready = _document.value as? DocumentUiState.Ready ?: return
        val selection = currentSelection(ready.pageCount)
        if (selection.isEmpty()) {
            // Replaces any existing duplex state, so the stage goes back to its default and only
            // the message is set.
            _duplex.value = DuplexUiState(message = "没有可打印的页面，请检查页码范围")
            return
        }
        // The calibration is read once before the coroutine starts, so toggles made while files
        // are being built do not affect this run.
        val settings = calibrationStore.state.value
        _printStatus.value = PrintStatus.Idle  // 清除打印状态
        viewModelScope.launch {
            _duplex.value = DuplexUiState(stage = DuplexStage.Preparing)
            try {
                val plan = DuplexPlan.plan(selection, settings.evenReversed)
                val cacheDir = getApplication<Application>().cacheDir
                // Fixed names in cacheDir mean each run overwrites the odd.pdf and even.pdf of the
                // previous run.
                val oddFile = PdfPageExtractor.buildPdf(
                    source = file,
                    pageIndices = plan.frontIndices,
                    outputFile = File(cacheDir, "odd.pdf"),
                )
                // With no back indices there is no even document, and onOddPrinted later goes
                // straight to Done.
                val evenFile = if (plan.backIndices.isEmpty()) null
                else PdfPageExtractor.buildPdf(
                    source = file,
                    pageIndices = plan.backIndices,
                    outputFile = File(cacheDir, "even.pdf"),
                    blankFirst = plan.blankLeading,
                    blankLast = plan.blankTrailing,
                    rotate180 = settings.evenRotate180,
                )
                _duplex.value = DuplexUiState(
                    stage = DuplexStage.PrintOdd,
                    oddFile = oddFile,
                    evenFile = evenFile,
                    frontPages = DuplexPlan.pageNumbers(plan.frontIndices),
                    backPages = DuplexPlan.pageNumbers(plan.backIndices),
                    hasSynthBlank = plan.blankLeading || plan.blankTrailing,
                )
            } catch (e: Exception) {
                // On failure the stage returns to its default and the message is shown in place of
                // the plan.
                _duplex.value = DuplexUiState(message = e.message ?: "准备打印文件失败")
            }
        }
    }

    /** 单面跳过配合：仅按页面选择构建一个子文档后交给 onReady。
     *  选择覆盖全部页时复用原文件，无需派生。 */
    fun printSingleSided(onReady: (File) -> Unit) {
        val file = sourceFile ?: return
        val ready = _document.value as? DocumentUiState.Ready ?: return
        val selection = PageRange.parse(_rangeText.value, ready.pageCount)
        if (selection.indices.isEmpty()) {
            // Unlike startDuplex, this keeps the current duplex stage and only adds the message.
            _duplex.value = _duplex.value.copy(message = "没有可打印的页面，请检查页码范围")
            return
        }
        // When the whole document is selected, onReady gets the original file at once on the
        // caller's thread, without a coroutine or a copy.
        if (selection.isAll) {
            onReady(file)
            return
        }
        viewModelScope.launch {
            try {
                val subset = PdfPageExtractor.buildPdf(
                    source = file,
                    pageIndices = selection.indices,
                    outputFile = File(getApplication<Application>().cacheDir, "selection.pdf"),
                )
                // onReady runs inside viewModelScope, which uses the main dispatcher, and receives
                // the same selection.pdf path on every call.
                onReady(subset)
            } catch (e: Exception) {
                _duplex.value = _duplex.value.copy(message = e.message ?: "准备打印文件失败")
            }
        }
    }

    /** 用户确认奇数页已打印：进入翻纸等待，或（无偶数页）直接完成。 */
    fun onOddPrinted() {
        // Clears the odd job's Sent or Failed status so it does not show on the next step.
        _printStatus.value = PrintStatus.Idle  // 清除打印状态
        _duplex.update {
            // The next stage depends only on whether an even file was built.
            it.copy(stage = if (it.evenFile == null) DuplexStage.Done else DuplexStage.ReloadPaper)
        }
    }

    /** 用户已翻纸并放回给纸器：进入偶数页打印步骤。 */
    fun onPaperReloaded() {
        _printStatus.value = PrintStatus.Idle  // 清除打印状态
        _duplex.update { it.copy(stage = DuplexStage.PrintEven) }
    }

    /** 偶数页已打印：双面流程完成。 */
    fun onEvenPrinted() {
        // Does not clear printStatus, so the result of the even job stays visible on the Done
        // screen.
        _duplex.update { it.copy(stage = DuplexStage.Done) }
    }

    /** 重置双面流程，重新选页。 */
    fun restartDuplex() {
        _printStatus.value = PrintStatus.Idle  // 清除打印状态
        _duplex.value = DuplexUiState()
    }

    fun startDiscovery() = discovery.start()

    fun stopDiscovery() = discovery.stop()

    fun selectPrinter(printer: IppPrinter) {
        printerStore.select(printer)
        // Resetting the status means a result from the previously chosen printer is not shown
        // against the new one.
        _printStatus.value = PrintStatus.Idle  // 清除之前选中打印机的打印状态
    }

    /** 清除打印状态 */
    fun clearPrintStatus() {
        _printStatus.value = PrintStatus.Idle
    }

    /** 通过 IPP 将已构建好的 PDF 发送到当前选中的打印机。 */
    fun printViaIpp(file: File, jobName: String) {
        // Does nothing when no printer is selected.
        val printer = printerStore.selected.value ?: return
        // The network is resolved before launching, on the calling thread.
        val network = LocalNetwork.forLan(getApplication())
        viewModelScope.launch {
            _printStatus.value = PrintStatus.Sending(jobName)
            val result = IppClient.printDocument(
                printer = printer,
                pdf = file,
                jobName = jobName,
                workDir = getApplication<Application>().cacheDir,
                network = network,
            )
            // On success the job name is joined to the printer's message, so jobName "odd" with
            // message "ok" shows "odd · ok".
            _printStatus.value = if (result.success) {
                PrintStatus.Sent("$jobName · ${result.message}")
            } else {
                PrintStatus.Failed(jobName, result.message)
            }
        }
    }

    /** 测试连接：探测打印机是否可达。 */
    fun testPrinter(printer: IppPrinter) {
        val network = LocalNetwork.forLan(getApplication())
        viewModelScope.launch {
            // Reuses the Sending and Sent states with a fixed label, so a probe replaces any print
            // job status. It targets the given printer, not the selected one.
            _printStatus.value = PrintStatus.Sending("测试连接")
            val result = IppClient.probe(printer, network)
            _printStatus.value = if (result.success) {
                PrintStatus.Sent("测试连接：${result.message}")
            } else {
                PrintStatus.Failed("测试连接", result.message)
            }
        }
    }

    private fun closeRenderer() {
        // Only a Ready state holds a renderer, so Loading, Error and Empty states close nothing.
        val ready = _document.value as? DocumentUiState.Ready
        ready?.renderer?.close()
    }

    override fun onCleared() {
        // Releases the open renderer and stops discovery before the ViewModel is destroyed.
        closeRenderer()
        discovery.stop()
        super.onCleared()
    }
}

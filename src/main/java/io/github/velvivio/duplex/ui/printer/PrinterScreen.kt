/*
 * Composes the PDF printing screen from the flows of PrinterViewModel, which holds the document,
 * page range, duplex stage, calibration, printer choice and print status; the composable reads
 * them and calls back into the view model. A picked or shared PDF is shown as lazily rendered
 * thumbnails and printed either single-sided or through a staged duplex flow: front pages, paper
 * reload, back pages. Every file goes through send, which exports it, sends it by IPP to the
 * selected printer, or opens the printer dialog. That dialog runs discovery only while shown and
 * can pass the pending file to the system print service, and a second dialog edits the back-side
 * calibration.
 */
package io.github.velvivio.duplex.ui.printer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.print.PrintManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.velvivio.duplex.ipp.IppPrinter
import io.github.velvivio.duplex.pdf.PdfPageRenderer
import io.github.velvivio.duplex.print.PdfFilePrintAdapter
import io.github.velvivio.duplex.print.PdfShare
import java.io.File

// A page that fails to render leaves the state as null.
private suspend fun ProduceStateScope<Bitmap?>.renderPageToState(
    renderer: PdfPageRenderer,
    index: Int,
    widthPx: Int,
) {
    // runCatching turns any throw from renderPage into null, so the preview falls back to the page
    // number instead of breaking the list.
    value = runCatching { renderer.renderPage(index, widthPx) }.getOrNull()
}

/** 每个构建好的文件如何离开应用：直接打印（IPP）或导出给其他应用。 */
private enum class Output { Direct, Export }

/**
 * 打印主页面：选 PDF、预览、选页、双面/单面流程、打印机与校准对话框。
 *
 * @param initialDocumentUri 从其他应用分享/打开的 PDF，变化时重新加载。
 */
@Composable
fun PrinterScreen(modifier: Modifier = Modifier, initialDocumentUri: Uri? = null) {
    // viewModel() scopes PrinterViewModel to the nearest ViewModelStoreOwner, so document and
    // duplex state outlive recomposition and configuration changes.
    val viewModel: PrinterViewModel = viewModel()
    val context = LocalContext.current
    // Lifecycle-aware collection pauses while the screen is below STARTED; each value below
    // recomposes the screen when its flow emits.
    val document by viewModel.document.collectAsStateWithLifecycle()
    val rangeText by viewModel.rangeText.collectAsStateWithLifecycle()
    val duplex by viewModel.duplex.collectAsStateWithLifecycle()
    val printStatus by viewModel.printStatus.collectAsStateWithLifecycle()
    val calibration by viewModel.calibration.collectAsStateWithLifecycle()
    val selectedPrinter by viewModel.selectedPrinter.collectAsStateWithLifecycle()
    val discoveredPrinters by viewModel.discoveredPrinters.collectAsStateWithLifecycle()
    // The export or direct choice survives activity recreation, while the dialog flags below use
    // plain remember and come back closed.
    var output by rememberSaveable { mutableStateOf(Output.Direct) }
    var showCalibration by remember { mutableStateOf(false) }
    var showPrinters by remember { mutableStateOf(false) }
    // The file (and job name) that the printer dialog's system print button prints.
    var dialogJob by remember { mutableStateOf<Pair<File, String>?>(null) }

    // Saved, so a recreated activity that passes the same URI again does not reload it.
    var openedUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The effect reruns only when the caller passes a different URI, and the openedUri check also
    // skips one already loaded before recreation; null does nothing, so a document picked in the
    // app stays loaded.
    LaunchedEffect(initialDocumentUri) {
        if (initialDocumentUri != null && initialDocumentUri != openedUri) {
            openedUri = initialDocumentUri
            viewModel.onDocumentPicked(initialDocumentUri)
        }
    }
    // OpenDocument gives null when the user cancels, and that result is ignored, so the current
    // document stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::onDocumentPicked)
    }

    // Null until loading has finished; everything below that needs a file or name checks this.
    val ready = document as? DocumentUiState.Ready
    // Example: report.pdf gives the base name report; removeSuffix is case-sensitive, so
    // REPORT.PDF stays whole, and with no document the name is document.
    val baseName = ready?.displayName?.removeSuffix(".pdf") ?: "document"
    // The file that the current step sends, with its job name.
    val currentJob = when (duplex.stage) {
        // The front step sends the odd-page file and the back step the even-page file, either null
        // until prepared; every other stage uses the whole loaded PDF, or null when nothing is
        // loaded.
        DuplexStage.PrintOdd -> duplex.oddFile?.let { it to "$baseName-正面" }
        DuplexStage.PrintEven -> duplex.evenFile?.let { it to "$baseName-背面" }
        else -> ready?.let { it.pdfFile to baseName }
    }

    // Order matters: Export wins even with a printer selected, a selected printer gets the file
    // over IPP, and with neither the file is parked in dialogJob and the printer dialog opens so
    // the user can pick a printer or use the system print button.
    fun send(file: File, jobName: String) = when {
        output == Output.Export -> PdfShare.share(context, file, jobName, "导出 PDF")
        selectedPrinter != null -> viewModel.printViaIpp(file, jobName)
        else -> {
            dialogJob = file to jobName
            showPrinters = true
        }
    }

    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opening the dialog here arms its system print button with whatever the current step
            // would send; with no document that is null and the button stays disabled.
            OutlinedButton(onClick = {
                dialogJob = currentJob
                showPrinters = true
            }, content = PrinterScreenLabels.printerButton)
            OutlinedButton(onClick = { showCalibration = true }, content = PrinterScreenLabels.calibrationButton)
        }
        Text(selectedPrinter?.let { "当前打印机：${it.name}（${it.host}:${it.port}）" } ?: "未选择打印机")
        // The MIME filter makes the picker offer only PDFs.
        Button(onClick = { picker.launch(arrayOf("application/pdf")) }) {
            Text(if (ready == null) "选择 PDF" else "更换 PDF")
        }
        // Binding to doc allows smart casts to Error and Ready, which a delegated property does
        // not get.
        when (val doc = document) {
            DocumentUiState.Empty -> Text("请选择或从其他应用分享一个 PDF 文件")
            DocumentUiState.Loading -> Text("正在加载…")
            is DocumentUiState.Error -> Text(doc.message, color = MaterialTheme.colorScheme.error)
            is DocumentUiState.Ready -> {
                Text("${doc.displayName} · 共 ${doc.pageCount} 页")
                // Only Ready carries a renderer, so thumbnails exist only in this branch.
                PagePreviews(doc.renderer, doc.pageCount)
                // The text goes to the view model unchanged on every keystroke; nothing here
                // checks it.
                OutlinedTextField(
                    value = rangeText,
                    onValueChange = viewModel::onRangeTextChanged,
                    placeholder = PrinterScreenLabels.pageRangeHint,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = output == Output.Direct,
                        onClick = { output = Output.Direct },
                        label = PrinterScreenLabels.directPrintChip,
                    )
                    FilterChip(
                        selected = output == Output.Export,
                        onClick = { output = Output.Export },
                        label = PrinterScreenLabels.exportPdfChip,
                    )
                }
                // The same buttons and step texts serve both outputs; only this verb switches
                // between print and export.
                val verb = if (output == Output.Direct) "打印" else "导出"
                when (duplex.stage) {
                    // printSingleSided receives a callback that passes the file it supplies to
                    // send, tagged with a single-sided job name.
                    DuplexStage.Idle -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = viewModel::startDuplex) { Text("双面$verb") }
                        OutlinedButton(onClick = {
                            viewModel.printSingleSided { send(it, "$baseName-单面") }
                        }) { Text("单面$verb") }
                    }
                    // No buttons while the front and back files are being built, so nothing can be
                    // sent mid-preparation.
                    DuplexStage.Preparing -> Text("正在准备正反面文件…")
                    DuplexStage.PrintOdd -> {
                        // joinToString turns a list of 1, 3 and 5 into 1, 3, 5.
                        Text("第 1 步：${verb}正面（第 ${duplex.frontPages.joinToString(", ")} 页）")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Sends currentJob, here the odd-page file; if that file is null the
                            // tap does nothing.
                            Button(onClick = { currentJob?.let { (file, name) -> send(file, name) } }) {
                                Text("${verb}正面")
                            }
                            // When evenFile is null there is no back side to print, so the label
                            // leaves out the next-step hint.
                            OutlinedButton(onClick = viewModel::onOddPrinted) {
                                Text(if (duplex.evenFile == null) "正面已完成" else "正面已完成，下一步")
                            }
                        }
                    }
                    DuplexStage.ReloadPaper -> {
                        Text("第 2 步：取出打印好的纸，翻面后放回纸盒")
                        // The reload guide is driven by the same rotate setting that the
                        // calibration dialog edits.
                        ReloadGuide(rotate180 = calibration.evenRotate180)
                        // Shown only when the back file got an added blank page so the front and
                        // back sheet counts match.
                        if (duplex.hasSynthBlank) Text("背面首/尾补了一张空白页，与正面张数对齐")
                        // Advancing is manual: the user confirms the paper was flipped and
                        // reloaded.
                        Button(onClick = viewModel::onPaperReloaded, content = PrinterScreenLabels.paperReloadedButton)
                    }
                    DuplexStage.PrintEven -> {
                        Text("第 3 步：${verb}背面（第 ${duplex.backPages.joinToString(", ")} 页）")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Sends currentJob, here the even-page file; a null file makes the tap
                            // do nothing.
                            Button(onClick = { currentJob?.let { (file, name) -> send(file, name) } }) {
                                Text("${verb}背面")
                            }
                            OutlinedButton(onClick = viewModel::onEvenPrinted, content = PrinterScreenLabels.evenPrintedDoneButton)
                        }
                    }
                    DuplexStage.Done -> {
                        Text("双面打印完成")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // restartDuplex runs before startDuplex, so the second call sees a
                            // reset duplex state instead of Done.
                            Button(onClick = {
                                viewModel.restartDuplex()
                                viewModel.startDuplex()
                            }, content = PrinterScreenLabels.printAgainButton)
                            // Only resets, which brings back the Idle buttons.
                            OutlinedButton(onClick = viewModel::restartDuplex, content = PrinterScreenLabels.finishedDoneButton)
                        }
                    }
                }
            }
        }
        // Duplex errors show below the content whatever state the document is in.
        duplex.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Tapping the status line clears it to Idle, which draws nothing.
        PrintStatusText(printStatus, Modifier.clickable(onClick = viewModel::clearPrintStatus))
    }

    if (showPrinters) {
        // Discovery starts when the dialog enters composition; closing it removes this effect, and
        // dispose stops discovery, so the network search runs only while the dialog is visible.
        DisposableEffect(viewModel) {
            viewModel.startDiscovery()
            PrinterDialogDisposable(viewModel::stopDiscovery)
        }
        // Remembered inside the if, so the typed address is dropped each time the dialog closes.
        var ip by remember { mutableStateOf("") }
        // Dismissing only closes; the confirm button hands dialogJob to the system print dialog
        // and closes, and is disabled when dialogJob is null, which closing does not reset.
        AlertDialog(
            onDismissRequest = { showPrinters = false },
            title = PrinterScreenLabels.printerDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shown whenever the list is empty, including when discovery has found
                    // nothing.
                    if (discoveredPrinters.isEmpty()) Text("正在搜索局域网内的打印机…")
                    for (printer in discoveredPrinters) {
                        // Compared by key, so a printer with the same key counts as selected even
                        // when it is a different object.
                        val selected = printer.key == selectedPrinter?.key
                        Row(
                            Modifier.selectable(selected = selected, onClick = { viewModel.selectPrinter(printer) }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the row's selectable is the only click target.
                            RadioButton(selected = selected, onClick = null)
                            Text("${printer.name}\n${printer.host}:${printer.port}", Modifier.weight(1f))
                            // Testing a printer does not select it.
                            TextButton(onClick = { viewModel.testPrinter(printer) }, content = PrinterScreenLabels.testPrinterButton)
                        }
                    }
                    OutlinedTextField(
                        value = ip,
                        onValueChange = { ip = it },
                        placeholder = PrinterScreenLabels.ipAddressHint,
                        singleLine = true,
                        // A fixed width, narrower than the text field's default minimum, fits the
                        // dialog's content so its size settles.
                        modifier = Modifier.width(240.dp),
                    )
                    // The typed text becomes a printer whose name and host are both the trimmed
                    // input, so surrounding spaces are dropped; blank input keeps this button
                    // disabled.
                    TextButton(
                        onClick = { viewModel.selectPrinter(IppPrinter(name = ip.trim(), host = ip.trim())) },
                        enabled = ip.isNotBlank(),
                        content = PrinterScreenLabels.useIpButton,
                    )
                    Text(selectedPrinter?.let { "已选择：${it.name}" } ?: "未选择打印机")
                    // The status also shows inside the dialog, so feedback is visible without
                    // closing it.
                    PrintStatusText(printStatus)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        dialogJob?.let { (file, name) -> printWithSystemDialog(context, file, name) }
                        showPrinters = false
                    },
                    enabled = dialogJob != null,
                    content = PrinterScreenLabels.systemPrintButton,
                )
            },
        )
    }

    // The dismiss slot holds reset, which leaves the dialog open; only Done or an outside tap
    // closes it.
    if (showCalibration) {
        AlertDialog(
            onDismissRequest = { showCalibration = false },
            confirmButton = {
                TextButton(onClick = { showCalibration = false }, content = PrinterScreenLabels.calibrationDoneButton)
            },
            dismissButton = {
                TextButton(onClick = viewModel::resetCalibration, content = PrinterScreenLabels.resetCalibrationButton)
            },
            title = PrinterScreenLabels.calibrationDialogTitle,
            text = {
                Column {
                    // Each switch writes straight to the view model, and the dialog redraws from
                    // the collected calibration.
                    SwitchRow("背面页序倒序", calibration.evenReversed, viewModel::setEvenReversed)
                    SwitchRow("背面旋转 180°", calibration.evenRotate180, viewModel::setEvenRotate180)
                }
            },
        )
    }
}

/** 系统打印对话框：把文件原样交给 PrintManager。 */
private fun printWithSystemDialog(context: Context, file: File, jobName: String) {
    // The file goes to PrintManager unchanged through PdfFilePrintAdapter; null attributes leave
    // page settings to the system print dialog.
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    printManager.print(jobName, PdfFilePrintAdapter(file, jobName), null)
}

/**
 * LazyRow composes only visible items, so pages render as they scroll into view, each holding its
 * bitmap in produceState while composed.
 */
@Composable
private fun PagePreviews(renderer: PdfPageRenderer, pageCount: Int) {
    // 120 dp in pixels, so the bitmap fits its box; at density 2.0 it renders 240 px wide.
    val widthPx = with(LocalDensity.current) { 120.dp.roundToPx() }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(pageCount) { index ->
            val bitmap by produceState<Bitmap?>(null, renderer, index) {
                renderPageToState(renderer, index, widthPx)
            }
            Box(
                Modifier.width(120.dp).aspectRatio(210f / 297f).border(1.dp, MaterialTheme.colorScheme.outline),
                contentAlignment = Alignment.Center,
            ) {
                // Index is zero-based and labels one-based; until the bitmap arrives, or if
                // rendering failed, the page number shows instead.
                bitmap?.let { Image(it.asImageBitmap(), contentDescription = "第 ${index + 1} 页") }
                    ?: Text("${index + 1}")
            }
        }
    }
}

@Composable
private fun PrintStatusText(status: PrintStatus, modifier: Modifier = Modifier) {
    when (status) {
        // Idle draws nothing, so a clickable modifier passed in has nothing to tap.
        PrintStatus.Idle -> Unit
        is PrintStatus.Sending -> Text("正在发送：${status.jobName}…", modifier)
        is PrintStatus.Sent -> Text("✓ ${status.jobName}", modifier, color = MaterialTheme.colorScheme.primary)
        is PrintStatus.Failed -> Text(
            "✗ ${status.jobName}：${status.message}",
            modifier,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is one toggle target; the switch's own handler is null so a tap is handled
    // once.
    Row(Modifier.toggleable(value = checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

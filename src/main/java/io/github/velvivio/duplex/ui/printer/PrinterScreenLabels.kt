/*
 * Holds the printer screen's fixed Chinese labels as composable lambdas, each emitting one Text.
 * Their type decides which slot can take them: RowScope.() -> Unit matches Material3 button
 * content slots, while plain () -> Unit suits title, hint and chip slots.
 */
package io.github.velvivio.duplex.ui.printer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed text labels shared by the printer screen's buttons and fields.
internal object PrinterScreenLabels {
  internal val printerButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "打印机",
    )
  }

  internal val calibrationButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "校准",
    )
  }

  /**
   * Explains the page range syntax: single pages and dash ranges separated by commas, with an
   * empty field meaning every page.
   */
  internal val pageRangeHint: @Composable () -> Unit = {
    Text(
        text = "如 1-5, 8, 11-13；留空为全部",
    )
  }

  internal val directPrintChip: @Composable () -> Unit = {
    Text(
        text = "直接打印",
    )
  }

  internal val exportPdfChip: @Composable () -> Unit = {
    Text(
        text = "导出 PDF",
    )
  }

  /**
   * Confirms that the paper was reloaded, so the back sides of a duplex job can print.
   */
  internal val paperReloadedButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "纸已放好，继续打印背面",
    )
  }

  /**
   * Same text as finishedDoneButton and calibrationDoneButton, but each is its own lambda, so
   * editing one leaves the others unchanged.
   */
  internal val evenPrintedDoneButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
    )
  }

  internal val printAgainButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "再打印一份",
    )
  }

  internal val finishedDoneButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
    )
  }

  internal val printerDialogTitle: @Composable () -> Unit = {
    Text(
        text = "选择打印机",
    )
  }

  internal val testPrinterButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "测试",
    )
  }

  /**
   * Example address for the IP field's hint; as a plain Text it puts no value into the field.
   */
  internal val ipAddressHint: @Composable () -> Unit = {
    Text(
        text = "192.168.1.50",
    )
  }

  internal val useIpButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "使用此 IP",
    )
  }

  /**
   * Offers the system print dialog in place of the printer chosen here.
   */
  internal val systemPrintButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "改用系统打印对话框",
    )
  }

  internal val calibrationDoneButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
    )
  }

  internal val resetCalibrationButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "恢复默认",
    )
  }

  internal val calibrationDialogTitle: @Composable () -> Unit = {
    Text(
        text = "双面校准",
    )
  }
}

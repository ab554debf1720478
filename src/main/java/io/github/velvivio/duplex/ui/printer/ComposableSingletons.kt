package io.github.velvivio.duplex.ui.printer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed text labels shared by the printer screen's buttons and fields.
internal object `ComposableSingletons$PrinterScreenKt` {
  /**
   * Each label captures no state, so one shared instance serves every composition and
   * recomposition. Lambdas with a RowScope receiver fit row-based content slots such as a
   * button's; the others take no receiver.
   */
  internal val `lambda$1860161044`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "打印机",
    )
  }

  internal val `lambda$-130856707`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "校准",
    )
  }

  /**
   * Hint for the page-range field: comma-separated single pages and ranges, and an empty field
   * means every page.
   */
  internal val `lambda$-1596490662`: @Composable() (() -> Unit) = {
    Text(
        text = "如 1-5, 8, 11-13；留空为全部",
    )
  }

  internal val `lambda$-1193428515`: @Composable() (() -> Unit) = {
    Text(
        text = "直接打印",
    )
  }

  internal val `lambda$1043621716`: @Composable() (() -> Unit) = {
    Text(
        text = "导出 PDF",
    )
  }

  /**
   * Confirms the paper is back in place before the second pass prints the back sides.
   */
  internal val `lambda$1084626141`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "纸已放好，继续打印背面",
    )
  }

  internal val `lambda$1826741118`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "完成",
    )
  }

  internal val `lambda$1877784733`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "再打印一份",
    )
  }

  internal val `lambda$586701312`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "完成",
    )
  }

  internal val `lambda$-1779675193`: @Composable() (() -> Unit) = {
    Text(
        text = "选择打印机",
    )
  }

  internal val `lambda$1317380973`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "测试",
    )
  }

  /**
   * This address is only displayed as text; nothing in this object connects to it.
   */
  internal val `lambda$1129087799`: @Composable() (() -> Unit) = {
    Text(
        text = "192.168.1.50",
    )
  }

  internal val `lambda$-1114166853`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "使用此 IP",
    )
  }

  internal val `lambda$-1004067534`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "改用系统打印对话框",
    )
  }

  internal val `lambda$-706783871`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "完成",
    )
  }

  internal val `lambda$-179389821`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "恢复默认",
    )
  }

  internal val `lambda$1977869192`: @Composable() (() -> Unit) = {
    Text(
        text = "双面校准",
    )
  }
}

/*
 * Draws a fixed reload diagram in one centered column: a caption saying the blank side faces up, a
 * canvas sketch of a sheet on a base with its footer edge highlighted toward the viewer and an up
 * arrow, then captions on footer orientation and flip mode. rotate180 only picks the flip-mode
 * caption; the drawing never changes with it.
 */
package io.github.velvivio.duplex.ui.printer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 纸张装载示意图：告诉用户空白面朝上、页脚朝向自己，以及翻面方式。
 */
@Composable
fun ReloadGuide(rotate180: Boolean, modifier: Modifier = Modifier) {
    // paperTopColor fills the base plate, not the top face; theme colors follow MaterialTheme,
    // while the white sheet and footer color stay fixed in any theme.
    val paperTopColor = MaterialTheme.colorScheme.surfaceVariant
    val backPaperColor = Color.White
    val footerColor = Color(0xFFF2A93B)
    val arrowColor = MaterialTheme.colorScheme.primary
    val lineColor = MaterialTheme.colorScheme.outline

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── 顶部：空白面朝上 ────────────────────────────
        Text(
            text = "▲ 空白面朝上",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))

        // Every coordinate below is a fraction of the canvas size, so the sketch scales with the
        // width while the height stays 116 dp.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(116.dp)
        ) {
            val w = size.width
            val h = size.height
            val cx = w / 2

            // 底板
            val tableTop = h * 0.42f
            // With h = 116 px the plate spans y = 48.72 to 106.72, ending at 0.92h inside the
            // canvas.
            val tableH = h * 0.5f
            drawRoundRect(
                color = paperTopColor,
                topLeft = Offset(w * 0.06f, tableTop),
                size = Size(w * 0.88f, tableH),
                cornerRadius = CornerRadius(16f)
            )

            // 顶面（白纸）
            val topPath = Path().apply {
                // The far edge (0.24w to 0.76w) is narrower than the near edge (0.1w to 0.9w),
                // giving a perspective view with the viewer at the bottom.
                moveTo(w * 0.24f, h * 0.24f)
                lineTo(w * 0.76f, h * 0.24f)
                lineTo(w * 0.9f, h * 0.62f)
                lineTo(w * 0.1f, h * 0.62f)
                close()
            }
            // Fill comes before the stroke so the outline stays visible on the white sheet.
            drawPath(topPath, backPaperColor)
            drawPath(topPath, lineColor, style = Stroke(width = 2f))

            // 立面（页脚一侧）
            val sidePath = Path().apply {
                // Starts on the top face's near edge at 0.62h and is 0.12h tall, so it reads as
                // the sheet's front edge facing the user.
                moveTo(w * 0.1f, h * 0.62f)
                lineTo(w * 0.9f, h * 0.62f)
                lineTo(w * 0.9f, h * 0.74f)
                lineTo(w * 0.1f, h * 0.74f)
                close()
            }
            // Only this edge gets the footer color, matching the caption below that the footer
            // faces the user.
            drawPath(sidePath, footerColor)

            // 朝上的箭头（一根竖线 + 箭头）
            // The shaft runs from 0.55h to 0.34h, inside the top face, and is drawn last so it
            // stays on top. Each head stroke ends 0.045w to the side and 0.08h below the tip.
            drawLine(
                color = arrowColor,
                start = Offset(cx, h * 0.55f),
                end = Offset(cx, h * 0.34f),
                strokeWidth = 6f,
                cap = StrokeCap.Round
            )
            // Both head strokes start at the shaft tip, 0.34h, so the three lines meet in one
            // point.
            drawLine(
                color = arrowColor,
                start = Offset(cx, h * 0.34f),
                end = Offset(cx - w * 0.045f, h * 0.42f),
                strokeWidth = 6f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = arrowColor,
                start = Offset(cx, h * 0.34f),
                end = Offset(cx + w * 0.045f, h * 0.42f),
                strokeWidth = 6f,
                cap = StrokeCap.Round
            )
        }

        Spacer(Modifier.height(6.dp))

        Text(
            text = "▼ 页脚（页面底部）朝向自己",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // true selects the short-edge flip caption, false the long-edge one.
        Text(
            text = if (rotate180) "（短边翻面：沿上下短边翻转）" else "（长边翻面：沿左右长边翻转）",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

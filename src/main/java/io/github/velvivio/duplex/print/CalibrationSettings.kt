package io.github.velvivio.duplex.print

/**
 * 偶数面（背面）补偿，只调偶数面：
 *   reversed  = 把偶数面页的顺序翻转
 *   rotate180 = 把偶数面转 180°
 * 默认 reversed=true，rotate180=false。
 */
data class CalibrationSettings(
    val evenReversed: Boolean = true,
    val evenRotate180: Boolean = false,
)

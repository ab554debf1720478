/*
 * Parses typed page ranges into 0-based indices. The input is normalised and split on commas, and
 * each token is read as a single page or a range. Results go into an insertion-ordered set, which
 * is then compared with the full range to set isAll.
 */
package io.github.velvivio.duplex.print

import kotlin.math.max
import kotlin.math.min

/**
 * 把用户输入的"第几页"解析成 0 基页序索引。
 *
 * 支持：单页 `3`、区间 `5-12`、逗号（中英）分隔多段 `1-10,15,20-30`。
 * 页码按 1 起。非法段和越界单页被忽略，区间裁剪到 1..总页数（不抛错）。
 * 输出按输入顺序去重。整段留空或解析结果恰为 1..总页数 → 视为"全部"。
 */
object PageRange {

    data class Result(val indices: List<Int>, val isAll: Boolean)

    /**
     * @param input   用户输入原串，空白=全部
     * @param pageCount PDF 总页数（用于越界裁剪 + 判定"全部"）
     */
    fun parse(input: String, pageCount: Int): Result {
        /**
         * With no pages, an empty list is still reported as all.
         */
        if (pageCount <= 0) return Result(emptyList(), true)
        val s = input.trim()
        if (s.isEmpty()) return Result((0 until pageCount).toList(), true)

        val set = LinkedHashSet<Int>()
        // 中英文逗号、杠号、波浪号都当分隔/连接符，宽容输入
        val normalized = s.replace('，', ',').replace('－', '-').replace('～', '-').replace('~', '-')
        for (token in normalized.split(',')) {
            val t = token.trim()
            if (t.isEmpty()) continue
            val dash = t.indexOf('-')
            if (dash >= 0) {
                val a = t.substring(0, dash).trim().toIntOrNull()
                val b = t.substring(dash + 1).trim().toIntOrNull()
                if (a != null && b != null) {
                    // Reversed ranges are swapped. With pageCount 8, "12-5" gives pages 5..8,
                    // which are indices 4..7. A range wholly out of bounds yields lo > hi and adds
                    // nothing.
                    val lo = min(a, b).coerceAtLeast(1)
                    val hi = max(a, b).coerceAtMost(pageCount)
                    for (p in lo..hi) set.add(p - 1)
                }
            } else {
                t.toIntOrNull()?.let { p ->
                    if (p in 1..pageCount) set.add(p - 1)
                }
            }
        }
        val list = set.toList()
        // 仅当结果恰好按序覆盖全部页时视为"全部"
        val isAll = list.size == pageCount && list == (0 until pageCount).toList()
        return Result(list, isAll)
    }
}

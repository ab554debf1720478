/*
 * Splits a reading-order selection into two single-sided jobs. Positions 0, 2, 4… go to the front
 * job and 1, 3, 5… to the back job, which is reversed or kept in order per the calibration. A flag
 * tells the caller where to add one blank page.
 */
package io.github.velvivio.duplex.print

/**
 * 纯逻辑：把用户选中的（按阅读顺序的）图片索引 → 两个"单面"打印任务的页序。
 *
 * 奇数页(1,3,5..)为正面任务，偶数页(2,4,6..)为背面任务。
 */
object DuplexPlan {

    /** 两个单面任务的页序（0 基图片索引）+ 是否前/后补空白。 */
    data class Jobs(
        val frontIndices: List<Int>,
        val backIndices: List<Int>,
        val blankLeading: Boolean,
        val blankTrailing: Boolean,
    )

    /**
     * @param selection 选中图片索引，[0]=阅读顺序第1页 … ；须已按阅读顺序排好。
     * @param evenReversed 偶数面顺序：true=逆序，false=原序。
     *
     * 需要补空白时（见 [evenJobNeedsBlank]），逆序补在前，原序补在后。
     */
    fun plan(selection: List<Int>, evenReversed: Boolean = true): Jobs {
        val odd = ArrayList<Int>()
        val even = ArrayList<Int>()
        /**
         * Parity is by position in the selection, not by image index. For example, selection [7,
         * 2, 9] gives front [7, 9] and back [2]. With five items the front has 3 pages and the
         * back has 2, so the back gets a blank.
         */
        selection.forEachIndexed { i, idx ->
            if (i % 2 == 0) odd.add(idx) else even.add(idx)
        }
        val needBlank = evenJobNeedsBlank(selection.size)
        return if (evenReversed) {
            // 正面 = 奇数页，背面 = 逆序的偶数页，空白补在前
            Jobs(
                frontIndices = odd,
                backIndices = even.asReversed().toList(),
                blankLeading = needBlank,
                blankTrailing = false,
            )
        } else {
            // 正面 = 奇数页，背面 = 原序的偶数页，空白补在后
            Jobs(
                frontIndices = odd,
                backIndices = even,
                blankLeading = false,
                blankTrailing = needBlank,
            )
        }
    }

    /** 0 基图片页序 → 1 起页号。 */
    fun pageNumbers(indices: List<Int>): List<Int> = indices.map { it + 1 }

    /**
     * 这份选择的偶数任务是否要补 1 张空白：选中页数为奇数且 ≥3 时才补。
     */
    fun evenJobNeedsBlank(selectionSize: Int): Boolean =
        selectionSize % 2 == 1 && selectionSize >= 3
}

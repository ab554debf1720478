/*
 * Implements a small IPP client that hand-builds IPP 2.0 requests as byte arrays, posts them over
 * a raw socket as HTTP/1.1 and walks the binary response. printDocument runs the whole flow:
 * getCaps asks for printer attributes and picks PDF or PWG raster, sendDocument posts the
 * Print-Job with the file appended, and pollJobState checks the job until it reaches a terminal
 * state. Every request goes through sendRequest, which hands the reply to parseHttpResponse and,
 * for chunked replies, to dechunk. resultFrom and the parse helpers then read the IPP body, and
 * all attribute reading goes through forEachAttribute.
 */
package io.github.velvivio.duplex.ipp

import android.net.Network
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 最小可用的 IPP 客户端：Get-Printer-Attributes / Print-Job / Get-Job-Attributes，
 * 走 IPP over HTTP（POST 打印机资源路径，Content-Type: application/ipp）。
 *
 * 输出文档格式优先级：PDF 直发 → PWG 栅格。
 */
object IppClient {

    /**
     * Each attribute starts with one of these tag bytes. Tags below 0x10 (the first three) are
     * group delimiters, and forEachAttribute relies on that split.
     */
    private const val TAG_OPERATION_ATTRS = 0x01
    private const val TAG_JOB_ATTRS = 0x02
    private const val TAG_END_ATTRS = 0x03
    private const val TAG_INTEGER = 0x21
    private const val TAG_ENUM = 0x23
    private const val TAG_KEYWORD = 0x44
    private const val TAG_URI = 0x45
    private const val TAG_CHARSET = 0x47
    private const val TAG_NATURAL_LANGUAGE = 0x48
    private const val TAG_MIME = 0x49
    private const val TAG_RESOLUTION = 0x32
    private const val TAG_NAME = 0x42

    /**
     * The operation id is written as the 16-bit field right after the two version bytes.
     */
    private const val OP_PRINT_JOB = 0x0002
    private const val OP_GET_PRINTER_ATTRS = 0x000B
    private const val OP_GET_JOB_ATTRS = 0x0009

    /**
     * success is also true when a job was only sent and no finished state was seen, so message
     * carries the real outcome for the user.
     */
    data class Result(val success: Boolean, val message: String)

    /**
     * formats comes from document-format-supported, and resolutions holds the first integer of
     * each PWG resolution value. Both lists are empty when the attribute request fails.
     */
    data class Caps(val formats: List<String>, val resolutions: List<Int>) {
        /** 预览与出图统一用的分辨率：有 600 用 600，没有则取不超过 600 的最高档，再没有取最低档。 */
        fun preferredDpi(): Int = when {
            // For example, [300, 1200] gives 300, [1200, 2400] gives 1200 (the lowest), and an
            // empty list falls through to 600.
            resolutions.contains(600) -> 600
            resolutions.any { it <= 600 } -> resolutions.filter { it <= 600 }.max()
            resolutions.isNotEmpty() -> resolutions.min()
            else -> 600
        }
    }

    // ---------- 构包工具 ----------

    private fun DataOutputStream.strAttr(tag: Int, name: String, value: String) {
        // Writes the tag, a 2-byte big-endian name length, the name, then a 2-byte value length
        // and the value. Lengths count UTF-8 bytes, not characters, so a two-character Chinese
        // name writes length 6.
        writeByte(tag)
        val n = name.toByteArray(); writeShort(n.size); write(n)
        val v = value.toByteArray(); writeShort(v.size); write(v)
    }

    /**
     * Integer values always have length 4 and are written big-endian by DataOutputStream.
     */
    private fun DataOutputStream.intAttr(name: String, value: Int) {
        writeByte(TAG_INTEGER)
        val n = name.toByteArray(); writeShort(n.size); write(n)
        writeShort(4)
        writeInt(value)
    }

    /** 构造 Print-Job 请求头（属性组部分，不含文档数据）。 */
    fun buildPrintJobHeader(
        printer: IppPrinter,
        jobName: String,
        userName: String,
        documentFormat: String = "application/pdf",
        requestId: Int = 1,
    ): ByteArray {
        // IPP expects charset and natural-language as the first operation attributes, so their
        // order here matters. The document bytes must follow the end-of-attributes tag directly,
        // and sendRequest appends the file right after this array.
        val baos = ByteArrayOutputStream()
        val out = DataOutputStream(baos)
        out.writeByte(2) // version major
        out.writeByte(0) // version minor
        out.writeShort(OP_PRINT_JOB)
        out.writeInt(requestId)
        out.writeByte(TAG_OPERATION_ATTRS)
        out.strAttr(TAG_CHARSET, "attributes-charset", "utf-8")
        out.strAttr(TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en")
        out.strAttr(TAG_URI, "printer-uri", printer.ippUri)
        out.strAttr(TAG_NAME, "requesting-user-name", userName)
        out.strAttr(TAG_NAME, "job-name", jobName)
        out.strAttr(TAG_MIME, "document-format", documentFormat)
        out.writeByte(TAG_JOB_ATTRS)
        out.strAttr(TAG_KEYWORD, "sides", "one-sided")
        out.writeByte(TAG_END_ATTRS)
        out.flush()
        return baos.toByteArray()
    }

    /**
     * The request id is fixed at 1. Asking for "all" lets one reply serve both the format list and
     * the resolution list.
     */
    internal fun buildGetPrinterAttrsRequest(printer: IppPrinter): ByteArray {
        val baos = ByteArrayOutputStream()
        val out = DataOutputStream(baos)
        out.writeByte(2); out.writeByte(0)
        out.writeShort(OP_GET_PRINTER_ATTRS)
        out.writeInt(1)
        out.writeByte(TAG_OPERATION_ATTRS)
        out.strAttr(TAG_CHARSET, "attributes-charset", "utf-8")
        out.strAttr(TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en")
        out.strAttr(TAG_URI, "printer-uri", printer.ippUri)
        out.strAttr(TAG_KEYWORD, "requested-attributes", "all")
        out.writeByte(TAG_END_ATTRS)
        out.flush()
        return baos.toByteArray()
    }

    /**
     * Same layout as the printer request, plus job-id as a 4-byte integer attribute so the printer
     * reports on that one job.
     */
    private fun buildGetJobAttrsRequest(printer: IppPrinter, jobId: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        val out = DataOutputStream(baos)
        out.writeByte(2); out.writeByte(0)
        out.writeShort(OP_GET_JOB_ATTRS)
        out.writeInt(1)
        out.writeByte(TAG_OPERATION_ATTRS)
        out.strAttr(TAG_CHARSET, "attributes-charset", "utf-8")
        out.strAttr(TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en")
        out.strAttr(TAG_URI, "printer-uri", printer.ippUri)
        out.intAttr("job-id", jobId)
        out.strAttr(TAG_KEYWORD, "requested-attributes", "all")
        out.writeByte(TAG_END_ATTRS)
        out.flush()
        return baos.toByteArray()
    }

    // ---------- 高层操作 ----------

    /**
     * 打印一份 PDF：先探测打印机能力，PDF 直发；不支持则转 PWG 栅格。
     * [workDir] 用来放转换产物。结果已映射为面向用户的中文文案。
     */
    suspend fun printDocument(
        printer: IppPrinter,
        pdf: File,
        jobName: String,
        workDir: File,
        network: Network? = null,
    ): Result = withContext(Dispatchers.IO) {
        // getCaps turns any failure into empty lists, so an unreachable printer ends in the else
        // branch below with formats shown as unknown, not in a connection error.
        val caps = getCaps(printer, network)
        val (payload, format) = when {
            // PDF wins whenever it is listed, even if PWG raster is listed too.
            caps.formats.any { it.equals("application/pdf", true) } -> pdf to "application/pdf"
            caps.formats.any { it.equals("image/pwg-raster", true) } -> {
                // The file name is fixed, so each raster job overwrites the previous job.pwg in
                // workDir.
                val pwg = File(workDir, "job.pwg")
                PwgRasterEncoder.encode(pdf, caps.preferredDpi(), pwg)
                pwg to "image/pwg-raster"
            }
            else -> return@withContext Result(
                false,
                "打印机不支持 PDF/PWG（支持：${caps.formats.joinToString(", ").ifEmpty { "未知" }}）",
            )
        }
        // When the reply has no job-id, the "sent" result is returned as is and no polling
        // happens.
        val (sendResult, jobId) = sendDocument(printer, payload, format, jobName, network)
        if (!sendResult.success || jobId == null) return@withContext sendResult
        // 轮询打印机端任务状态，给出比"已发送"更可信的结果（最多约 30 秒）
        when (val state = pollJobState(printer, jobId, network)) {
            // Only states 7, 8 and 9 come back from pollJobState. Any other value, such as the -1
            // timeout, is reported as sent, with the job number.
            JOB_STATE_COMPLETED -> Result(true, "打印完成（${formatLabel(format)}）")
            JOB_STATE_CANCELED -> Result(false, "任务被取消")
            JOB_STATE_ABORTED -> Result(false, "打印机中止了任务（栅格可能不被接受）")
            else -> Result(true, "已发送 · 任务 #$jobId（${formatLabel(format)}）")
        }
    }

    /** 探测打印机可达性与支持格式。 */
    suspend fun probe(printer: IppPrinter, network: Network? = null): Result = withContext(Dispatchers.IO) {
        // The whole probe is one Get-Printer-Attributes call. Any exception becomes a failed
        // Result that carries the exception text.
        try {
            val (http, body) = sendRequest(printer, buildGetPrinterAttrsRequest(printer), null, 15000, network)
            val base = resultFrom(http, body, "连接成功")
            if (!base.success) return@withContext base
            val formats = parseStringValues(body, "document-format-supported")
            val hasPdf = formats.any { it.equals("application/pdf", true) }
            // An empty list adds no note. If formats are [image/pwg-raster, image/urf] without
            // PDF, the note lists both image types.
            val note = when {
                formats.isEmpty() -> ""
                hasPdf -> " · 支持 PDF"
                else -> " · 用栅格打印（${formats.filter { it.startsWith("image/") }.joinToString(", ")}）"
            }
            Result(true, "连接成功$note")
        } catch (e: Exception) {
            Result(false, e.message ?: "无法连接打印机")
        }
    }

    /**
     * The HTTP status is ignored here. An error body or a null body simply yields no matching
     * attributes and empty lists.
     */
    internal suspend fun getCaps(printer: IppPrinter, network: Network?): Caps = try {
        val (_, body) = sendRequest(printer, buildGetPrinterAttrsRequest(printer), null, 15000, network)
        Caps(
            formats = parseStringValues(body, "document-format-supported"),
            resolutions = parseResolutions(body, "pwg-raster-document-resolution-supported"),
        )
    } catch (e: Exception) {
        Caps(emptyList(), emptyList())
    }

    /** 发送 Print-Job，返回（结果，任务号）。任务号解析失败不算错误（后续只影响轮询）。 */
    internal fun sendDocument(
        printer: IppPrinter,
        file: File,
        documentFormat: String,
        jobName: String,
        network: Network?,
    ): Pair<Result, Int?> {
        // The requesting user name is fixed and the request id takes its default of 1.
        val header = buildPrintJobHeader(printer, jobName, "duplex", documentFormat)
        return try {
            val (http, body) = sendRequest(printer, header, file, 60000, network)
            val result = resultFrom(http, body, "已发送到打印机")
            // The job id is read only from a successful reply. It is the first integer or enum
            // value named job-id, or null if none is found.
            val jobId = if (result.success) parseIntValue(body, "job-id") else null
            result to jobId
        } catch (e: Exception) {
            Result(false, e.message ?: "连接打印机失败") to null
        }
    }

    /**
     * 轮询任务状态直到进入终态（canceled/aborted/completed）或超时。
     * 返回读到的终态码，超时返回 -1。
     */
    internal suspend fun pollJobState(printer: IppPrinter, jobId: Int, network: Network?): Int {
        // Twenty rounds with a 1.5 s delay before each make about 30 s of waiting. Each request
        // may add up to 10 s of read timeout, so the worst case runs longer.
        repeat(20) {
            delay(1500)
            try {
                val (_, body) = sendRequest(printer, buildGetJobAttrsRequest(printer, jobId), null, 10000, network)
                val state = parseIntValue(body, "job-state")
                // States 7 and above count as terminal, so 7, 8 and 9 end the loop. A missing
                // job-state just waits for the next round.
                if (state != null && state >= JOB_STATE_CANCELED) return state
            } catch (_: Exception) {
                // 单次轮询失败不致命，继续下一轮
            }
        }
        // -1 means no terminal state was read within the rounds.
        return -1
    }

    /**
     * 发一个 IPP 请求。
     * [readTimeout] 是读响应的超时（毫秒）。
     * 返回（HTTP 状态码, IPP 响应body）。
     */
    internal fun sendRequest(
        printer: IppPrinter,
        header: ByteArray,
        dataFile: File?,
        readTimeout: Int,
        network: Network?,
    ): Pair<Int, ByteArray?> {
        // Content-Length covers the IPP header plus the file. A 300-byte header with a
        // 1,000,000-byte file gives 1,000,300.
        val dataLen = dataFile?.length() ?: 0L
        val totalLen = header.size + dataLen
        // A socket from the Network's factory is bound to that network, while a plain Socket
        // follows default routing.
        val socket = network?.socketFactory?.createSocket() ?: Socket()
        socket.use {
            it.tcpNoDelay = true
            // Connecting has its own 8 s limit. soTimeout is set afterwards, so readTimeout bounds
            // each blocking read of the reply.
            it.connect(InetSocketAddress(printer.host, printer.port), 8000)
            it.soTimeout = readTimeout

            // "ipp/print" and "/ipp/print" both become "/ipp/print".
            val path = "/${printer.resourcePath.trimStart('/')}"
            val httpHead = "POST $path HTTP/1.1\r\n" +
                "Host: ${printer.host}:${printer.port}\r\n" +
                "Content-Type: application/ipp\r\n" +
                "Accept: application/ipp\r\n" +
                "Content-Length: $totalLen\r\n" +
                "Connection: close\r\n\r\n"

            // 组装请求：HTTP 头 + IPP 头 + 文档数据（一次写出）
            val req = ByteArrayOutputStream(header.size + (dataFile?.length()?.toInt() ?: 0) + 256)
            // The whole request, file included, is built in memory and written in one go, so
            // memory use grows with the document size.
            req.write(httpHead.toByteArray(Charsets.US_ASCII))
            req.write(header)
            dataFile?.let { f -> f.inputStream().use { it.copyTo(req) } }
            val out = BufferedOutputStream(it.getOutputStream())
            out.write(req.toByteArray())
            out.flush()

            // readBytes reads until the printer closes the stream, which the Connection: close
            // header asks for. Content-Length in the reply is never used.
            val resp = it.getInputStream().readBytes()
            return parseHttpResponse(resp)
        }
    }

    /**
     * Splits headers from body at the first CRLFCRLF. With no separator the result is (0, null),
     * which resultFrom reports as HTTP error 0.
     */
    private fun parseHttpResponse(response: ByteArray): Pair<Int, ByteArray?> {
        // 找到 \r\n\r\n 分界
        var headerEnd = -1
        for (i in 0 until response.size - 3) {
            if (response[i] == '\r'.code.toByte() && response[i + 1] == '\n'.code.toByte() &&
                response[i + 2] == '\r'.code.toByte() && response[i + 3] == '\n'.code.toByte()
            ) { headerEnd = i; break }
        }
        if (headerEnd < 0) return 0 to null
        val head = String(response, 0, headerEnd, Charsets.US_ASCII)
        val statusLine = head.substringBefore("\r\n")
        // "HTTP/1.1 200 OK" gives 200. A status line that does not match gives 0.
        val code = Regex("HTTP/\\d\\.\\d\\s+(\\d+)").find(statusLine)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        var body = response.copyOfRange(headerEnd + 4, response.size)
        // The header check is a case-insensitive substring match on the whole header block.
        if (head.contains("transfer-encoding: chunked", ignoreCase = true)) {
            body = dechunk(body)
        }
        return code to body
    }

    /**
     * Each chunk is a hex size line (anything after ';' is dropped), CRLF, the data, then CRLF.
     * For example "1a\r\n" reads 26 bytes.
     */
    private fun dechunk(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        try {
            while (i < data.size) {
                // 读一行 chunk size
                var lineEnd = i
                while (lineEnd < data.size - 1 &&
                    !(data[lineEnd] == '\r'.code.toByte() && data[lineEnd + 1] == '\n'.code.toByte())
                ) lineEnd++
                val sizeLine = String(data, i, lineEnd - i, Charsets.US_ASCII).trim().substringBefore(';')
                // A size line that is not hex ends decoding and keeps what was collected so far.
                val size = sizeLine.toIntOrNull(16) ?: break
                i = lineEnd + 2
                // A zero-size chunk ends the body, so trailers are ignored. A chunk running past
                // the end of the data also stops decoding.
                if (size == 0 || i + size > data.size) break
                out.write(data, i, size)
                i += size + 2 // 跳过块后的 \r\n
            }
        } catch (_: Exception) {
            // 解析中断就返回已得到的部分
        }
        return out.toByteArray()
    }

    // ---------- 响应解析 ----------

    internal fun resultFrom(http: Int, body: ByteArray?, okMessage: String): Result {
        // HTTP must be 2xx before the IPP status is read at all.
        if (http !in 200..299) return Result(false, "打印机 HTTP 错误：$http")
        val status = statusCode(body)
            ?: return Result(false, "打印机响应无法解析")
        // IPP status codes 0x0000 to 0x00FF count as success, so 0x0001 passes. 0x040A becomes the
        // unsupported-format text.
        return if (status <= 0x00FF) Result(true, okMessage)
        else Result(false, messageForStatus(status))
    }

    /** IPP 错误码 → 面向用户的中文文案。 */
    private fun messageForStatus(status: Int): String = when (status) {
        // Codes not listed fall through to the generic text. For example 0x0500 is printed as
        // "0x0500".
        0x0406 -> "未找到 IPP 资源（0x0406），资源路径可能不对"
        0x040A -> "此打印机不支持该文档格式（0x040A）"
        0x040B -> "打印机不支持某属性/取值（0x040B）"
        0x0400 -> "请求无效（0x0400）"
        0x0401, 0x0402, 0x0403 -> "打印机需要认证或拒绝访问（0x%04X）".format(status)
        else -> "打印机返回错误：0x%04X".format(status)
    }

    /** 任务状态码相关。 */
    private const val JOB_STATE_COMPLETED = 9
    /**
     * pollJobState treats every value from canceled (7) upward as terminal.
     */
    private const val JOB_STATE_CANCELED = 7
    private const val JOB_STATE_ABORTED = 8

    /** 输出格式 → 人话。 */
    internal fun formatLabel(format: String): String =
        if (format == "application/pdf") "PDF 直发" else "栅格 600dpi"

    /**
     * The status sits in bytes 2 and 3, after the version. Fewer than 8 bytes (version, status,
     * request id) gives null.
     */
    fun statusCode(response: ByteArray?): Int? {
        if (response == null || response.size < 8) return null
        return u16(response, 2)
    }

    /**
     * Masking each byte with 0xFF avoids sign extension, so byte 0xFF reads as 255, not -1.
     */
    private fun u16(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    /**
     * The result is a signed Int, so values with the top bit set come out negative.
     */
    private fun u32(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 24) or ((b[i + 1].toInt() and 0xFF) shl 16) or
            ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)

    /**
     * 遍历 IPP 属性（不解析值，前向遇到不可解析项会提前收工）。
     * 回调参数：属性名（组分隔符后尚未读到名字时为 null）、值类型、值偏移、值长度。
     * 回调抛出的异常同样被吞掉，遍历随之停止。
     */
    private fun forEachAttribute(response: ByteArray?, action: (name: String?, valueTag: Int, valOff: Int, valLen: Int) -> Unit) {
        // The walk starts at offset 8, after version, status and request id. A name length of 0
        // marks an extra value of the previous attribute, so currentName carries over and the
        // callback sees the same name again.
        if (response == null || response.size < 9) return
        var p = 8
        var currentName: String? = null
        try {
            while (p < response.size) {
                val tag = response[p].toInt() and 0xFF; p++
                if (tag < 0x10) {
                    // The end tag stops the walk. Any other delimiter starts a new group and
                    // clears the name, so values cannot be pinned on the previous group's
                    // attribute.
                    if (tag == TAG_END_ATTRS) return
                    currentName = null
                    continue
                }
                // Each bounds check returns quietly, so a truncated reply delivers only the
                // attributes that were complete.
                if (p + 2 > response.size) return
                val nameLen = u16(response, p); p += 2
                if (nameLen > 0) {
                    if (p + nameLen > response.size) return
                    currentName = String(response, p, nameLen, Charsets.UTF_8); p += nameLen
                }
                if (p + 2 > response.size) return
                val valLen = u16(response, p); p += 2
                if (p + valLen > response.size) return
                action(currentName, tag, p, valLen)
                p += valLen
            }
        } catch (_: Exception) {
            // 任何越界/异常都静默停止，返回已收集的部分
        }
    }

    /**
     * Every value of the attribute is collected, additional values included, so a format list with
     * three entries gives three strings. The value tag is not checked, and empty values are
     * skipped.
     */
    fun parseStringValues(response: ByteArray?, attribute: String): List<String> {
        val out = mutableListOf<String>()
        forEachAttribute(response) { name, _, off, len ->
            if (name == attribute && len > 0) {
                out.add(String(response!!, off, len, Charsets.UTF_8))
            }
        }
        return out
    }

    /**
     * Only the first integer or enum value of at least 4 bytes is kept, and later matches are
     * ignored.
     */
    fun parseIntValue(response: ByteArray?, attribute: String): Int? {
        var found: Int? = null
        forEachAttribute(response) { name, tag, off, len ->
            if (found == null && name == attribute &&
                (tag == TAG_INTEGER || tag == TAG_ENUM) && len >= 4
            ) found = u32(response!!, off)
        }
        return found
    }

    /**
     * A resolution value is 9 bytes: two 32-bit integers and a units byte. Only the first integer
     * is kept, so 600×600 dpi gives 600.
     */
    fun parseResolutions(response: ByteArray?, attribute: String): List<Int> {
        val out = mutableListOf<Int>()
        forEachAttribute(response) { name, tag, off, len ->
            if (name == attribute && tag == TAG_RESOLUTION && len >= 9) {
                // 取值开头的 4 字节整数作为分辨率
                out.add(u32(response!!, off))
            }
        }
        return out
    }
}

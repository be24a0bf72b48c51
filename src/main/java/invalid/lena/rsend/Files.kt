/*
 * Writes files through AtomicFile and reads whole streams into memory under a byte cap; readText
 * decodes the capped bytes with the platform default charset.
 */
package invalid.lena.rsend

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

// Crash-safe replace: an interrupted write keeps the previous copy readable.
fun atomicWrite(f: File, bytes: ByteArray) {
    val af = AtomicFile(f)
    val out = af.startWrite()
    try { out.write(bytes); af.finishWrite(out) } catch (e: Exception) { af.failWrite(out); throw e }
}

fun readBytes(inp: InputStream, limit: Int): ByteArray {
    val buf = ByteArrayOutputStream(minOf(limit, 8192))
    val chunk = ByteArray(4096)
    while (true) {
        val n = inp.read(chunk)
        if (n < 0) break
        // The cap is checked before each chunk is stored, so exactly limit bytes pass: with limit
        // 10, 8 bytes held and a 3-byte read, 11 > 10 throws.
        if (buf.size() + n > limit) throw IllegalArgumentException("file exceeds $limit bytes")
        buf.write(chunk, 0, n)
    }
    return buf.toByteArray()
}

fun readText(inp: InputStream, limit: Int) = String(readBytes(inp, limit))

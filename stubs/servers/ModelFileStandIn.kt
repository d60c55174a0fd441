// STAND-IN, not part of the app: the model-file hub. GET /{repoId}/resolve/{revision}/{file} serves
// <filesDir>/<repoId>/<file> (any revision), whole or from a `Range: bytes=a-[b]` with 206 / 416.
package ai.galdator.stubs

import java.io.RandomAccessFile
import java.security.MessageDigest

class ModelFileStandIn(private val settings: Settings) {
    fun handle(call: Call) {
        val path = call.path.trimStart('/')
        val repo = path.substringBefore("/resolve/", "")
        // The revision segment is dropped, so every revision serves one file, unlike the hub.
        val file = path.substringAfter("/resolve/", "").substringAfter('/', "")
        val root = settings.filesDir.canonicalFile
        val target = java.io.File(root, "$repo/$file").canonicalFile
        if (call.method != "GET" || repo.isEmpty() || file.isEmpty() || !target.path.startsWith(root.path + java.io.File.separator) || !target.isFile) {
            call.ex.responseHeaders.set("X-Error-Code", "EntryNotFound")
            return call.send(404, "Entry not found")
        }
        val length = target.length()
        call.ex.responseHeaders.set("Accept-Ranges", "bytes")
        call.ex.responseHeaders.set("ETag", "\"" + MessageDigest.getInstance("SHA-256").digest(target.readBytes()).toHexString() + "\"")
        // Only bytes=a- and bytes=a-b match. Suffix and multiple ranges, which HTTP servers may
        // honour, get the whole file with 200.
        val range = call.header("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").matchEntire(it.trim()) }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = minOf(range?.groupValues?.get(2)?.toLongOrNull() ?: (length - 1), length - 1)
        if (range != null && start >= length) {
            call.ex.responseHeaders.set("Content-Range", "bytes */$length")
            return call.send(416, "")
        }
        call.ex.responseHeaders.set("Content-Type", "application/octet-stream")
        if (range != null) call.ex.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
        val count = end - start + 1
        call.ex.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
        RandomAccessFile(target, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                call.ex.responseBody.write(buffer, 0, n)
                left -= n
                if (settings.chunkDelayMs > 0) Thread.sleep(settings.chunkDelayMs)
            }
        }
    }
}

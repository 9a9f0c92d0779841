/*
 * Moves files between the local disk and a remote peer as JSON calls over a Channel. Listing turns
 * the fs.list reply into a RemoteDir, filling in defaults for missing entry fields. An upload
 * first hashes the file. It then opens a session with fs.put.begin and sends base64 chunks with
 * fs.put.chunk, starting at the offset the server reports, and commits with fs.put.end. On an
 * "offset" RpcException the whole begin-and-chunk sequence restarts. A download requests fs.get
 * slices at a growing offset into a hidden temp file, then renames it once the peer signals eof or
 * sends an empty slice.
 */
package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.RpcException
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Protocolo de transferencia de archivos por el canal (fs.list, fs.put.*,
 * fs.get). Usa el objeto JSON crudo del canal.
 */
object FileTransfer {

    /**
     * Base64 grows data by 4/3, so each 512 KiB chunk travels as about 683 KiB of text inside the
     * JSON request.
     */
    private const val CHUNK = 512 * 1024 // bytes crudos por fs.put.chunk

    suspend fun list(ch: Channel, path: String): RemoteDir {
        val r = ch.call("fs.list", buildJsonObject { put("path", path) }).jsonObject
        // A missing type becomes "other" and a missing or non-numeric size becomes 0, but a
        // missing name or entries array throws through !!.
        val entries = r["entries"]!!.jsonArray.map { it.jsonObject }.map {
            RemoteEntry(
                name = it["name"]!!.jsonPrimitive.content,
                type = it["type"]?.jsonPrimitive?.contentOrNull ?: "other",
                size = it["size"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0,
            )
        }
        return RemoteDir(r["path"]!!.jsonPrimitive.content, entries)
    }

    /**
     * Reads in 64 KiB blocks, so memory use does not grow with file size.
     */
    internal fun sha256(file: File): String {
        file.inputStream().use { ins ->
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
            // Each byte becomes two lowercase hex digits, so the digest is 64 characters long.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Sube [file] a [remotePath]. Reanuda desde el offset que devuelva
     * fs.put.begin; si el offset se desincroniza, vuelve a empezar con
     * fs.put.begin (hasta 3 intentos). Devuelve la ruta final remota.
     */
    suspend fun upload(
        ch: Channel,
        file: File,
        remotePath: String,
        overwrite: Boolean,
        onProgress: (done: Long, total: Long) -> Unit,
    ): String {
        val size = file.length()
        // The hash is computed on the IO dispatcher before fs.put.begin, because the session
        // request carries it.
        val sha = withContext(Dispatchers.IO) { sha256(file) }
        var attempts = 0
        while (true) {
            val b = ch.call(
                "fs.put.begin",
                buildJsonObject {
                    put("path", remotePath)
                    put("size", size)
                    put("sha256", sha)
                    put("overwrite", overwrite)
                },
            ).jsonObject
            val upload = b["upload"]!!.jsonPrimitive.content
            // The server chooses the starting offset, which lets an upload resume. If the offset
            // already equals size, no chunks are sent and the code goes straight to fs.put.end.
            var offset = b["offset"]!!.jsonPrimitive.content.toLong()
            try {
                RandomAccessFile(file, "r").use { raf ->
                    val buf = ByteArray(CHUNK)
                    while (offset < size) {
                        onProgress(offset, size)
                        val n = withContext(Dispatchers.IO) {
                            raf.seek(offset)
                            // Reads at most the remaining bytes. For example, with size 1,200,000
                            // and offset 1,048,576 it reads min(524288, 151424) = 151424.
                            raf.read(buf, 0, minOf(CHUNK.toLong(), size - offset).toInt())
                        }
                        val r = ch.call(
                            "fs.put.chunk",
                            buildJsonObject {
                                put("upload", upload)
                                put("offset", offset)
                                // copyOf(n) trims the buffer, so stale bytes from a longer earlier
                                // read are not sent.
                                put("data", Base64.getEncoder().encodeToString(buf.copyOf(n)))
                            },
                            timeoutMs = 120_000,
                        ).jsonObject
                        // The next offset comes from the server reply rather than from offset + n.
                        offset = r["offset"]!!.jsonPrimitive.content.toLong()
                    }
                }
            } catch (e: RpcException) {
                // offset desfasado: se reinicia la subida con fs.put.begin
                if (e.code == "offset" && ++attempts < 3) continue
                throw e
            }
            // Progress inside the loop is reported before each chunk, so this call reports
            // completion.
            onProgress(size, size)
            val end = ch.call(
                "fs.put.end",
                buildJsonObject { put("upload", upload) },
                timeoutMs = 300_000,
            ).jsonObject
            // Returns the path the server reports, which need not equal remotePath.
            return end["path"]!!.jsonPrimitive.content
        }
    }

    /** Descarga [remotePath] a [dest] (escritura a un temporal oculto → rename). */
    suspend fun download(
        ch: Channel,
        remotePath: String,
        dest: File,
        onProgress: (done: Long, total: Long) -> Unit,
    ) {
        // The temp file sits in the same directory, and the leading dot hides it.
        val tmp = File(dest.parentFile, ".${dest.name}.dorberex-download")
        var offset = 0L
        tmp.outputStream().use { out ->
            while (true) {
                val r = ch.call(
                    "fs.get",
                    buildJsonObject {
                        put("path", remotePath)
                        put("offset", offset)
                    },
                    timeoutMs = 120_000,
                ).jsonObject
                // size is read from every reply and is used only for progress.
                val size = r["size"]!!.jsonPrimitive.content.toLong()
                val chunk = Base64.getDecoder().decode(r["data"]!!.jsonPrimitive.content)
                withContext(Dispatchers.IO) { out.write(chunk) }
                offset += chunk.size
                onProgress(offset, size)
                val eof = r["eof"]?.jsonPrimitive?.contentOrNull == "true"
                // An empty chunk also ends the loop, so it stops even if the peer never sends eof.
                if (eof || chunk.isEmpty()) break
            }
        }
        // The existing file is removed first, because File.renameTo may fail when the target
        // exists.
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) throw Exception("no se pudo guardar en $dest")
    }
}

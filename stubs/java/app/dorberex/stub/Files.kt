/*
 * STAND-IN (stubs/): the files methods of the stand-in server (see StandIn.kt), on the folder it
 * serves (Server.root, --root / DORBEREX_STUB_ROOT): fs.list, fs.get (download by chunks) and
 * fs.put.begin/chunk/end (a resumable upload kept in a hidden file beside its target).
 */
package app.dorberex.stub

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private const val GET_CHUNK = 512 * 1024

/** An upload in progress: where it goes, the hidden file that grows, and what it must end as. */
private class Upload(val target: File, val part: File, val size: Long, val sha256: String, val overwrite: Boolean)

fun Server.files() {
    val uploads = ConcurrentHashMap<String, Upload>()

    /** "~", "" and relative paths are inside the root; nothing outside it is served. */
    fun path(p: String?): File {
        val f = when {
            p.isNullOrBlank() || p == "~" -> root
            p.startsWith("~/") -> File(root, p.substring(2))
            p.startsWith("/") -> File(p)
            else -> File(root, p)
        }.canonicalFile
        if (f != root && !f.path.startsWith(root.path.trimEnd('/') + "/"))
            throw RpcError("forbidden", "este servidor muestra solo ${root.path}")
        return f
    }
    fun long(c: Call, k: String) = c.params[k]?.jsonPrimitive?.longOrNull ?: throw RpcError("bad-params", "falta $k")

    on("fs.list") { c ->
        val dir = path(c.opt("path"))
        if (!dir.exists()) throw RpcError("not-found", "no existe ${dir.path}")
        if (!dir.isDirectory) throw RpcError("not-dir", "${dir.path} no es una carpeta")
        val files = dir.listFiles() ?: throw RpcError("denied", "sin permiso para leer ${dir.path}")
        buildJsonObject {
            put("path", dir.path)
            put("entries", buildJsonArray {
                files.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })).forEach { f ->
                    add(buildJsonObject {
                        put("name", f.name)
                        put("type", when {
                            Files.isSymbolicLink(f.toPath()) -> "link"
                            f.isDirectory -> "dir"; f.isFile -> "file"; else -> "other"
                        })
                        put("size", f.length())
                    })
                }
            })
        }
    }

    on("fs.get") { c ->
        val f = path(c.str("path"))
        if (!f.isFile) throw RpcError("not-found", "no existe el archivo ${f.path}")
        val offset = long(c, "offset")
        RandomAccessFile(f, "r").use { raf ->
            val size = raf.length()
            if (offset !in 0..size) throw RpcError("offset", "el archivo tiene $size bytes")
            val buf = ByteArray(minOf(GET_CHUNK.toLong(), size - offset).toInt())
            raf.seek(offset)
            raf.readFully(buf)
            buildJsonObject {
                put("size", size); put("data", Base64.getEncoder().encodeToString(buf)); put("eof", offset + buf.size >= size)
            }
        }
    }

    // The same file, size and hash give the same upload id: a begin after a cut resumes it.
    on("fs.put.begin") { c ->
        val target = path(c.str("path"))
        val size = long(c, "size")
        val sha = c.str("sha256").lowercase()
        val overwrite = c.params["overwrite"]?.jsonPrimitive?.booleanOrNull == true
        val dir = target.parentFile
        if (dir == null || !dir.isDirectory) throw RpcError("not-found", "no existe la carpeta ${dir?.path}")
        if (target.isDirectory) throw RpcError("exists", "${target.path} es una carpeta")
        if (target.exists() && !overwrite) throw RpcError("exists", "ya existe ${target.name}")
        if (!dir.canWrite()) throw RpcError("denied", "sin permiso para escribir en ${dir.path}")
        val id = MessageDigest.getInstance("SHA-256").digest("${target.path}|$size|$sha".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        val part = File(dir, ".${target.name}.$id.dorberex-upload")
        if (part.length() > size) part.delete()
        uploads[id] = Upload(target, part, size, sha, overwrite)
        buildJsonObject { put("upload", id); put("offset", part.length()) }
    }

    on("fs.put.chunk") { c ->
        val u = uploads[c.str("upload")] ?: throw RpcError("offset", "esa subida no está abierta: se vuelve a empezar")
        synchronized(u) {
            val offset = long(c, "offset")
            if (offset != u.part.length()) throw RpcError("offset", "se esperaba el byte ${u.part.length()}, no $offset")
            val data = Base64.getDecoder().decode(c.str("data"))
            if (offset + data.size > u.size) throw RpcError("too-big", "el archivo pasa de los ${u.size} bytes anunciados")
            u.part.appendBytes(data)
            buildJsonObject { put("offset", u.part.length()) }
        }
    }

    on("fs.put.end") { c ->
        val id = c.str("upload")
        val u = uploads[id] ?: throw RpcError("not-found", "esa subida no está abierta")
        synchronized(u) {
            if (u.part.length() != u.size) throw RpcError("offset", "llegaron ${u.part.length()} de ${u.size} bytes")
            val sha = MessageDigest.getInstance("SHA-256").let { md ->
                u.part.inputStream().use { ins ->
                    val buf = ByteArray(64 * 1024)
                    while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
                }
                md.digest().joinToString("") { "%02x".format(it) }
            }
            uploads.remove(id)
            if (sha != u.sha256) { u.part.delete(); throw RpcError("sha256", "el archivo llegó distinto: se vuelve a subir") }
            if (u.target.exists() && !u.overwrite) throw RpcError("exists", "ya existe ${u.target.name}")
            Files.move(u.part.toPath(), u.target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            buildJsonObject { put("path", u.target.path) }
        }
    }
}

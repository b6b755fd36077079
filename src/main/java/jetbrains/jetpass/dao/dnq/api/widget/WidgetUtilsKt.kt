/*
 * Builds zip archives of widget files in memory and can add a manifest.json generated from
 * key/value pairs. The whole archive is held as a byte array and returned as a stream.
 */
@file:JvmName("WidgetUtilsKt")

package jetbrains.jetpass.dao.dnq.api.widget

import com.sun.xml.internal.messaging.saaj.util.ByteInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds a zip archive of [files], adding a generated manifest file when [manifest] is given.
 */
fun widgetArchive(manifest: Map<String, String>?, files: Map<String, String>): InputStream =
    zipArchive(
        files = manifest
            ?.let { files + (MANIFEST_FILENAME to widgetManifest(it)) }
            ?: files
    )

/**
 * Values are inserted verbatim, so each must already be JSON text: "name" to "\"w\"" yields {
 * "name": "w" }, and an empty map yields "{  }".
 */
fun widgetManifest(entries: Map<String, String>): String =
    entries.entries.joinToString(prefix = "{ ", postfix = " }") { (key, value) ->
        "\"$key\": $value"
    }

fun zipArchive(files: Map<String, String>): InputStream {
    val out = ByteArrayOutputStream()
    // The use block closes the zip before toByteArray, which writes the archive's trailing
    // directory.
    ZipOutputStream(out).use { zip ->
        files.forEach { (name, content) ->
            zip.putNextEntry(ZipEntry(name))
            // Kotlin's toByteArray encodes the content as UTF-8 by default.
            zip.write(content.toByteArray())
            zip.closeEntry()
        }
    }
    return ByteInputStream(out.toByteArray(), out.size())
}

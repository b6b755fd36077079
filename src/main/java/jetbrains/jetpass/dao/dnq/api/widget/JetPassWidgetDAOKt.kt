@file:JvmName("JetPassWidgetDAOKt")

package jetbrains.jetpass.dao.dnq.api.widget

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.api.FieldException
import mu.KotlinLogging
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

private val logger = KotlinLogging.logger(JetPassWidgetDAO::class.java.name)

const val MANIFEST_FILENAME = "manifest.json"

internal const val INDEX_HTML_FILENAME = "index.html"

/**
 * Maximum number of temporary files to keep cached about archives of widgets.
 */
internal const val MAX_TEMP_ARCHIVE_FILES = 32

/**
 * Manifests may contain comments, so the shared mapper accepts them.
 */
val objectMapper = jacksonObjectMapper().apply {
    configure(JsonParser.Feature.ALLOW_COMMENTS, true)
}

/**
 * Locking for [TempArchiveFiles].
 */
internal val tempArchiveFilesLock = ReentrantReadWriteLock()

/**
 * Opens a stream for the widget archive cached under [archiveId] in [TempArchiveFiles].
 * Throws [FieldException] when the archive is unknown or its file is missing.
 */
internal fun loadArchive(archiveId: String): InputStream = tempArchiveFilesLock.read {
    // look up the cached temporary file
    TempArchiveFiles[archiveId]?.let { file ->
        return@read try {
            // An entry can exist after its file is gone, so a missing file raises the same
            // "unresolved" error as an unknown id.
            file.inputStream()
        } catch (ex: FileNotFoundException) {
            throw FieldException("unresolved", Widget::class.java.simpleName, "archiveId")
        }
    }
    // Reached only when no entry exists for archiveId.
    throw FieldException("unresolved", Widget::class.java.simpleName, "archiveId")
}

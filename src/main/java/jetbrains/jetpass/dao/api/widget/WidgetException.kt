/*
 * Factory functions for widget failures, each building a WidgetException with its own fixed code
 * and a readable message. Values named in the message, such as limits, file names and paths, also
 * go into params as strings; failures built from another exception keep it as the cause instead.
 */
package jetbrains.jetpass.dao.api.widget

import com.fasterxml.jackson.core.JsonParseException
import jetbrains.jetpass.dao.api.DataAccessException

/**
 * A widget archive or the widget repository failed; [code] names the failure.
 */
class WidgetException(code: String, message: String, cause: Throwable? = null, params: Map<String, String?>? = null) :
    DataAccessException(code, message, cause, params) {

    companion object {
        fun keyDoesNotMatch() = WidgetException("widget-key-mismatch",
            "The key of the widget in the archive does not match the key of the installed widget")

        /**
         * The limit goes into params as text under maxFiles, so 100 gives "100".
         */
        fun archiveFileNumberExceeded(maxFiles: Int) = WidgetException("widget-archive-files-exceeded",
            "The widget archive has more than $maxFiles files", params = mapOf("maxFiles" to "$maxFiles"))

        /**
         * The limit is in megabytes and goes into params under maxSize.
         */
        fun archiveSizeExceeded(maxSizeMb: Long) = WidgetException("widget-archive-size-exceeded",
            "The widget archive is larger than $maxSizeMb MB", params = mapOf("maxSize" to "$maxSizeMb"))

        /**
         * Uses the same maxSize key as archiveSizeExceeded, plus the unpacked file's name.
         */
        fun archiveContentSizeExceeded(fileName: String, maxSizeMb: Long) = WidgetException("widget-archive-content-size-exceeded",
            "The file $fileName of the widget archive is larger than $maxSizeMb MB when unpacked",
            params = mapOf("fileName" to fileName, "maxSize" to "$maxSizeMb"))

        fun fileNotFound(file: String) = WidgetException("widget-file-not-found",
            "File not found: $file", params = mapOf("file" to file))

        /**
         * The cause's message is copied into the text; a cause without a message yields the word
         * null there.
         */
        fun archiveIsMalformed(cause: Throwable) = WidgetException("widget-archive-malformed",
            "The widget archive cannot be read: ${cause.message}", cause)

        fun manifestNotAtRoot(path: String) = WidgetException("widget-manifest-not-at-root",
            "The widget manifest must be at the root of the archive, not at $path", params = mapOf("path" to path))

        /**
         * originalMessage is the Jackson message without the location suffix that getMessage
         * appends.
         */
        fun metadataIsMalformed(cause: JsonParseException) = WidgetException("widget-metadata-malformed",
            "The widget metadata is not valid JSON: ${cause.originalMessage}", cause)

        fun repositoryFailed(cause: Exception) = WidgetException("widget-repository-failed",
            "The widget repository cannot be reached: ${cause.message}", cause)

        /**
         * Unlike repositoryFailed, this carries no cause; the repository's own message goes into
         * params under error.
         */
        fun repositoryError(message: String) = WidgetException("widget-repository-error",
            "The widget repository reports an error: $message", params = mapOf("error" to message))

        fun downloadFailed() = WidgetException("widget-download-failed", "The widget cannot be downloaded from the repository")

        fun emptyMetadataFieldException(fileName: String, fieldName: String) = WidgetException("widget-metadata-field-empty",
            "The field $fieldName is missing in $fileName", params = mapOf("field" to fieldName, "fileName" to fileName))

        /**
         * Only the cast failure is kept, as the cause; the message names no value.
         */
        fun capabilitiesWrongFormat(cause: ClassCastException) = WidgetException("widget-capabilities-wrong-format",
            "The widget capabilities must be a list of strings", cause)
    }
}

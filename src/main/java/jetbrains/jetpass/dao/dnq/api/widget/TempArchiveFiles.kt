package jetbrains.jetpass.dao.dnq.api.widget

import java.io.File
import java.util.LinkedHashMap
import kotlin.concurrent.write

/**
 * Cache of temporary widget archive files by archive id; the eldest file is deleted when the cache overflows.
 */
internal object TempArchiveFiles : LinkedHashMap<String, File>() {

    /**
     * Runs after each put. Once the map holds more than MAX_TEMP_ARCHIVE_FILES entries, the eldest
     * file is deleted from disk and its entry dropped.
     */
    override fun removeEldestEntry(eldest: Map.Entry<String, File>): Boolean {
        return size > MAX_TEMP_ARCHIVE_FILES && tempArchiveFilesLock.write {
            eldest.value.delete()
            return@write true
        }
    }
}

/*
 * Takes widget archives (zip files), checks them and stores them on widget entities, and also
 * lists widgets from the plugin repository. An upload is first copied to a temp file, checked
 * against the compressed size, entry count and per-entry uncompressed size limits, and parsed for
 * its manifest to build a preview. That preview's archiveId is the key under which the temp file
 * is put into TempArchiveFiles while holding tempArchiveFilesLock, so a preview has to come before
 * an update that sends that id. An update either loads the previewed archive by id or downloads
 * one from the repository by key and version. Then it reads the manifest again from the stored
 * archive to fill in key, version and metadata.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.type.TypeReference
import com.github.zafarkhaja.semver.ParseException
import com.github.zafarkhaja.semver.Version
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.Reader
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import java.util.zip.ZipInputStream
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.core.io.limitSize
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.widget.WidgetDAO
import jetbrains.jetpass.dao.api.widget.WidgetException
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.widget.WidgetImpl
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined
import kotlin.concurrent.write

/**
 * @property MAX_UNCOMPRESSED_FILE_SIZE maximum size of a single file in an archive in its uncompressed form, in bytes
 * @property MAX_ARCHIVE_FILE_SIZE maximum size of an archive, in bytes. Used to check archives before they are unpacked and stored.
 * @property MAX_ARCHIVE_FILE_NUMBER maximum number of files in an archive
 */
class JetPassWidgetDAO(container: JetPassDAOContainer) : JetPassMutableDAO<Widget, XdWidget>(container), WidgetDAO {
    override val entityType: XdWidget.Companion = XdWidget
    override val apiType: Class<Widget> = Widget::class.java

    override val security = JetPassWidgetSecurity()
    override val queryExecutor: QueryExecutor<XdWidget> = QueryExecutor(entityType, security)

    /**
     * The limits are mutable so they can be changed per instance. 30 * 1024 * 1024 = 31457280
     * bytes, which bytesToMb reports as 30 in error messages.
     */
    var MAX_UNCOMPRESSED_FILE_SIZE = 30 * 1024 * 1024L
    /**
     * This limit caps the compressed bytes read from an upload or download. 10485760 bytes is
     * reported as 10 MB.
     */
    var MAX_ARCHIVE_FILE_SIZE = 10 * 1024 * 1024L
    var MAX_ARCHIVE_FILE_NUMBER = 1000

    /**
     * Creation rights are checked before anything is written. The upload goes through
     * withSizeLimit while it is copied, so an oversized stream fails during the copy and the catch
     * below removes the partial file.
     */
    override fun previewArchive(archive: InputStream): Widget = daoTransaction(container) {
        assertCreatable(null)
        val archiveId = UUID.randomUUID().toString()
        // A random id keeps concurrent uploads in separate files, and the same id is returned to
        // the caller as widget.archiveId.
        val file = File(System.getProperty("java.io.tmpdir"), "hub-widget-$archiveId.zip")
        try {
            // Registering the file for deletion at exit is a fallback for when deleteSafe cannot
            // remove it.
            file.deleteOnExit()
            FileOutputStream(file).use { out ->
                withSizeLimit(archive).copyTo(out)
            }
            validateArchiveFile(file)
            // A factory is passed rather than a stream because getWidgetForArchive opens the
            // archive several times: for the manifest, for index.html, and possibly for the
            // directory probe.
            val widget = getWidgetForArchive { FileInputStream(file).buffered() }
            widget.archiveId = archiveId
            widget.accessibleServices = getServicesForApplicationNames(widget.applicationNames ?: emptyList())

            // The map is shared with other readers, so the insert is done under the write lock. On
            // success the file stays on disk and is tracked there.
            tempArchiveFilesLock.write {
                TempArchiveFiles[archiveId] = file
            }

            return@daoTransaction widget
        } catch (t: Throwable) {
            file.deleteSafe()
            throw t
        }
    }

    private fun validateArchiveFile(archive: File) {
        archive.inputStream().use { stream ->
            validateArchive(stream)
        }
    }

    /**
     * Used for repository downloads. The stream is copied to disk so it can be checked and then
     * read a second time, since an InputStream can only be consumed once.
     */
    private fun dumpAndValidateArchiveStream(key: String, archive: InputStream): InputStream {
        val file = File(System.getProperty("java.io.tmpdir"), "hub-widget-$key-repo-${UUID.randomUUID()}.zip")
        file.deleteOnExit()
        try {
            withSizeLimit(archive).use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            validateArchiveFile(file)
            // Returns the archive read back from the temp file, which is removed as soon as it
            // has been read, or when dumping or validation fails.
            return file.readBytes().inputStream().also { file.deleteSafe() }
        } catch (ex: Throwable) {
            file.deleteSafe()
            throw ex
        }
    }

    internal fun getServicesForApplicationNames(applicationNames: Iterable<String>): List<Service> {
        val result = mutableListOf<Service>()
        // Duplicate names are dropped so each application is queried once. An empty list gives an
        // empty result.
        applicationNames.distinct().forEach { applicationName ->
            result.addAll(XdService.query(XdService::applicationName eq applicationName).toSequence(container.jetPassServiceDAO))
        }
        return result
    }

    /**
     * When the user may not read the repository this returns null instead of throwing, unlike
     * getRepositoryWidgets.
     */
    internal fun getLatestVersion(key: String): String? = legacyTransactional {
        if (canReadRepository()) {
            val versions = PluginRepositoryClient.getWidgets(key)
            PluginRepositoryClient.findLatestVersion(versions)
        } else {
            null
        }
    }

    override fun createEntity(item: Widget): XdWidget = XdWidget.new()

    override fun updateEntity(xd: XdWidget, item: Widget) {
        // The disabled flag is written only when the item sets it and the stored value is unset or
        // different. Otherwise the entity is left untouched.
        item.isDisabled()?.let {
            if (!xd.isDefined(XdWidget::disabled) || it != xd.disabled) {
                xd.disabled = it
            }
        }

        // An existing widget keeps its stored key, so an update cannot rename it. Only a new
        // entity takes the key from the item.
        val key = if (xd.isNew) item.key else xd.key
        // An uploaded archiveId takes precedence. Failing that, a download happens for a new
        // entity or a changed version. For example, stored 1.0 with item version 1.1 and no
        // archiveId downloads 1.1, while an unchanged version downloads nothing.
        val archive = when {
            item.archiveId != null -> {
                xd.installedFromRepository = false
                loadArchive(item.archiveId!!)
            }
            key != null && item.version != null && (xd.isNew || xd.version != item.version) -> {
                xd.installedFromRepository = true
                val stream = PluginRepositoryClient.downloadArchive(key, item.version!!)
                // If the download returns null, archive stays null. That leaves an existing widget
                // unchanged and makes a new one fail with EmptyFieldException.
                stream?.let { dumpAndValidateArchiveStream(key, it) }
            }
            else -> null
        }

        if (archive != null) {
            xd.archive = archive
            // The metadata is read from the archive already assigned to the entity, not from the
            // local stream.
            val newWidget = getWidgetForArchive { xd.archive.buffered() }
            if (xd.isNew) {
                xd.key = newWidget.key
            } else if (newWidget.key != xd.key) {
                throw WidgetException.keyDoesNotMatch()
            }
            xd.version = newWidget.version
            xd.manifest = newWidget.manifest
            // Application names and capabilities are overwritten only when the manifest supplies
            // them, so earlier values survive otherwise.
            newWidget.applicationNames?.let { xd.applicationNames = it }
            newWidget.capabilities?.let { xd.capabilities = it }
        } else if (xd.isNew) {
            throw EmptyFieldException(Widget::class.java.simpleName, "archiveId")
        }
    }

    override fun wrapEntity(xd: XdWidget): Widget = JetPassWidget(xd, container)

    override fun canCreate(item: Widget?): Boolean = security.canCreate()

    // Falls back to looking the widget up by its key
    override fun resolveOrNull(id: String): XdWidget? {
        // The lookup tries the entity id first. Only when that fails is the string matched against
        // widget keys.
        return entityType.resolve(id) ?: entityType.all().firstOrNull(XdWidget::key eq id)
    }

    override fun getArchive(widgetId: String): InputStream = daoTransaction(container) {
        return@daoTransaction resolve(widgetId).archive
    }

    override fun getFileFromArchive(widgetId: String, filePath: String): InputStream = daoTransaction(container) {
        return@daoTransaction getFileFromArchive(resolve(widgetId).archive, filePath)
    }

    /**
     * @return sequence of widgets from the widget repository
     * @throws jetbrains.jetpass.dao.api.DataAccessException if the current user can't read repository widgets
     */
    fun getRepositoryWidgets(key: String?, version: String?, latestOnly: Boolean = false): Sequence<Widget> {
        return daoTransaction(container) {
            if (!canReadRepository()) {
                throw createSecurityException(BuiltinOperation.READ, null)
            }
            val jsons = PluginRepositoryClient.getWidgets(key, version)
            val loadedWidgetsMetadata: List<PluginRepositoryClient.WidgetMetadata> =
                jsons.map { PluginRepositoryClient.widgetFromManifest(it) }
            loadedWidgetsMetadata.forEach { (widget, containsIconInformation) ->
                widget.accessibleServices = getServicesForApplicationNames(widget.applicationNames ?: emptyList())
                if (containsIconInformation) {
                    widget.repositoryIconUrl = PluginRepositoryClient.getIconUrl(widget.key, widget.version)
                }
            }
            // Widgets are sorted by key, then by parsed version with the newest first. Parsing
            // makes 1.10.0 sort above 1.9.0, which plain string order would not.
            var widgets = loadedWidgetsMetadata.map { it.widget }.sortedWith(compareBy<WidgetImpl> { it.key }.thenByDescending { it.version.toVersion() })
            widgets.groupBy { it.key }.forEach { key, versions ->
                val installedVersion = XdWidget.all().firstOrNull(XdWidget::key eq key)?.version
                val latestVersion = versions.map { it.version }.maxBy { it.toVersion() }
                versions.forEach {
                    it.installedVersion = installedVersion
                    it.latestVersion = latestVersion
                }
            }
            if (latestOnly) {
                // The string comparison keeps exactly the entry whose version text was chosen as
                // latest for its key.
                widgets = widgets.filter { value -> value.version == value.latestVersion }
            }
            ListSequence<Widget>(widgets)
        }
    }

    internal fun String.toVersion(): Version {
        return try {
            Version.valueOf(this)
        } catch (e: ParseException) {
            split('.').map { it.toIntOrNull() }.let { Version.forIntegers(it.getOrNull(0) ?: 0, it.getOrNull(1) ?: 0, it.getOrNull(2) ?: 0) }
        }

    }

    /**
     * Reading the repository requires the same right as creating a widget.
     */
    internal fun canReadRepository(): Boolean = canCreate(null)

    /**
     * Checks archive's size and number of files, and tries to read them all to check for decompression bombs.
     *
     * @throws jetbrains.jetpass.dao.api.widget.WidgetException
     */
    private fun validateArchive(archive: InputStream) {
        // The outer limit caps the compressed bytes. The entry count is checked before each entry
        // is read, so entry 1001 fails at the default limit.
        ZipInputStream(withSizeLimit(archive)).use { archiveStream ->
            val files = generateSequence { archiveStream.nextEntry }
            var fileNumber = 0
            files.forEach { entry ->
                fileNumber++
                if (fileNumber > MAX_ARCHIVE_FILE_NUMBER) {
                    throw WidgetException.archiveFileNumberExceeded(MAX_ARCHIVE_FILE_NUMBER)
                }
                if (!entry.isDirectory) {
                    val fileName = entry.name
                    // The text is thrown away. Inflating each file fully through the reader limit
                    // makes a decompression bomb fail here rather than later.
                    archiveStream.reader().withSizeLimit(fileName).readText()
                }
            }
        }
    }

    private fun bytesToMb(bytes: Long) = bytes / 1024 / 1024

    private fun withSizeLimit(stream: InputStream): InputStream = stream.limitSize(MAX_ARCHIVE_FILE_SIZE) {
        WidgetException.archiveSizeExceeded(bytesToMb(MAX_ARCHIVE_FILE_SIZE))
    }

    private fun Reader.withSizeLimit(fileName: String) = limitSize(MAX_UNCOMPRESSED_FILE_SIZE) {
        WidgetException.archiveContentSizeExceeded(fileName, bytesToMb(MAX_UNCOMPRESSED_FILE_SIZE))
    }

    /**
     * On success this returns the ZipInputStream positioned at the matching entry, so reading it
     * yields that entry's content and the caller must close it. On failure the stream is closed
     * and any error other than WidgetException is reported as a malformed archive.
     */
    private fun getFileFromArchive(archive: InputStream?, filePath: String): InputStream {
        if (archive == null) {
            throw WidgetException.fileNotFound("Widget archive not uploaded")
        }
        // Both sides are normalized, so "./manifest.json" or "/manifest.json" matches an entry
        // stored as "manifest.json". A path that cannot be normalized is treated as not found.
        val normalizedFilePath = filePath.toNormalizedPath() ?: throw WidgetException.fileNotFound(filePath)
        val zipStream = ZipInputStream(archive)
        try {
            val entry = generateSequence { zipStream.nextEntry }
                    .filterNot { entry -> entry.isDirectory }
                    .filter { entry -> entry.name.toNormalizedPath() == normalizedFilePath }
                    .firstOrNull() ?: throw WidgetException.fileNotFound(filePath)
            // ZipEntry.size is -1 when the header does not declare it, so this check only rejects
            // entries whose declared size is too large.
            if (entry.size > MAX_UNCOMPRESSED_FILE_SIZE) {
                throw WidgetException.archiveContentSizeExceeded(filePath, bytesToMb(MAX_UNCOMPRESSED_FILE_SIZE))
            }
        } catch (t: Throwable) {
            zipStream.close()
            if (t is WidgetException) {
                throw t
            } else {
                throw WidgetException.archiveIsMalformed(t)
            }
        }
        return zipStream
    }

    private fun getWidgetForArchive(getArchive: () -> InputStream): WidgetImpl {
        val manifest = try {
            getFileFromArchive(getArchive(), MANIFEST_FILENAME).use { stream ->
                stream.reader().readText()
            }
        } catch (initial: WidgetException) {
            throw try {
                val directory = getArchive().determineArchiveCommonDirectory()
                getFileFromArchive(getArchive(), "$directory$MANIFEST_FILENAME").close()
                WidgetException.manifestNotAtRoot(directory).apply {
                    addSuppressed(initial)
                }
            } catch (t: Throwable) {
                initial.apply {
                    addSuppressed(t)
                }
            }
        }
        // index.html only has to exist at the root, so the stream is closed right away.
        getFileFromArchive(getArchive(), INDEX_HTML_FILENAME).close()
        val metadataJSON = try {
            objectMapper.readValue(manifest, object : TypeReference<Map<String, Any?>>() {})
        } catch (e: JsonParseException) {
            throw WidgetException.metadataIsMalformed(e)
        }
        // Only the widget is taken. The icon flag from the repository metadata is not used here.
        val (widget) = PluginRepositoryClient.widgetFromManifest(metadataJSON)
        return widget
    }

    /**
     * Failures are logged and swallowed, because both callers registered the file with
     * deleteOnExit beforehand.
     */
    private fun File.deleteSafe() = try {
        delete()
    } catch (ex: Throwable) {
        logger.warn { "Can't delete temp widget file $absolutePath. The next try is done on VM exit." }
    }

    /**
     * The normalized names of all files, skipping __MACOSX/ entries, are folded with
     * commonPrefixWith and then cut back to the last slash. For example "w/manifest.json" and
     * "w/index.html" give "w/", while "wa/a" and "wb/b" share only "w", which has no slash, so the
     * result is "". An archive with no files also gives "".
     */
    private fun InputStream.determineArchiveCommonDirectory(): String {
        val commonPrefix =
            ZipInputStream(this).use {
                try {
                    generateSequence { it.nextEntry }
                        .filterNot { it.isDirectory }
                        .map { it.name.toNormalizedPath() }.filterNotNull()
                        .filterNot { it.startsWith("__MACOSX/") }
                        .fold<String, String?>(null) { prefix, current ->
                            prefix?.commonPrefixWith(current) ?: current
                        }
                } catch (t: Throwable) {
                    throw WidgetException.archiveIsMalformed(t)
                }
            }
        if (commonPrefix == null) {
            return ""
        }
        val lastSlash = commonPrefix.lastIndexOf('/')
        return if (lastSlash >= 0) {
            commonPrefix.substring(0, lastSlash + 1)
        } else {
            ""
        }
    }

    /**
     * The path is built as a URI path alone, and normalize() removes "." and "a/.." segments, so
     * "a/../manifest.json" becomes "manifest.json". The leading slash is dropped so absolute and
     * relative forms compare equal. A path the URI constructor rejects gives null.
     */
    private fun String.toNormalizedPath() = try {
        val uri = URI(null, null, this, null).normalize()
        uri.toString().let { string ->
            if (string.startsWith('/')) string.drop(1) else string
        }
    } catch (e: URISyntaxException) {
        null
    }
}

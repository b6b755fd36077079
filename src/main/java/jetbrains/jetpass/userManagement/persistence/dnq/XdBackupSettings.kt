package jetbrains.jetpass.userManagement.persistence.dnq

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.io.OutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private val logger = KotlinLogging.logger {}

/**
 * Database backups: archives of every stored entity written into [backupFolder], named
 * [namePrefix] + time (+ target version); the newest [countToKeep] archives are kept.
 * [archiveType] is "zip" (the default) or "tar.gz"/"gz" (a gzip-compressed dump). Backups are
 * started on demand; [cronExpression] is kept for a scheduler.
 */
class XdBackupSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdBackupSettings>() {
        const val TYPE = "backup"
        const val DEFAULT_PREFIX = "jetpass-backup-"
        const val DEFAULT_COUNT_TO_KEEP = 3

        /** Default folder: "jetpass-backups" in the system's temporary folder. */
        val DEFAULT_BACKUP_FOLDER: String get() = File(System.getProperty("java.io.tmpdir"), "jetpass-backups").path

        private val mapper = ObjectMapper()

        override fun XdBackupSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var archiveType by xdStringProp()
    var backupFolder by xdRequiredStringProp()
    var namePrefix by xdStringProp()
    var cronExpression by xdStringProp()
    var countToKeep by xdIntProp(default = DEFAULT_COUNT_TO_KEEP)

    override fun reset() {
        archiveType = "zip"
        backupFolder = DEFAULT_BACKUP_FOLDER
        namePrefix = DEFAULT_PREFIX
        cronExpression = null
        countToKeep = DEFAULT_COUNT_TO_KEEP
    }

    /**
     * Writes a backup of the whole store as the current transaction sees it and returns the
     * archive; [targetVersion] (the version the backup is made for) is added to the name.
     */
    fun backup(targetVersion: String?): File {
        val folder = File(backupFolder).apply { mkdirs() }
        val prefix = namePrefix ?: DEFAULT_PREFIX
        val gzip = archiveType?.lowercase()?.let { it == "gz" || it == "tar.gz" } ?: false
        val name = prefix + DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss").print(DateTime.now()) +
                (targetVersion?.let { "-" + it.replace(Regex("[^A-Za-z0-9._-]"), "_") } ?: "")
        val file = File(folder, name + if (gzip) ".json.gz" else ".zip")
        file.outputStream().buffered().use { out ->
            if (gzip) GZIPOutputStream(out).use { dump(it) } else ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("database.json"))
                dump(it)
                it.closeEntry()
            }
        }
        logger.info { "Backup written to $file" }
        // The oldest archives beyond countToKeep are removed.
        folder.listFiles { f -> f.isFile && f.name.startsWith(prefix) && (f.name.endsWith(".zip") || f.name.endsWith(".json.gz")) && f != file }.orEmpty()
                .sortedByDescending { it.lastModified() }.drop(maxOf(countToKeep - 1, 0)).forEach { it.delete() }
        return file
    }

    /** Every entity as JSON: id, type, stored properties and links (target ids). */
    private fun dump(out: OutputStream) {
        val entities = mapper.createArrayNode()
        for (e in entityStore.entities { true }) {
            val node = entities.addObject().put("id", e.id.toString()).put("type", e.type)
            val properties = node.putObject("properties")
            val links = node.putObject("links")
            (XdModel.wrap(e) as? XdEnumEntity)?.let { properties.put(XdEnumEntity.ENUM_NAME, it.name) }
            XdModel.fieldsOf(e).values.distinctBy { it.dbName }.forEach { f ->
                if (f.isLink) {
                    e.getLinks(f.dbName).takeIf { it.isNotEmpty() }?.let { targets ->
                        links.putArray(f.dbName).apply { targets.forEach { add(it.id.toString()) } }
                    }
                } else {
                    e.getProperty(f.dbName)?.let { put(properties, f.dbName, it) }
                }
            }
        }
        mapper.writeValue(out.nonClosing(), mapper.createObjectNode().put("created", DateTime.now().toString()).set<ObjectNode>("entities", entities))
    }

    private fun put(node: ObjectNode, name: String, value: Any) {
        when (value) {
            is String -> node.put(name, value)
            is Boolean -> node.put(name, value)
            is Int -> node.put(name, value)
            is Long -> node.put(name, value)
            is DateTime -> node.put(name, value.millis)
            is ByteArray -> node.put(name, Base64.getEncoder().encodeToString(value))
            is Iterable<*> -> node.putArray(name).apply { value.forEach { add(it.toString()) } }
            else -> node.put(name, value.toString())
        }
    }

    private fun OutputStream.nonClosing(): OutputStream = object : java.io.FilterOutputStream(this) {
        override fun close() = flush()
    }
}

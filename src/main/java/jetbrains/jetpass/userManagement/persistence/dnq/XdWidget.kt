package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringSetProp
import kotlinx.dnq.xdTextProp
import java.io.InputStream

/**
 * An installed dashboard widget: its zip [archive] and what its manifest declares.
 */
class XdWidget(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdWidget>()

    var key by xdRequiredStringProp(unique = true)
    var version by xdRequiredStringProp()
    var manifest by xdTextProp()
    var disabled by xdBooleanProp()
    var installedFromRepository by xdBooleanProp()
    var applicationNames by xdStringSetProp()
    var capabilities by xdStringSetProp()
    private var archiveData by xdBlobProp(dbName = "archive")

    /** The widget's zip archive; each read gives a new stream over the stored bytes. */
    var archive: InputStream
        get() = archiveData ?: throw IllegalStateException("Widget $uuid has no archive")
        set(value) {
            archiveData = value
        }
}

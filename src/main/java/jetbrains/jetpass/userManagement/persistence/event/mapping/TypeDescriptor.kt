package jetbrains.jetpass.userManagement.persistence.event.mapping

/** A stored field of an entity type, by its DB name. */
open class FieldDescriptor(val persistentField: String)

/**
 * A stored field the API shows, as [apiField]. For an owned part (a profile, a contact...)
 * [children] describes the part's own fields.
 */
class MappedFieldDescriptor(persistentField: String, val apiField: String, val children: TypeDescriptor? = null) :
        FieldDescriptor(persistentField)

/**
 * How the entities of the persistent type [persistentType] are shown in the API: as [apiType],
 * with the fields [fields]. Stored fields not listed are not shown.
 */
open class TypeDescriptor(val persistentType: String, val apiType: Class<*>, fields: List<FieldDescriptor>) {
    private val byName = fields.associateBy { it.persistentField }

    fun getFieldDescriptor(fieldName: String): FieldDescriptor? = byName[fieldName]

    override fun toString() = "$persistentType -> ${apiType.simpleName}"
}

/** Fields shown under their stored names; a pair gives the stored name and the API name. */
internal fun mapped(vararg fields: Any): List<FieldDescriptor> = fields.map {
    when (it) {
        is FieldDescriptor -> it
        is Pair<*, *> -> MappedFieldDescriptor(it.first as String, it.second as String)
        else -> MappedFieldDescriptor(it as String, it)
    }
}

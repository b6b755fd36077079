package jetbrains.jetpass.userManagement.persistence.event.change

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * A change of one field of an entity, recorded in the audit log. [fieldName] is the persistent
 * (DB) name of the field.
 */
abstract class FieldChangeData(val fieldName: String)

/** A simple property changed from [oldValue] to [newValue], both as text; null means unset. */
class PropertyChangeData(fieldName: String, val oldValue: String?, val newValue: String?) : FieldChangeData(fieldName) {
    override fun toString() = "$fieldName: $oldValue -> $newValue"
}

/** Targets were added to or removed from a link. */
class LinkChangeData(fieldName: String, val added: List<EntityData>, val removed: List<EntityData>) : FieldChangeData(fieldName) {
    override fun toString() = "$fieldName: +$added -$removed"
}

/** Changes of entities owned by the aggregation [fieldName] (a profile, its contacts, keys...). */
class AggregationChangeData(fieldName: String, val children: List<FieldChangeData>) : FieldChangeData(fieldName) {
    override fun toString() = "$fieldName: $children"
}

/** A linked entity as recorded: its persistent type and what it showed as. */
open class EntityData(val entityType: String, val presentation: String?) {
    override fun toString() = "$entityType($presentation)"
}

/** A linked entity that has a business id ([id], the uuid), so it can be found again. */
class IdEntityData(entityType: String, val id: String, presentation: String?) : EntityData(entityType, presentation) {
    override fun toString() = "$entityType[$id]($presentation)"
}

private val mapper = ObjectMapper()

/** Encodes [changes] as JSON text, the stored form of an audit event's changes. */
fun encodeChanges(changes: List<FieldChangeData>): String = mapper.writeValueAsString(changes.toJson())

/** Decodes what [encodeChanges] wrote; null or blank text gives no changes. */
fun decodeChanges(text: String?): List<FieldChangeData> =
        if (text.isNullOrBlank()) emptyList() else mapper.readTree(text).map { it.toChange() }

private fun List<FieldChangeData>.toJson(): ArrayNode = mapper.createArrayNode().also { array ->
    forEach { change ->
        val node = array.addObject().put("field", change.fieldName)
        when (change) {
            is PropertyChangeData -> node.put("kind", "property").put("old", change.oldValue).put("new", change.newValue)
            is LinkChangeData -> {
                node.put("kind", "link")
                node.set<ArrayNode>("added", change.added.entitiesToJson())
                node.set<ArrayNode>("removed", change.removed.entitiesToJson())
            }
            is AggregationChangeData -> node.put("kind", "aggregation").set<ArrayNode>("children", change.children.toJson())
        }
    }
}

private fun List<EntityData>.entitiesToJson(): ArrayNode = mapper.createArrayNode().also { array ->
    forEach {
        val node: ObjectNode = array.addObject().put("type", it.entityType).put("presentation", it.presentation)
        if (it is IdEntityData) node.put("id", it.id)
    }
}

private fun JsonNode.text(name: String): String? = get(name)?.takeUnless { it.isNull }?.asText()

private fun JsonNode.toChange(): FieldChangeData {
    val field = text("field") ?: ""
    return when (text("kind")) {
        "link" -> LinkChangeData(field, get("added").toEntities(), get("removed").toEntities())
        "aggregation" -> AggregationChangeData(field, get("children").map { it.toChange() })
        else -> PropertyChangeData(field, text("old"), text("new"))
    }
}

private fun JsonNode?.toEntities(): List<EntityData> = this?.map { node ->
    val type = node.text("type") ?: ""
    val id = node.text("id")
    if (id != null) IdEntityData(type, id, node.text("presentation")) else EntityData(type, node.text("presentation"))
} ?: emptyList()

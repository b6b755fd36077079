package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PredicateNode
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

/**
 * Free-text search. The searchable text of an entity is every stored text field of it and of the
 * parts it owns (a user's profile and its contacts, for example), except ids and secrets; the
 * search ignores case.
 */
class HubTextProcessor private constructor() {

    /**
     * The entities of [entityType] that match [text]. With [splitWords] every word of the text must
     * occur in some searchable field; otherwise the whole text must occur in one field (a phrase).
     */
    fun <XD : XdEntity> find(entityType: XdEntityType<XD>, text: String, splitWords: Boolean): XdQuery<XD> {
        val terms = if (splitWords) text.split(Regex("\\s+")).filter { it.isNotEmpty() } else listOf(text.trim())
        return entityType.query(PredicateNode { entity ->
            val values = searchableText(entity, PART_DEPTH)
            terms.all { term -> values.any { it.contains(term, ignoreCase = true) } }
        })
    }

    private fun searchableText(entity: Entity, depth: Int): List<String> {
        if (XdModel[entity.type] == null) return emptyList()
        val fields = XdModel.fieldsOf(entity).values
        val own = fields.filter { !it.isLink && it.dbName !in IDS && SECRET_PARTS.none { part -> it.dbName.contains(part, ignoreCase = true) } }
                .mapNotNull { entity.getProperty(it.dbName) as? String }
        if (depth == 0) return own
        return own + fields.filter { it.isLink && it.child }.flatMap { entity.getLinks(it.dbName) }.flatMap { searchableText(it, depth - 1) }
    }

    companion object {
        /** How deep owned parts are searched: a user's profile (1) and its contacts (2). */
        private const val PART_DEPTH = 2
        private val IDS = setOf("uuid", "id")
        private val SECRET_PARTS = listOf("password", "secret", "salt", "md5")
        private val instance = HubTextProcessor()

        @JvmStatic
        fun get(): HubTextProcessor = instance
    }
}

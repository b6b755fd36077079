package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.gap.filter.query.context.execute.ConstValuePattern
import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.gap.filter.query.context.execute.ValuePattern
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.getDBName

/**
 * The query fields, tuples and sorts of one entity type. Subclasses register them in their
 * constructors; a QueryExecutor over the same entity type runs them.
 */
abstract class XdFieldExecutorBundle<XD : XdEntity>(entityType: XdEntityType<out XD>) {
    /**
     * The cast drops the `out` projection so queries built here are typed by XD.
     */
    @Suppress("UNCHECKED_CAST")
    val entityType = entityType as XdEntityType<XD>

    val entityClass: KClass<XD> by lazy { entityClassOf(this.entityType) }

    /**
     * Fields tried, in order, for a `#value` term.
     */
    val primaryFields: MutableList<String> = ArrayList()

    /**
     * Fields whose `field: value` term selects at most one entity.
     */
    val identityFields: MutableList<String> = ArrayList()

    val sorts: MutableMap<String, Sort<XdQuery<XD>>> = LinkedHashMap()

    private val fields = ArrayList<Registration<String, XD>>()
    private val tuples = ArrayList<Registration<Map<String, String>, XD>>()

    /**
     * One registered field or tuple; [execute] gives null when the value is not accepted.
     * Hidden registrations run but are not offered while typing.
     */
    private class Registration<A, XD : XdEntity>(
            val name: String,
            val description: String,
            val hidden: Boolean,
            val execute: (A) -> XdQuery<out XD>?
    )

    fun <V : Comparable<*>?> sort(property: KProperty1<XD, V>, uiFieldName: String = property.name,
                                  ascByDefault: Boolean = true, hidden: Boolean = false) {
        // A request without a direction sorts by the field's default one.
        sorts[uiFieldName] = Sort { input, asc -> input.sortedBy(property, asc ?: ascByDefault) }
    }

    fun <V> query(name: String, valuePattern: ValuePattern<V>, predicateDescription: String, fn: (V) -> XdQuery<out XD>) =
            query(name, valuePattern, predicateDescription, false, fn)

    fun <V> query(name: String, valuePattern: ValuePattern<V>, predicateDescription: String, hidden: Boolean, fn: (V) -> XdQuery<out XD>) {
        fields += Registration(name, predicateDescription, hidden) { value: String ->
            valuePattern.matcher(value).takeIf { it.matches }?.let {
                @Suppress("UNCHECKED_CAST")
                fn(it.value as V)
            }
        }
    }

    /**
     * `is: value`, e.g. `is: banned`.
     */
    fun queryIs(value: String, description: String, fn: () -> XdQuery<out XD>) = queryIs(value, description, false, fn)

    fun queryIs(value: String, description: String, hidden: Boolean, fn: () -> XdQuery<out XD>) =
            queryConst("is", value, description, hidden, fn)

    /**
     * `has: value`, e.g. `has: email`.
     */
    fun queryHas(value: String, description: String, fn: () -> XdQuery<out XD>) = queryConst("has", value, description, false, fn)

    fun queryHasAny(property: KProperty1<XD, XdQuery<*>>, description: String, uiFieldName: String = property.name) =
            queryHas(uiFieldName, description) { entityType.query(LinkNotNull(property.getDBName(entityType))) }

    fun queryHasLink(property: KProperty1<XD, XdEntity?>, description: String, uiFieldName: String = property.name) =
            queryHas(uiFieldName, description) { entityType.query(LinkNotNull(property.getDBName(entityType))) }

    fun queryHasProperty(property: KProperty1<XD, *>, description: String, uiFieldName: String = property.name) =
            queryHas(uiFieldName, description) { entityType.query(property.getDBName(entityType) ne null) }

    /**
     * `uiFieldName: value` for entities whose property equals the value exactly. The property may
     * belong to a subtype, whose entities alone can then match.
     */
    fun <S : XD> queryPropertyEquals(property: KProperty1<S, String?>, valuePattern: ValuePattern<String>,
                                     description: String, uiFieldName: String = property.name) =
            query(uiFieldName, valuePattern, description) { entityType.query(property.getDBName() eq it) }

    /**
     * `name: placeholder` where the placeholder is the only value accepted, e.g. `type: smtp`.
     */
    fun queryConst(name: String, placeholder: String, description: String, fn: () -> XdQuery<out XD>) =
            queryConst(name, placeholder, description, false, fn)

    private fun queryConst(name: String, placeholder: String, description: String, hidden: Boolean, fn: () -> XdQuery<out XD>) =
            query(name, ConstValuePattern(placeholder, description), description, hidden) { fn() }

    fun <V> tuple(name: String, description: String, field1: Pair<String, ValuePattern<V>>, hidden: Boolean = false,
                  fn: (V) -> XdQuery<out XD>) {
        tuples += Registration(name, description, hidden) { values: Map<String, String> ->
            if (values.keys != setOf(field1.first)) null
            else match(field1, values)?.let { fn(it.value as V) }
        }
    }

    /**
     * The named fields given pick the registration, in any order: `lastAccess(after: …)` and
     * `lastAccess(after: …, before: …)` are different tuples.
     */
    fun <V, W> tuple(name: String, description: String, field1: Pair<String, ValuePattern<V>>, field2: Pair<String, ValuePattern<W>>,
                     hidden: Boolean = false, fn: (V, W) -> XdQuery<out XD>) {
        tuples += Registration(name, description, hidden) { values: Map<String, String> ->
            if (values.keys != setOf(field1.first, field2.first)) null
            else {
                val first = match(field1, values)
                val second = match(field2, values)
                @Suppress("UNCHECKED_CAST")
                if (first != null && second != null) fn(first.value as V, second.value as W) else null
            }
        }
    }

    private fun <V> match(field: Pair<String, ValuePattern<V>>, values: Map<String, String>) =
            field.second.matcher(values.getValue(field.first)).takeIf { it.matches }

    fun hasField(name: String) = fields.any { it.name == name }

    fun hasTuple(name: String) = tuples.any { it.name == name }

    /**
     * The first registration of [name] that accepts [value] runs; null when none does.
     */
    @Suppress("UNCHECKED_CAST")
    fun executeField(name: String, value: String): XdQuery<XD>? =
            fields.firstNotNullOfOrNull { if (it.name == name) it.execute(value) else null } as XdQuery<XD>?

    @Suppress("UNCHECKED_CAST")
    fun executeTuple(name: String, fields: List<Pair<String, String>>): XdQuery<XD>? {
        val values = fields.toMap()
        return tuples.firstNotNullOfOrNull { if (it.name == name) it.execute(values) else null } as XdQuery<XD>?
    }
}

@Suppress("UNCHECKED_CAST")
fun <XD : XdEntity> entityClassOf(entityType: XdEntityType<XD>): KClass<XD> = entityType.entityClass.kotlin as KClass<XD>

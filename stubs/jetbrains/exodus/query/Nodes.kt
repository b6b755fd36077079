// Stand-in for the entity store library's query tree: conditions on stored entities, evaluated in
// memory, plus the query engine entry points the callers use.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.LazyEntityIterable
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import org.joda.time.ReadableInstant

/** A condition on an entity. */
abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

/** A condition given as a function. */
open class PredicateNode(private val test: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity)
}

/** The link (single or multiple) with this DB name is set / not empty. */
class LinkNotNull(linkName: String) : PredicateNode({ isSet(XdModel.valueOf(it, linkName)) })

/** The value with this DB name equals [value]; a null value means "not set". */
class PropertyEqual(propertyName: String, value: Comparable<*>?) : PredicateNode({ sameQueryValue(XdModel.valueOf(it, propertyName), value) })

class UnaryNot(child: NodeBase) : PredicateNode({ !child.matches(it) })

class And(left: NodeBase, right: NodeBase) : PredicateNode({ left.matches(it) && right.matches(it) })

class Or(left: NodeBase, right: NodeBase) : PredicateNode({ left.matches(it) || right.matches(it) })

/** A stored or computed value is present: not null, and not an empty collection or query. */
internal fun isSet(value: Any?): Boolean = when (value) {
    null -> false
    is Collection<*> -> value.isNotEmpty()
    is Iterable<*> -> value.iterator().hasNext()
    else -> true
}

/** Brings values to one form for comparing: instants as epoch millis, whole numbers as Long, entities as stored entities. */
internal fun normalize(value: Any?): Any? = when (value) {
    is ReadableInstant -> value.millis
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is XdEntity -> value.entity
    else -> value
}

internal fun sameQueryValue(actual: Any?, expected: Any?): Boolean =
    if (expected == null) !isSet(actual) else normalize(actual) == normalize(expected)

/** Compares two values after [normalize]; null when either is unset or they can't be compared. */
@Suppress("UNCHECKED_CAST")
internal fun compareQueryValues(actual: Any?, expected: Any?): Int? {
    val a = normalize(actual) ?: return null
    val b = normalize(expected) ?: return null
    if (a is Number && b is Number) return if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())
    return if (a.javaClass == b.javaClass && a is Comparable<*>) (a as Comparable<Any>).compareTo(b) else null
}

/** Entry points of the query engine; every iterable the DSL makes is evaluated in memory. */
class QueryEngine {
    fun toEntityIterable(it: Iterable<Entity>): Iterable<Entity> = it as? EntityIterable ?: LazyEntityIterable { it.toList() }
    fun isPersistentIterable(it: Iterable<Entity>): Boolean = it is EntityIterableBase
    fun adjustEntityIterable(it: EntityIterable): EntityIterable = it
}

// Stand-in for the entity store's Kotlin DSL: query conditions built from property references or
// stored (DB) names, and the context of `filter { }` lambdas.
package kotlinx.dnq.query

import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PredicateNode
import jetbrains.exodus.query.UnaryNot
import jetbrains.exodus.query.compareQueryValues
import jetbrains.exodus.query.sameQueryValue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

private fun KProperty1<*, *>.node(test: (Any?) -> Boolean) = PredicateNode { test(valueOf(this, it)) }

private fun stored(name: String, test: (Any?) -> Boolean) = PredicateNode { test(XdModel.valueOf(it, name)) }

private fun startsWithIgnoringCase(value: Any?, prefix: String?) = prefix != null && value is String && value.startsWith(prefix, ignoreCase = true)

// ---- property references (evaluated through the property, so computed properties work too) ----

/** Equal to [value]; `eq null` = unset. Instants compare by millis. */
infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.eq(value: T?): NodeBase = node { sameQueryValue(it, value) }

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.eq(value: T?): NodeBase = node { sameQueryValue(it, value) }

/** Not equal to [value] (unset counts as different); `ne null` = set. */
infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.ne(value: T?): NodeBase = UnaryNot(eq(value))

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.ne(value: T?): NodeBase = UnaryNot(eq(value))

infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.gt(value: T): NodeBase = node { (compareQueryValues(it, value) ?: 0) > 0 }

infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.lt(value: T): NodeBase = node { (compareQueryValues(it, value) ?: 0) < 0 }

/** Starts with [prefix], ignoring case. */
infix fun <R : XdEntity> KProperty1<R, String?>.startsWith(prefix: String?): NodeBase = node { startsWithIgnoringCase(it, prefix) }

/** The linked entity matches [node]. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.matches(node: NodeBase): NodeBase =
    node { it is XdEntity && node.matches(it.entity) }

/** Some linked entity matches [node]. */
@JvmName("matchesAny")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.matches(node: NodeBase): NodeBase =
    node { it is XdQuery<*> && it.entities().any { e -> node.matches(e) } }

/** The multi-valued link contains [entity]. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T): NodeBase =
    node { it is XdQuery<*> && entity.entity in it.entities() }

// ---- stored names (as getDBName gives them) ----

infix fun String.eq(value: Comparable<*>?): NodeBase = stored(this) { sameQueryValue(it, value) }

infix fun String.ne(value: Comparable<*>?): NodeBase = UnaryNot(eq(value))

infix fun String.lt(value: Comparable<*>): NodeBase = stored(this) { (compareQueryValues(it, value) ?: 0) < 0 }

infix fun String.gt(value: Comparable<*>): NodeBase = stored(this) { (compareQueryValues(it, value) ?: 0) > 0 }

@JvmName("eqByName")
fun eq(propertyName: String, value: Comparable<*>?): NodeBase = propertyName.eq(value)

@JvmName("neByName")
fun ne(propertyName: String, value: Comparable<*>?): NodeBase = propertyName.ne(value)

fun startsWith(propertyName: String, prefix: String): NodeBase = stored(propertyName) { startsWithIgnoringCase(it, prefix) }

fun <T : Comparable<T>> gt(propertyName: String, value: T, valueClass: KClass<T>): NodeBase = propertyName.gt(value)

fun <T : Comparable<T>> lt(propertyName: String, value: T, valueClass: KClass<T>): NodeBase = propertyName.lt(value)

infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)

infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)

// ---- filter { } lambdas: evaluated on each entity ----

/** The result of a `filter { }` clause for one entity. */
class XdSearchingNode(val matches: Boolean)

object FilteringContext {
    infix fun <V : Comparable<V>> V?.eq(value: V?): XdSearchingNode = XdSearchingNode(sameQueryValue(this, value))

    infix fun <V : XdEntity> V?.eq(value: V?): XdSearchingNode = XdSearchingNode(this == value)

    infix fun <V : Comparable<V>> V?.ne(value: V?): XdSearchingNode = XdSearchingNode(!sameQueryValue(this, value))

    infix fun <V : XdEntity> V?.ne(value: V?): XdSearchingNode = XdSearchingNode(this != value)

    infix fun <V : XdEntity> XdQuery<V>.contains(entity: V?): XdSearchingNode = XdSearchingNode(entity != null && entity.entity in entities())

    infix fun XdSearchingNode.and(other: XdSearchingNode): XdSearchingNode = XdSearchingNode(matches && other.matches)

    infix fun XdSearchingNode.or(other: XdSearchingNode): XdSearchingNode = XdSearchingNode(matches || other.matches)
}

// Stand-in for the entity store's Kotlin DSL: queries. A query is a description evaluated against
// the state the current thread sees each time it is read, so it may be built in one transaction
// and read in another.
package kotlinx.dnq.query

import jetbrains.exodus.database.StoreEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.iterate.LazyEntityIterable
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdField
import kotlinx.dnq.XdModel
import kotlinx.dnq.wrapper

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    val entityIterable: EntityIterable
}

/** A query over the entities [eval] gives. */
class XdQueryImpl<T : XdEntity>(override val entityType: XdEntityType<T>, private val eval: () -> List<Entity>) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = LazyEntityIterable(eval)
}

/** A multi-valued link of an entity, changed through [add], [remove] and [clear]. */
abstract class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>) : XdQuery<T> {
    abstract fun add(entity: T)
    abstract fun remove(entity: T)
    abstract fun clear()
}

class XdLinkQuery<T : XdEntity>(private val owner: XdEntity, private val link: XdField, entityType: XdEntityType<T>) : XdMutableQuery<T>(entityType) {
    private val source get() = owner.entity as StoreEntity
    override val entityIterable: EntityIterable get() = LazyEntityIterable { owner.entity.getLinks(link.dbName) }
    override fun add(entity: T) = XdModel.addLink(source, link, entity.entity as StoreEntity)
    override fun remove(entity: T) = XdModel.removeLink(source, link, entity.entity as StoreEntity)
    override fun clear() = source.getLinks(link.dbName).forEach { XdModel.removeLink(source, link, it as StoreEntity) }
}

/** The entities of the query now. */
internal fun XdQuery<*>.entities(): List<Entity> = (entityIterable as? EntityIterableBase)?.entities() ?: entityIterable.toList()

internal fun <T : XdEntity> XdQuery<*>.derive(type: XdEntityType<T>, transform: (List<Entity>) -> List<Entity>): XdQuery<T> =
    XdQueryImpl(type) { transform(entities()) }

@Suppress("UNCHECKED_CAST")
internal fun <T : XdEntity> Entity.xd(): T = wrapper as T

// ---- sources ----

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

/**
 * In this stub the node is checked in memory by calling node.matches on every entity of the
 * source, each time the query is read; real Xodus-DNQ instead hands the node tree to the entity
 * store's query engine to evaluate.
 */
infix fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive(entityType) { list -> list.filter { node.matches(it) } }

@JvmName("queryWithNode")
fun <T : XdEntity> query(source: XdQuery<T>, node: NodeBase): XdQuery<T> = source.query(node)

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(this) { emptyList() }

@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

/** A query of the given entities (nulls left out) that are still live. */
fun <T : XdEntity> XdEntityType<T>.queryOf(vararg elements: T?): XdQuery<T> {
    val entities = elements.mapNotNull { it?.entity }.distinct()
    return XdQueryImpl(this) { entities.filter { !(it as StoreEntity).isRemoved } }
}

@JvmName("queryOfType")
fun <T : XdEntity> queryOf(entityType: XdEntityType<T>, vararg elements: T?): XdQuery<T> = entityType.queryOf(*elements)

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType) { (this as? EntityIterableBase)?.entities() ?: toList() }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
    derive(entityType) { list -> list.filter { FilteringContext.clause(it.xd()).matches } }

// ---- set operations ----

infix fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = derive(commonType(other)) { (it + other.entities()).distinct() }

/** The nearest registered type both queries' types belong to. */
@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdQuery<T>.commonType(other: XdQuery<T>): XdEntityType<T> =
    generateSequence(XdModel[entityType.entityType]) { it.parent }.map { it.entityType }
        .firstOrNull { XdModel.isTypeOf(other.entityType.entityType, it.entityType) } as XdEntityType<T>? ?: entityType

infix fun <T : XdEntity> XdQuery<T>.union(entity: T): XdQuery<T> = union(entityType.queryOf(entity))

infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> =
    derive(entityType) { list -> other.entities().toHashSet().let { o -> list.filter { it in o }.distinct() } }

infix fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> =
    derive(entityType) { list -> other.entities().toHashSet().let { o -> list.filter { it !in o }.distinct() } }

infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = exclude(entityType.queryOf(entity))

/** Concatenation; an entity in both comes twice. */
fun <T : XdEntity> XdQuery<T>.plus(other: XdQuery<T>): XdQuery<T> = derive(commonType(other)) { it + other.entities() }

// ---- mapping, typing, ordering ----

/** The distinct targets of a single link (or any entity-valued property) of the entities. */
fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(property: kotlin.reflect.KProperty1<S, T?>): XdQuery<T> =
    derive(targetType(property)) { list -> list.mapNotNull { property.get(it.xd())?.entity }.distinct() }

/** The distinct targets of a multi-valued link of the entities. */
infix fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(property: kotlin.reflect.KProperty1<S, XdQuery<T>>): XdQuery<T> =
    derive(targetType(property)) { list -> list.flatMap { property.get(it.xd()).entities() }.distinct() }

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> targetType(property: kotlin.reflect.KProperty1<*, *>): XdEntityType<T> =
    (XdModel.ownerOf(property)?.let { XdModel.findField(it, property.name) }?.target?.invoke() ?: XdModel.typeOf(returnClass(property))) as XdEntityType<T>

private fun returnClass(property: kotlin.reflect.KProperty1<*, *>): Class<*> =
    (property.returnType.arguments.firstOrNull()?.type ?: property.returnType).classifier.let { it as kotlin.reflect.KClass<*> }.java

fun <S : XdEntity> XdQuery<*>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> =
    derive(entityType) { list -> list.filter { XdModel.isTypeOf(it.type, entityType.entityType) } }

/** Sorted by [property] (unset values first when ascending); entities that lack the property are left out. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity, S : T> XdQuery<T>.sortedBy(property: kotlin.reflect.KProperty1<S, *>, asc: Boolean = true): XdQuery<S> =
    derive(entityType as XdEntityType<S>) { list -> sortEntities(list, asc) { valueOf(property, it) } }

/** Sorted by [property] of the entity that [linkProperty] points to. */
fun <XD : XdEntity, T : XdEntity> XdQuery<XD>.sortedBy(
    entityClass: kotlin.reflect.KClass<XD>, linkProperty: kotlin.reflect.KProperty1<XD, T?>, linkClass: kotlin.reflect.KClass<T>,
    property: kotlin.reflect.KProperty1<T, *>, asc: Boolean
): XdQuery<XD> = derive(entityType) { list ->
    sortEntities(list, asc) { e -> valueOf(linkProperty, e)?.let { valueOf(property, (it as XdEntity).entity) } }
}

private fun sortEntities(list: List<Entity>, asc: Boolean, key: (Entity) -> Any?): List<Entity> {
    val comparator = Comparator<Pair<Entity, Any?>> { a, b -> compareValues(sortKey(a.second), sortKey(b.second)) }
    return list.map { it to key(it) }.sortedWith(if (asc) comparator else comparator.reversed()).map { it.first }
}

@Suppress("UNCHECKED_CAST")
private fun sortKey(value: Any?): Comparable<Any>? = when (value) {
    null -> null
    is XdEntity -> value.toString() as Comparable<Any>
    else -> jetbrains.exodus.query.normalize(value) as? Comparable<Any>
}

/** The value of a (possibly computed) property of the entity; null when the entity is of another class. */
@Suppress("UNCHECKED_CAST")
internal fun valueOf(property: kotlin.reflect.KProperty1<*, *>, entity: Entity): Any? = try {
    (property as kotlin.reflect.KProperty1<Any, *>).get(entity.wrapper)
} catch (e: ClassCastException) {
    null
} catch (e: kotlinx.dnq.RequiredPropertyUndefinedException) {
    null
}

// ---- elements ----

fun XdQuery<*>.size(): Int = entities().size

val XdQuery<*>.isEmpty: Boolean get() = entities().isEmpty()

@get:JvmName("isNotEmptyProperty")
val XdQuery<*>.isNotEmpty: Boolean get() = entities().isNotEmpty()

fun XdQuery<*>.isNotEmpty(): Boolean = entities().isNotEmpty()

fun XdQuery<*>.any(): Boolean = entities().isNotEmpty()

fun XdQuery<*>.any(node: NodeBase): Boolean = entities().any { node.matches(it) }

fun <T : XdEntity> XdQuery<T>.first(): T = entities().firstOrNull()?.xd() ?: throw NoSuchElementException("Query is empty")

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entities().firstOrNull()?.xd()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = entities().firstOrNull { node.matches(it) }?.xd()

fun <T : XdEntity> XdQuery<T>.singleOrNull(): T? = entities().singleOrNull()?.xd()

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive(entityType) { it.take(n) }

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive(entityType) { it.drop(n) }

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = entities().map { it.xd() }

/** The elements, read when the sequence is first iterated. */
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = Sequence { toList().iterator() }

operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = toList().iterator()

infix fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entity.entity in entities()

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) = elements.toList().forEach { add(it) }

fun <T : XdEntity> XdMutableQuery<T>.removeAll(elements: XdQuery<T>) = elements.toList().forEach { remove(it) }

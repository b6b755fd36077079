// Stand-in for the entity store's Kotlin DSL: entity types of classes, DB names of properties and
// change tracking (compared with the state at the last flush, or at the start of the transaction).
package kotlinx.dnq.util

import jetbrains.exodus.database.StoreEntity
import jetbrains.exodus.database.sameValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdField
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    @JvmName("entityTypeOfKClass") get() = XdModel.typeOf(java) as XdEntityType<T>

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> Class<T>.entityType: XdEntityType<T>
    @JvmName("entityTypeOfClass") get() = XdModel.typeOf(this) as XdEntityType<T>

fun <T : XdEntity> getEntityType(entityClass: Class<T>): XdEntityType<T> = entityClass.entityType

fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> = entityType

/** The stored name of [this] property in [entityType]; the Kotlin name for computed properties. */
fun <R : XdEntity> KProperty1<R, *>.getDBName(entityType: XdEntityType<R>): String = dbName(this, entityType.entityClass)

/** The stored name, found through the class that declares the property (or by name alone). */
fun KProperty1<*, *>.getDBName(): String = dbName(this, null)

fun KProperty1<*, *>.getDBName(entityClass: KClass<*>): String = dbName(this, entityClass.java)

@JvmName("getDBNameOfClass")
fun getDBName(property: KProperty1<*, *>, entityClass: KClass<*>): String = property.getDBName(entityClass)

@JvmName("getDBNameOfType")
fun <T : XdEntity> getDBName(property: KProperty1<T, *>, entityType: XdEntityType<T>): String = property.getDBName(entityType)

private fun dbName(property: KProperty1<*, *>, cls: Class<*>?) = XdModel.findField(property, cls)?.dbName ?: property.name

private fun XdEntity.field(property: KProperty1<*, *>): XdField? = XdModel.findField(javaClass, property.name)

private fun XdEntity.stored(f: XdField, state: jetbrains.exodus.entitystore.EntityState?): Any? =
    if (f.isLink) state?.links?.get(f.dbName)?.takeIf { it.isNotEmpty() } else state?.props?.get(f.dbName)

private val XdEntity.storeEntity get() = entity as StoreEntity

/** The state of the last flush, or the current state outside a transaction. */
private fun XdEntity.baseline() = storeEntity.store.currentImpl()?.baselineState(storeEntity.id)

/** A value is stored for the property (a link has a target); computed properties: the value is not null. */
fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>): Boolean {
    val f = field(property) ?: return try { property.get(this) != null } catch (e: RuntimeException) { false }
    return if (f.isLink) entity.getLinks(f.dbName).isNotEmpty() else entity.getProperty(f.dbName) != null
}

fun <R : XdEntity> R.isDefined(entityClass: Class<R>, property: KProperty1<R, *>): Boolean = isDefined(property)

/** The stored value or link targets differ from the last flush. */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val f = field(property) ?: return false
    val session = storeEntity.store.currentImpl() ?: return false
    val before = session.baselineState(storeEntity.id)
    val now = session.working[storeEntity.id] ?: return false
    return !sameValue(stored(f, before), stored(f, now))
}

/** The value at the last flush (the property's default when it was unset). */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? {
    val f = field(property) ?: return property.get(this)
    val old = stored(f, baseline()) ?: return f.default as T?
    return if (f.isLink) (old as Set<PersistentEntityId>).firstOrNull()?.let { StoreEntity(storeEntity.store, it).toXd() } as T?
    else f.fromStored(old) as T?
}

private fun StoreEntity.toXd() = kotlinx.dnq.XdModel.wrap(this)

private fun <T : XdEntity> XdEntity.linkDelta(property: KProperty1<*, *>, added: Boolean): XdQuery<T> {
    val f = field(property) ?: throw IllegalArgumentException("${property.name} is not a stored link of $this")
    @Suppress("UNCHECKED_CAST")
    return XdQueryImpl(f.target!!.invoke() as XdEntityType<T>) {
        val before = stored(f, baseline()) as Set<*>? ?: emptySet<Any>()
        val now = stored(f, storeEntity.store.read(storeEntity.id)) as Set<*>? ?: emptySet<Any>()
        (if (added) now - before else before - now).map { StoreEntity(storeEntity.store, it as PersistentEntityId) as Entity }
    }
}

/** The targets added to the link since the last flush. */
fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> = linkDelta(property, true)

/** The targets removed from the link since the last flush (they may still exist). */
fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> = linkDelta(property, false)

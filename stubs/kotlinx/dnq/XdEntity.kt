// Stand-in for the entity store's Kotlin DSL (the maker's DSL is not used): entity classes, their
// companion entity types, enum entities, singletons and the model registry.
package kotlinx.dnq

import jetbrains.exodus.database.StoreEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.firstOrNull
import java.lang.reflect.Modifier
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A persistent entity; subclasses take the stored entity in their only constructor. Equal iff the same stored entity. */
abstract class XdEntity(val entity: Entity) {
    /** Created in the current transaction, not yet committed. */
    val isNew: Boolean get() = (entity as StoreEntity).isNew

    /** Deleted in the current transaction, or gone. */
    val isRemoved: Boolean get() = (entity as StoreEntity).isRemoved

    /** Deletes the entity, its children (cascading), and clears or cascades the links to it. */
    open fun delete() = XdModel.delete(entity as StoreEntity)

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}[${entity.id}]"
}

/** Read of an unset required property or link. */
class RequiredPropertyUndefinedException(entity: XdEntity, name: String) :
        RuntimeException("Required field '$name' of ${entity.javaClass.simpleName}[${entity.entity.id}] is not set")

/**
 * The type of an entity class, declared as its companion object. The type name is the class name
 * without the `Xd` prefix unless given. Abstract classes' companions extend this class directly.
 */
abstract class XdEntityType<out T : XdEntity>(entityTypeName: String? = null) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<out T> = (javaClass.enclosingClass ?: throw IllegalStateException("${javaClass.name} must be the companion of its entity class")) as Class<out T>

    /** The stored type name. */
    val entityType: String = entityTypeName ?: entityClass.simpleName.removePrefix("Xd")

    val entityStore: TransientEntityStore get() = XdModel.store

    /** Every live entity of this type and its subtypes, in creation order. */
    fun all(): XdQuery<T> = XdQueryImpl(this) { entityStore.entities { XdModel.isTypeOf(it, entityType) } }

    /** The entity class object of the stored entity (its concrete type's class). */
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = XdModel.wrap(entity) as T

    override fun toString() = entityType
}

/** The type of a concrete entity class: adds [new]. */
abstract class XdNaturalEntityType<out T : XdEntity>(entityTypeName: String? = null) : XdEntityType<T>(entityTypeName) {
    /** Creates an entity in the current transaction and runs [init] on it. */
    open fun new(init: T.() -> Unit = {}): T {
        check(!Modifier.isAbstract(entityClass.modifiers)) { "$entityType is abstract" }
        return wrap(entityStore.writeSession().newEntity(entityType)).apply(init)
    }
}

/** The type of an entity with a single instance, made on first use. */
abstract class XdSingletonEntityType<T : XdEntity>(entityTypeName: String? = null) : XdNaturalEntityType<T>(entityTypeName) {
    /** Fills the instance when it is made. */
    open fun T.initSingleton() {}

    @get:JvmName("instanceValue")
    val instance: T get() = getInstance()

    /** The instance; when there is none yet it is made and committed in a transaction of its own. */
    fun getInstance(): T = entityStore.transactional { all().firstOrNull() } ?: synchronized(this) {
        entityStore.transactional(isNew = true) { all().firstOrNull() ?: new { initSingleton() } }
    }
}

/** An entity of an enum-like type; [name] is the constant's name. */
abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty(ENUM_NAME) as String

    companion object {
        const val ENUM_NAME = "name"
    }
}

/** The type of enum entities; constants are companion properties declared `val X by enumField { … }`. */
abstract class XdEnumEntityType<T : XdEnumEntity>(entityTypeName: String? = null) : XdNaturalEntityType<T>(entityTypeName) {
    internal val constants = LinkedHashMap<String, T.() -> Unit>()

    fun enumField(init: T.() -> Unit = {}) = XdEnumConstant(init)

    /** The constants in declaration order. */
    val values: List<T> get() = constants.keys.map { get(it) }

    /** The constant with this name; made in the store on first use (XdModel.init makes them all). */
    fun get(name: String): T {
        val init = constants[name] ?: throw IllegalArgumentException("$entityType has no constant $name")
        val key = entityType to name
        XdModel.enumCache[key]?.let { @Suppress("UNCHECKED_CAST") return it as T }
        val node = PropertyEqual(XdEnumEntity.ENUM_NAME, name)
        // A missing constant is made and committed in a transaction of its own.
        val value = entityStore.transactional { all().firstOrNull(node) } ?: synchronized(this) {
            entityStore.transactional(isNew = true) {
                all().firstOrNull(node) ?: new { (entity as StoreEntity).setProperty(XdEnumEntity.ENUM_NAME, name); init() }
            }
        }
        XdModel.enumCache[key] = value
        return value
    }
}

class XdEnumConstant<T : XdEnumEntity>(private val init: T.() -> Unit) : ReadOnlyProperty<XdEnumEntityType<T>, T> {
    operator fun provideDelegate(thisRef: XdEnumEntityType<T>, property: KProperty<*>): XdEnumConstant<T> {
        thisRef.constants[property.name] = init
        return this
    }

    override fun getValue(thisRef: XdEnumEntityType<T>, property: KProperty<*>): T = thisRef.get(property.name)
}

/** The Kotlin object of the entity's concrete type. */
val Entity.wrapper: XdEntity get() = XdModel.wrap(this)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = wrapper as T

// Stand-in for the entity store's Kotlin DSL: the registry of entity types and their fields, and
// the entity-level rules the store applies (links kept in sync, deletes, constraint checks).
package kotlinx.dnq

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.StoreEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientSessionImpl
import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.exodus.database.exceptions.CardinalityViolationException
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.EntityFieldHandler
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.database.exceptions.OrphanChildException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.isSet
import jetbrains.exodus.query.normalize
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties

/** What the store does with a link when its target is deleted. */
enum class OnDelete { CLEAR, CASCADE, FAIL }

/** A stored field of an entity class, as its delegate declares it. [name] is the Kotlin name. */
class XdField(
    val declaringClass: Class<*>,
    val name: String,
    val dbName: String,
    val isLink: Boolean,
    val many: Boolean = false,
    val required: Boolean = false,
    val unique: Boolean = false,
    val child: Boolean = false,
    val parent: Boolean = false,
    val opposite: String? = null,
    val onTargetDelete: OnDelete = OnDelete.CLEAR,
    val validate: ((Any) -> String?)? = null,
    val fromStored: (Any) -> Any? = { it },
    val default: Any? = null,
    val target: (() -> XdEntityType<*>)? = null
)

object XdModel {
    /** A registered entity type and its place in the hierarchy. */
    class XdHierarchyNode(val entityType: XdEntityType<*>) {
        val parent: XdHierarchyNode?
            get() = generateSequence(entityType.entityClass.superclass) { it.superclass }.firstNotNullOfOrNull { byClass[it] }
        val isAbstract: Boolean get() = Modifier.isAbstract(entityType.entityClass.modifiers)
    }

    private val nodes = ConcurrentHashMap<String, XdHierarchyNode>()
    private val byClass = ConcurrentHashMap<Class<*>, XdHierarchyNode>()
    private val fieldsByClass = ConcurrentHashMap<Class<*>, MutableMap<String, XdField>>()
    private val declared = ConcurrentHashMap<Pair<Class<*>, String>, XdField>()
    internal val enumCache = ConcurrentHashMap<Pair<String, String>, XdEntity>()
    @Volatile
    private var storeValue: TransientEntityStore? = null
    private val ancestry = ConcurrentHashMap<String, Set<String>>()

    /** The store the entity types work on; set by [init]. */
    val store: TransientEntityStore get() = storeValue ?: throw IllegalStateException("XdModel.init(store) was not called")

    /** Registers entity types (companions of concrete and abstract classes), in any order. */
    fun register(vararg types: XdEntityType<*>) = types.forEach { t ->
        XdHierarchyNode(t).let { nodes[t.entityType] = it; byClass[t.entityClass] = it }
        ancestry.clear()
    }

    /** Binds the registered types to [store] and makes the constants of all enum types in it. */
    fun init(store: TransientEntityStore) {
        storeValue = store
        enumCache.clear()
        nodes.values.forEach { if (!it.isAbstract) fieldsOf(it.entityType.entityClass) }
        store.transactional { nodes.values.map { it.entityType }.filterIsInstance<XdEnumEntityType<*>>().forEach { it.values } }
    }

    fun getOrThrow(entityType: String): XdHierarchyNode = nodes[entityType] ?: throw IllegalArgumentException("Entity type $entityType is not registered")

    operator fun get(entityType: String): XdHierarchyNode? = nodes[entityType]

    /** The registered type of a class, or of its nearest registered superclass. */
    fun typeOf(cls: Class<*>): XdEntityType<*> =
        generateSequence(cls) { it.superclass }.firstNotNullOfOrNull { byClass[it] }?.entityType ?: throw IllegalArgumentException("${cls.name} is not a registered entity class")

    /** True when [entityType] is [ofType] or one of its subtypes. */
    fun isTypeOf(entityType: String?, ofType: String): Boolean = entityType == ofType || entityType != null &&
        ofType in ancestry.getOrPut(entityType) { generateSequence(nodes[entityType]) { it.parent }.map { it.entityType.entityType }.toSet() }

    private val constructors = ConcurrentHashMap<String, (Entity) -> XdEntity>()

    fun wrap(entity: Entity): XdEntity = constructors.getOrPut(entity.type) {
        val ctor = getOrThrow(entity.type).entityType.entityClass.getConstructor(Entity::class.java)
        return@getOrPut { e: Entity -> ctor.newInstance(e) }
    }(entity)

    // ---- fields ----

    /** The class that declares [property], when the reference tells it. */
    internal fun ownerOf(property: KProperty<*>): Class<*>? =
        ((property as? CallableReference)?.owner as? kotlin.reflect.KClass<*>)?.java

    /** Called by each delegate of each new entity object: returns the class's field, registering it the first time. */
    internal fun registerField(thisRef: XdEntity, property: KProperty<*>, make: (Class<*>) -> XdField): XdField {
        val own = fieldsByClass.computeIfAbsent(thisRef.javaClass) { ConcurrentHashMap() }
        own[property.name]?.let { return it }
        val declaring = ownerOf(property) ?: thisRef.javaClass
        return declared.computeIfAbsent(declaring to property.name) { make(declaring) }.also { own[property.name] = it }
    }

    /** The fields of a concrete entity class by Kotlin name; the class is probed once to collect them. */
    fun fieldsOf(cls: Class<*>): Map<String, XdField> = fieldsByClass[cls] ?: run {
        if (!Modifier.isAbstract(cls.modifiers) && XdEntity::class.java.isAssignableFrom(cls)) {
            cls.getConstructor(Entity::class.java).newInstance(ProbeEntity)
        }
        fieldsByClass.computeIfAbsent(cls) { ConcurrentHashMap() }
    }

    fun fieldsOf(entity: Entity): Map<String, XdField> = fieldsOf(getOrThrow(entity.type).entityType.entityClass)

    /** The field named [name] (Kotlin name) of [cls] or its hierarchy; null for computed properties. */
    fun findField(cls: Class<*>?, name: String): XdField? {
        if (cls != null) {
            if (byClass[cls]?.isAbstract == false) fieldsOf(cls)[name]?.let { return it }
            generateSequence(cls) { it.superclass }.firstNotNullOfOrNull { declared[it to name] }?.let { return it }
            byClass.values.filter { !it.isAbstract && cls.isAssignableFrom(it.entityType.entityClass) }
                .firstNotNullOfOrNull { fieldsOf(it.entityType.entityClass)[name] }?.let { return it }
            return null
        }
        return declared.values.firstOrNull { it.name == name }
    }

    fun findField(property: KProperty<*>, cls: Class<*>? = null): XdField? = findField(cls ?: ownerOf(property), property.name)

    /** The value with DB name [name]: a stored value, the targets of a stored link, or a computed property. */
    fun valueOf(entity: Entity, name: String): Any? {
        fieldsOf(entity).values.firstOrNull { it.dbName == name }?.let {
            return if (it.isLink) entity.getLinks(name) else entity.getProperty(name)
        }
        val xd = wrap(entity)
        return xd::class.memberProperties.firstOrNull { it.name == name }?.getter?.call(xd)
    }

    // ---- links ----

    private fun field(target: Entity, name: String) = fieldsOf(target)[name] ?: throw IllegalStateException("${target.type} has no link $name")

    /** Adds [target] to the link [f] of [source] (replacing the target of a single link), keeping the opposite link in sync. */
    fun addLink(source: StoreEntity, f: XdField, target: StoreEntity) {
        if (!f.many) source.getLinks(f.dbName).filter { it != target }.forEach {
            removeLink(source, f, it as StoreEntity)
            if (f.child) delete(it)
        }
        if (!source.addLink(f.dbName, target)) return
        val opposite = f.opposite?.let { field(target, it) } ?: return
        if (!opposite.many) target.getLinks(opposite.dbName).filter { it != source }.forEach { removeLink(target, opposite, it as StoreEntity) }
        target.addLink(opposite.dbName, source)
    }

    fun removeLink(source: StoreEntity, f: XdField, target: StoreEntity) {
        if (source.removeLink(f.dbName, target)) f.opposite?.let { target.removeLink(field(target, it).dbName, source) }
    }

    /** Deletes [e]: its children first, then clears or cascades the links of other entities to it. */
    fun delete(e: StoreEntity) {
        if (e.isRemoved) return
        val children = fieldsOf(e).values.filter { it.child }.flatMap { e.getLinks(it.dbName) }
        e.markRemoved()
        children.forEach { delete(it as StoreEntity) }
        for (source in e.store.entities { true }) {
            for ((name, ids) in (source as StoreEntity).rawLinks.toList()) {
                if (e.id !in ids) continue
                when (fieldsOf(source).values.firstOrNull { it.dbName == name }?.onTargetDelete ?: OnDelete.CLEAR) {
                    OnDelete.CASCADE -> delete(source)
                    OnDelete.FAIL -> {}
                    OnDelete.CLEAR -> source.removeLink(name, e)
                }
            }
        }
    }

    // ---- constraints ----

    /** The root of the uniqueness scope of [f] for an entity of [type]: its topmost registered type declaring the field. */
    private fun uniqueScope(type: String, f: XdField): String =
        generateSequence(nodes[type]) { it.parent }.takeWhile { f.declaringClass.isAssignableFrom(it.entityType.entityClass) }
            .lastOrNull()?.entityType?.entityType ?: type

    /** Checks required, unique, validated, parent and link-to-removed constraints of the changed entities. */
    fun checkConstraints(session: TransientSessionImpl, changes: List<TransientEntityChange>) {
        val errors = ArrayList<DataIntegrityViolationException>()
        val live by lazy { session.store.entities { true } }
        val removed = changes.filter { it.changeType == EntityChangeType.REMOVE }.map { it.entity.id }.toSet()
        if (removed.isNotEmpty()) live.forEach { source ->
            (source as StoreEntity).rawLinks.forEach { (name, ids) ->
                ids.firstOrNull { it in removed }?.let {
                    errors += CantRemoveEntityException("Can't remove ${session.store.persistentStore.getEntityType(it.typeId)} $it: ${source.type}.$name refers to it")
                }
            }
        }
        for (change in changes) {
            if (change.changeType == EntityChangeType.REMOVE) continue
            val e = change.entity
            val fields = fieldsOf(e).values
            fun handler(f: XdField) = EntityFieldHandler(e.id, f.dbName)
            val parents = fields.filter { it.parent }
            if (parents.isNotEmpty() && parents.none { e.getLinks(it.dbName).isNotEmpty() }) errors += OrphanChildException("${e.type} ${e.id} has no parent")
            for (f in fields) {
                val value = if (f.isLink) e.getLinks(f.dbName) else e.getProperty(f.dbName)
                if (f.required && !f.parent && !isSet(value)) {
                    errors += if (f.many) CardinalityViolationException("${e.type}.${f.dbName} must not be empty") else NullPropertyException(handler(f))
                }
                if (f.isLink || value == null) continue
                f.validate?.invoke(f.fromStored(value)!!)?.let { errors += SimplePropertyValidationException("${e.type}.${f.dbName}: $it", it, handler(f)) }
                if (f.unique) {
                    val scope = uniqueScope(e.type, f)
                    val v = normalize(value)
                    if (live.any { it != e && isTypeOf(it.type, scope) && normalize(it.getProperty(f.dbName)) == v }) {
                        errors += UniqueIndexViolationException(handler(f), value)
                    }
                }
            }
        }
        when (errors.size) {
            0 -> {}
            1 -> throw errors[0]
            else -> throw ConstraintsValidationException(errors)
        }
    }

    /** The entity given to entity classes when they are probed for their fields; it holds no data. */
    private object ProbeEntity : Entity {
        override val id: EntityId get() = throw UnsupportedOperationException()
        override val type: String get() = throw UnsupportedOperationException()
        override fun getProperty(name: String): Any? = throw UnsupportedOperationException()
        override fun getLinks(name: String): List<Entity> = throw UnsupportedOperationException()
    }
}

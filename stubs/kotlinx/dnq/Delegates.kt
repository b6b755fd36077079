// Stand-in for the entity store's Kotlin DSL: the delegates entity classes declare their stored
// properties and links with (`var login by xdRequiredStringProp(unique = true)`).
package kotlinx.dnq

import jetbrains.exodus.database.StoreEntity
import kotlinx.dnq.query.XdLinkQuery
import kotlinx.dnq.query.XdMutableQuery
import org.joda.time.DateTime
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** A stored property; unset reads give [default], or throw [RequiredPropertyUndefinedException] when required. */
class XdProperty<T>(
    private val dbName: String?,
    private val required: Boolean,
    private val unique: Boolean,
    private val default: T,
    private val validate: ((Any) -> String?)?,
    private val toStored: (Any) -> Any = { it },
    private val fromStored: (Any) -> Any? = { it }
) : ReadWriteProperty<XdEntity, T> {
    private lateinit var field: XdField

    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdProperty<T> {
        field = XdModel.registerField(thisRef, property) {
            XdField(it, property.name, dbName ?: property.name, false, required = required, unique = unique, validate = validate, fromStored = fromStored, default = default)
        }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T {
        val stored = thisRef.entity.getProperty(field.dbName)
            ?: return if (required) throw RequiredPropertyUndefinedException(thisRef, property.name) else default
        return fromStored(stored) as T
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) =
        (thisRef.entity as StoreEntity).setProperty(field.dbName, value?.let(toStored))
}

@Suppress("UNCHECKED_CAST")
private fun <T> check(validate: ((T) -> String?)?) = validate as ((Any) -> String?)?

fun xdStringProp(dbName: String? = null, unique: Boolean = false, validate: ((String) -> String?)? = null) =
    XdProperty<String?>(dbName, false, unique, null, check(validate))

fun xdRequiredStringProp(dbName: String? = null, unique: Boolean = false, validate: ((String) -> String?)? = null) =
    XdProperty<String>(dbName, true, unique, "", check(validate))

/** A long text; same as [xdStringProp]. */
fun xdTextProp(dbName: String? = null) = XdProperty<String?>(dbName, false, false, null, null)

fun xdBooleanProp(dbName: String? = null) = XdProperty(dbName, false, false, false, null)

fun xdNullableBooleanProp(dbName: String? = null) = XdProperty<Boolean?>(dbName, false, false, null, null)

fun xdIntProp(dbName: String? = null, unique: Boolean = false, default: Int = 0, validate: ((Int) -> String?)? = null) =
    XdProperty(dbName, false, unique, default, check(validate))

fun xdNullableIntProp(dbName: String? = null, unique: Boolean = false) = XdProperty<Int?>(dbName, false, unique, null, null)

fun xdLongProp(dbName: String? = null, unique: Boolean = false, default: Long = 0) = XdProperty(dbName, false, unique, default, null)

fun xdDateTimeProp(dbName: String? = null) = XdProperty<DateTime?>(dbName, false, false, null, null)

fun xdRequiredDateTimeProp(dbName: String? = null) = XdProperty(dbName, true, false, DateTime(0), null)

/** Binary content; stored as bytes, each read gives a new stream. */
fun xdBlobProp(dbName: String? = null) = XdProperty<InputStream?>(dbName, false, false, null, null,
    toStored = { (it as InputStream).readBytes() }, fromStored = { ByteArrayInputStream(it as ByteArray) })

/** A set of strings, assigned from any iterable (duplicates dropped, order kept). */
fun xdStringSetProp(dbName: String? = null) = XdProperty<Iterable<String>>(dbName, false, false, emptyList(), null,
    toStored = { (it as Iterable<*>).distinct() })

/** A property of a type that is stored as another type, e.g. `Locale` as its language tag. */
@Suppress("UNCHECKED_CAST")
fun <T : Any, S : Any> xdConvertedProp(toStored: (T) -> S, fromStored: (S) -> T, dbName: String? = null) =
    XdProperty<T?>(dbName, false, false, null, null, toStored as (Any) -> Any, fromStored as (Any) -> Any?)

/** As [xdConvertedProp], reading [default] while unset. */
@Suppress("UNCHECKED_CAST")
fun <T : Any, S : Any> xdConvertedProp(default: T, toStored: (T) -> S, fromStored: (S) -> T, dbName: String? = null) =
    XdProperty(dbName, false, false, default, null, toStored as (Any) -> Any, fromStored as (Any) -> Any?)

// ---- links ----

/** A link: single-valued (value `T?` or `T`) or multi-valued (value [XdMutableQuery]). */
class XdLink<T : XdEntity, V>(
    private val target: () -> XdEntityType<T>,
    private val opposite: String?,
    private val dbName: String?,
    private val many: Boolean,
    private val required: Boolean,
    private val child: Boolean = false,
    private val parent: Boolean = false,
    private val onTargetDelete: OnDelete = OnDelete.CLEAR,
    private val throwIfUnset: Boolean = required
) : ReadWriteProperty<XdEntity, V> {
    private lateinit var field: XdField

    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdLink<T, V> {
        field = XdModel.registerField(thisRef, property) {
            XdField(it, property.name, dbName ?: property.name, true, many, required, false, child, parent, opposite, onTargetDelete, target = target)
        }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V {
        if (many) return XdLinkQuery(thisRef, field, target()) as V
        val value = thisRef.entity.getLinks(field.dbName).firstOrNull()?.wrapper
        if (value == null && throwIfUnset) throw RequiredPropertyUndefinedException(thisRef, property.name)
        return value as V
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) {
        val source = thisRef.entity as StoreEntity
        if (value == null) source.getLinks(field.dbName).forEach { XdModel.removeLink(source, field, it as StoreEntity) }
        else XdModel.addLink(source, field, (value as XdEntity).entity as StoreEntity)
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> typeOf(opposite: KProperty1<T, *>): () -> XdEntityType<T> = {
    XdModel.typeOf(XdModel.ownerOf(opposite) ?: throw IllegalArgumentException("No owner class for $opposite")) as XdEntityType<T>
}

private fun <T : XdEntity> typeOf(type: XdEntityType<T>): () -> XdEntityType<T> = { type }

/** Optional link to one [target]; deleting the target clears it unless [onTargetDelete] says otherwise. */
fun <T : XdEntity> xdLink0_1(target: XdEntityType<T>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, T?>(typeOf(target), null, dbName, false, false, onTargetDelete = onTargetDelete)

/** Optional link kept in sync with the link [opposite] of the target. */
fun <T : XdEntity> xdLink0_1(opposite: KProperty1<T, *>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, T?>(typeOf(opposite), opposite.name, dbName, false, false, onTargetDelete = onTargetDelete)

/** Required link to one target: unset reads throw, unset at flush fails. */
fun <T : XdEntity> xdLink1(target: XdEntityType<T>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, T>(typeOf(target), null, dbName, false, true, onTargetDelete = onTargetDelete)

fun <T : XdEntity> xdLink1(opposite: KProperty1<T, *>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, T>(typeOf(opposite), opposite.name, dbName, false, true, onTargetDelete = onTargetDelete)

/** Links to any number of targets. */
fun <T : XdEntity> xdLink0_N(target: XdEntityType<T>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, XdMutableQuery<T>>(typeOf(target), null, dbName, true, false, onTargetDelete = onTargetDelete)

fun <T : XdEntity> xdLink0_N(opposite: KProperty1<T, *>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, XdMutableQuery<T>>(typeOf(opposite), opposite.name, dbName, true, false, onTargetDelete = onTargetDelete)

/** Links to at least one target (CardinalityViolationException at flush when empty). */
fun <T : XdEntity> xdLink1_N(target: XdEntityType<T>, dbName: String? = null, onTargetDelete: OnDelete = OnDelete.CLEAR) =
    XdLink<T, XdMutableQuery<T>>(typeOf(target), null, dbName, true, true, onTargetDelete = onTargetDelete)

/** Owned child (at most one); the child's parent link is [opposite]. Replacing the child deletes the old one. */
fun <T : XdEntity> xdChild0_1(opposite: KProperty1<T, *>, dbName: String? = null) =
    XdLink<T, T?>(typeOf(opposite), opposite.name, dbName, false, false, child = true)

/** Owned child that must be set. */
fun <T : XdEntity> xdChild1(opposite: KProperty1<T, *>, dbName: String? = null) =
    XdLink<T, T>(typeOf(opposite), opposite.name, dbName, false, true, child = true)

/** Owned children; deleting the parent deletes them. */
fun <T : XdEntity> xdChildren0_N(opposite: KProperty1<T, *>, dbName: String? = null) =
    XdLink<T, XdMutableQuery<T>>(typeOf(opposite), opposite.name, dbName, true, false, child = true)

/** The parent link of a child, kept in sync with the parent's child link [opposite]; unset at flush → OrphanChildException. */
fun <T : XdEntity> xdParent(opposite: KProperty1<T, *>, dbName: String? = null) =
    XdLink<T, T>(typeOf(opposite), opposite.name, dbName, false, true, parent = true)

/** A parent link not kept in sync (for children reachable from several child links of the parent). */
fun <T : XdEntity> xdParent(target: XdEntityType<T>, dbName: String? = null) =
    XdLink<T, T>(typeOf(target), null, dbName, false, true, parent = true)

/** As [xdParent], but an unset read gives null instead of throwing. */
fun <T : XdEntity> xdNullableParent(opposite: KProperty1<T, *>, dbName: String? = null) =
    XdLink<T, T?>(typeOf(opposite), opposite.name, dbName, false, true, parent = true, throwIfUnset = false)

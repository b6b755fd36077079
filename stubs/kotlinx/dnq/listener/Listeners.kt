// Stand-in for the entity store's Kotlin DSL: typed entity listeners on top of the store's raw
// entity listeners.
package kotlinx.dnq.listener

import jetbrains.exodus.database.EntityListener
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.wrapper

/**
 * Told about entities of a type (and its subtypes) being added, updated or removed: before the
 * constraint checks of a flush, after them, and after the commit (async). Methods do nothing unless
 * overridden. In `updated*` both arguments are the current entity; change tracking gives the old values.
 */
interface XdEntityListener<in XD : XdEntity> {
    fun addedSyncBeforeConstraints(added: XD) {}
    fun addedSync(added: XD) {}
    fun addedAsync(added: XD) {}
    fun updatedSyncBeforeConstraints(old: XD, current: XD) {}
    fun updatedSync(old: XD, current: XD) {}
    fun updatedAsync(old: XD, current: XD) {}
    fun removedSyncBeforeConstraints(removed: XD) {}
    fun removedSync(removed: XD) {}
    fun removedAsync(removed: XD) {}
}

/** A raw listener calling a typed one; equal for the same typed listener, so a new adapter can remove an old one. */
@Suppress("UNCHECKED_CAST")
private data class LegacyListenerAdapter(private val listener: XdEntityListener<*>) : EntityListener {
    private val typed get() = listener as XdEntityListener<XdEntity>
    override fun addedSyncBeforeConstraints(added: Entity) = typed.addedSyncBeforeConstraints(added.wrapper)
    override fun addedSync(added: Entity) = typed.addedSync(added.wrapper)
    override fun addedAsync(added: Entity) = typed.addedAsync(added.wrapper)
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = typed.updatedSyncBeforeConstraints(old.wrapper, current.wrapper)
    override fun updatedSync(old: Entity, current: Entity) = typed.updatedSync(old.wrapper, current.wrapper)
    override fun updatedAsync(old: Entity, current: Entity) = typed.updatedAsync(old.wrapper, current.wrapper)
    override fun removedSyncBeforeConstraints(removed: Entity) = typed.removedSyncBeforeConstraints(removed.wrapper)
    override fun removedSync(removed: Entity) = typed.removedSync(removed.wrapper)
    override fun removedAsync(removed: Entity) = typed.removedAsync(removed.wrapper)
}

fun <XD : XdEntity> XdEntityListener<XD>.asLegacyListener(): EntityListener = LegacyListenerAdapter(this)

fun <XD : XdEntity> IEventsMultiplexer.addListener(entityType: XdEntityType<XD>, listener: XdEntityListener<XD>) =
    addListener(entityType.entityType, listener.asLegacyListener())

fun <XD : XdEntity> IEventsMultiplexer.removeListener(entityType: XdEntityType<XD>, listener: XdEntityListener<XD>) =
    removeListener(entityType.entityType, listener.asLegacyListener())

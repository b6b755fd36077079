/*
 * Fans out stored event entities to DAO listeners keyed by entity type. startListening registers
 * one listener with the events multiplexer proxy for additions of XdEvent entities, and each added
 * event goes to handle. handle wraps the event through the event DAO and calls added, updated or
 * removed on listeners whose registered type matches. The listener map is shared by add, remove
 * and handle and is guarded by synchronizing on it.
 */
package jetbrains.jetpass.dao.dnq.api

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.asLegacyListener
import kotlinx.dnq.listener.XdEntityListener

import org.springframework.context.annotation.Scope

@Named("daoEventMultiplexer")
@Scope("local")
class JetPassDAOEventMultiplexer @Inject constructor(
    private val container: JetPassDAOContainer,
    private val eventsMultiplexerProxy: EventsMultiplexerProxy
) {

    /**
     * Keyed by entity type name; LinkedHashMap and LinkedHashSet keep registration order, so
     * listeners are called in the order they were added, and a listener equal to one already
     * registered for that type is stored once.
     */
    private val listeners = LinkedHashMap<String, MutableSet<Listener<*>>>()

    private val eventListener = object : XdEntityListener<XdEvent> {
        override fun addedAsync(added: XdEvent) {
            handle(added)
        }
    }

    @PostConstruct
    fun startListening() {
        eventsMultiplexerProxy.addListener(XdEvent.entityType, eventListener.asLegacyListener())
    }

    @PreDestroy
    public fun stopListening() {
        eventsMultiplexerProxy.removeListener(XdEvent.entityType, eventListener.asLegacyListener())
    }

    fun <I : IdItem, XD : XdEntity> add(entityType: XdEntityType<out XD>, listener: Listener<I>) {
        // The set for a type name is created on its first registration.
        synchronized(listeners) { listeners.getOrPut(entityType.entityType) { LinkedHashSet() }.add(listener) }
    }

    fun <I : IdItem, XD : XdEntity> remove(entityType: XdEntityType<out XD>, listener: Listener<I>) {
        // Removing from a type with no set does nothing; a set emptied here stays in the map as a
        // key.
        synchronized(listeners) { listeners[entityType.entityType]?.remove(listener) }
    }

    // Dispatches a stored event to every listener registered for a matching entity type, as
    // registered when dispatch starts: listeners may be added or removed meanwhile.
    private fun handle(xdEvent: XdEvent) {
        val eventDAO = container.jetPassEventDAO;
        val listeners = synchronized(listeners) { listeners.mapValues { it.value.toList() } }
        // Because emptied sets stay as keys, this early return happens only when no type has ever
        // been registered.
        if (listeners.isEmpty()) return
        for (entityType in listeners.keys) {
            val list = listeners[entityType]
            // A listener is called once for each matching key, so one registered under two types
            // that both match this event is called twice.
            if (list != null && DnqUtils.isTypeOf(xdEvent.entityType, entityType)) {
                for (listener in list) {
                    @Suppress("UNCHECKED_CAST")
                    val typedListener = listener as Listener<Event>
                    // An event type other than CREATE, UPDATE or REMOVE throws, which stops
                    // delivery of this event to any listeners not yet called.
                    when (xdEvent.type) {
                        XdEventType.CREATE -> typedListener.added(eventDAO.wrapEntity(xdEvent))
                        XdEventType.UPDATE -> typedListener.updated(eventDAO.wrapEntity(xdEvent))
                        XdEventType.REMOVE -> typedListener.removed(eventDAO.wrapEntity(xdEvent))
                        else -> throw IllegalArgumentException("Not supported event type: ${xdEvent.type}")
                    }
                }
            }
        }
    }
}

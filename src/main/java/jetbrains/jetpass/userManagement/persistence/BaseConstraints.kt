package jetbrains.jetpass.userManagement.persistence

import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

/**
 * Base of the beans that enforce model rules through entity listeners: `XdRole subscribe listener`
 * registers a listener on the entities of a type (and its subtypes), `unsubscribe` removes it.
 */
abstract class BaseConstraints(private val eventsMultiplexerProxy: EventsMultiplexerProxy) {

    infix fun <XD : XdEntity> XdEntityType<XD>.subscribe(listener: XdEntityListener<XD>) {
        eventsMultiplexerProxy.addListener(this, listener)
    }

    infix fun <XD : XdEntity> XdEntityType<XD>.unsubscribe(listener: XdEntityListener<XD>) {
        eventsMultiplexerProxy.removeListener(this, listener)
    }
}

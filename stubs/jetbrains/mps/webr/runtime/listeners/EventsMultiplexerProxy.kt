// Stand-in for the web framework's events multiplexer bean: forwards listener registration to the
// entity listeners of the in-memory store.
package jetbrains.mps.webr.runtime.listeners

import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.database.TransientEntityStore

open class EventsMultiplexerProxy(store: TransientEntityStore) : IEventsMultiplexer by store.eventsMultiplexer

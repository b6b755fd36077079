package jetbrains.jetpass.dnq

import javax.inject.Named
import jetbrains.exodus.database.EntityListener
import jetbrains.exodus.database.IEventsMultiplexer
import kotlinx.dnq.XdModel

/**
 * The entity listeners of the server's store: subscriptions go to the multiplexer of the store
 * the entity model is bound to at the time of the call.
 */
@Named
class HubEventsMultiplexer : IEventsMultiplexer {
    override fun addListener(entityType: String, listener: EntityListener) =
            XdModel.store.eventsMultiplexer.addListener(entityType, listener)

    override fun removeListener(entityType: String, listener: EntityListener) =
            XdModel.store.eventsMultiplexer.removeListener(entityType, listener)
}

package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener

/**
 * A session listener that ignores every notification unless a subclass overrides it.
 */
open class TransientStoreSessionAdapter : TransientStoreSessionListener {
    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
    }
}

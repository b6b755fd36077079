/*
 * Gives observable DAOs listener registration by delegating to the shared daoEventMultiplexer,
 * keyed by entityType. Implementers only need to supply entityType and container.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.ObservableDAO

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface JetPassObservableDAO<I : IdItem, XD : XdEntity> : ObservableDAO<I> {

    val entityType: XdEntityType<XD>

    val container: JetPassDAOContainer

    override fun addListener(listener: Listener<I>) {
        daoEventMultiplexer.add(entityType, listener)
    }

    override fun removeListener(listener: Listener<I>) {
        daoEventMultiplexer.remove(entityType, listener)
    }
}

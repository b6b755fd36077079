package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import kotlinx.dnq.XdEntity

/**
 * Turns API items into entities: finds the entity an item stands for, creates a new one, and
 * writes the item's fields into it.
 */
interface JetPassUpdatable<I : IdItem, XD : XdEntity> {
    fun resolveOrNull(item: I): XD?

    fun createEntity(item: I): XD

    fun updateEntity(xd: XD, item: I)
}

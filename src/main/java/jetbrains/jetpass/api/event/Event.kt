package jetbrains.jetpass.api.event

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.sequence.Sequence

/**
 * A recorded change of an item: its creation, update or removal.
 */
interface Event : IdItem {
    val changes: Sequence<Change>

    enum class Type { CREATE, REMOVE, UPDATE }
}

/**
 * One change an event made, e.g. a new value of a field.
 */
interface Change

package jetbrains.jetpass.api

import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.EmptySequence

/**
 * An item of the API with a unique id.
 */
interface IdItem {
    val id: String

    /**
     * The former ids of this item, kept after merges; none by default.
     */
    @Deprecated("Use getAliases()")
    fun getAliasIds(): Sequence<String> = EmptySequence

    /**
     * The former ids of this item with the action that retired them; none by default.
     */
    fun getAliases(): Sequence<Alias> = EmptySequence
}

package jetbrains.jetpass.dao.dnq.query.value

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Collects the lookups that turn a query value into an entity of type [T]; `match` tries them in
 * the order they were added and takes the first entity found.
 */
class ValueMatcherBuilder<E : XdEntity, T : XdEntityType<out E>> {
    val methods: MutableList<T.(String) -> E?> = ArrayList()
}

// Stand-in for the entity store library: a lazily evaluated iterable of entities.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable

/** An iterable that evaluates its entities anew on each iteration (against the current session). */
abstract class EntityIterableBase : EntityIterable {
    abstract fun entities(): List<Entity>

    override fun iterator(): Iterator<Entity> = entities().iterator()

    open val source: EntityIterableBase get() = this

    /** The entities of this iterable whose link [linkName] points to one of [entities]. */
    fun findLinks(entities: EntityIterable, linkName: String): EntityIterable = LazyEntityIterable {
        val targets = entities.toHashSet()
        entities().filter { e -> e.getLinks(linkName).any { it in targets } }
    }
}

class LazyEntityIterable(private val eval: () -> List<Entity>) : EntityIterableBase() {
    override fun entities(): List<Entity> = eval()
}

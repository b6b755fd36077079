/*
 * Maps a resource query value to one resource and suggests resource keys; matching and suggesting
 * are separate builder calls on XdResource with no shared state.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.sortedBy

object resourceQueryFieldValuePattern : ValuePattern<XdResource> {
    override val placeholder: String = "{resource}"
    override val description: String = "resource id, key or name"

    /**
     * The id is tried first, then the key, then the name.
     */
    override fun matcher(value: String): ValueMatcher<XdResource> {
        return XdResource.match(value) {
            byResolve()
            byProperty(XdResource::key)
            byProperty(XdResource::name)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdResource.suggest(matchedText) {
            group = "Resources"
            sort = { sortedBy(XdResource::name) }
            // Only keys become options, sorted by resource name; a value typed as a name is still
            // accepted by the third lookup in matcher.
            byProperty(XdResource::key)
        }
    }
}

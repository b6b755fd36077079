/*
 * Turns a role query value into a single role and completes role values; matcher and suggest each
 * call an XdRole builder and share nothing.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.sortedBy

object roleQueryFieldValuePattern : ValuePattern<XdRole> {
    override val placeholder: String = "{role}"
    override val description: String = "role id, key or name"

    /**
     * The id is tried first, then the key, then the name.
     */
    override fun matcher(value: String): ValueMatcher<XdRole> {
        return XdRole.match(value) {
            byResolve()
            byProperty(XdRole::key)
            byProperty(XdRole::name)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdRole.suggest(matchedText) {
            group = "Roles"
            sort = { sortedBy(XdRole::name) }
            // Options are keys listed in name order; names are accepted by matcher but are never
            // offered as options.
            byProperty(XdRole::key)
        }
    }
}

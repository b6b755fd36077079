/*
 * Resolves query values to user groups and suggests group names by configuring the match and
 * suggest builders on XdBaseUserGroup.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.sortedBy

object groupQueryFieldValuePattern : ValuePattern<XdBaseUserGroup> {
    override val placeholder: String = "{group}"
    override val description: String = "user group id or name"

    override fun matcher(value: String): ValueMatcher<XdBaseUserGroup> {
        // Two matching strategies are declared in this order: byResolve first, then a lookup on
        // the name property.
        return XdBaseUserGroup.match(value) {
            byResolve()
            byProperty(XdBaseUserGroup::name)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        // Suggestions appear under the Groups heading with each group's iconURL, are sorted by
        // name and are matched on the name property. Duplicate removal is switched off.
        return XdBaseUserGroup.suggest(matchedText) {
            group = "Groups"
            getIcon = { iconURL }
            distinct = false
            sort = { sortedBy(XdBaseUserGroup::name) }
            byProperty(XdBaseUserGroup::name)
        }
    }
}

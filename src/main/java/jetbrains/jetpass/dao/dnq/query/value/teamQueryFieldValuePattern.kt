/*
 * Turns a project team query value into one team and completes team values; unlike the project,
 * role and service patterns, there is no key lookup.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.sortedBy

object teamQueryFieldValuePattern : ValuePattern<XdProjectTeam> {
    override val placeholder: String = "{team}"
    override val description: String = "project team id or name"

    /**
     * The id is tried first, then the team name.
     */
    override fun matcher(value: String): ValueMatcher<XdProjectTeam> {
        return XdProjectTeam.match(value) {
            byResolve()
            byProperty(XdProjectTeam::name)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdProjectTeam.suggest(matchedText) {
            group = "Teams"
            sort = { sortedBy(XdProjectTeam::name) }
            // The name is both the suggested text and the sort key, so options appear in the order
            // of the names shown.
            byProperty(XdProjectTeam::name)
        }
    }
}

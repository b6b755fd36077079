/*
 * Resolves a project query value through XdProject.match and completes it through
 * XdProject.suggest, two independent calls that share no state.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.sortedBy

object projectQueryFieldValuePattern : ValuePattern<XdProject> {
    override val placeholder: String = "{project}"
    override val description: String = "project id, key or name"

    /**
     * The id is tried first, then the key, then the name.
     */
    override fun matcher(value: String): ValueMatcher<XdProject> {
        return XdProject.match(value) {
            byResolve()
            byProperty(XdProject::key)
            byProperty(XdProject::name)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdProject.suggest(matchedText) {
            group = "Projects"
            sort = { sortedBy(XdProject::name) }
            // Keys are offered but ordered by name, so the list need not read alphabetically by
            // key; typing a name still matches, though names are never suggested.
            byProperty(XdProject::key)
        }
    }
}

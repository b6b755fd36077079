/*
 * Resolves a service query value to one service with XdService.match and offers service keys with
 * XdService.suggest, each call independent of the other.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.sortedBy

object serviceQueryFieldValuePattern : ValuePattern<XdService> {
    override val placeholder: String = "{service}"
    override val description: String = "service id, key or name"

    /**
     * The id is tried first, then the key, then the name.
     */
    override fun matcher(value: String): ValueMatcher<XdService> {
        return XdService.match(value) {
            byResolve()
            byProperty(XdService::key)
            byProperty(XdService::name)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdService.suggest(matchedText) {
            group = "Services"
            sort = { sortedBy(XdService::name) }
            // Keys are listed in service-name order; a name typed by hand still resolves through
            // the last lookup in matcher, although no name is suggested.
            byProperty(XdService::key)
        }
    }
}

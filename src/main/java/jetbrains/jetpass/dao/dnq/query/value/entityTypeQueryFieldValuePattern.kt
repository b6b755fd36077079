/*
 * Maps a query value to the list of entity types that daoContainer returns for it, and suggests
 * names taken from daoContainer.apiTypes.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern

object entityTypeQueryFieldValuePattern : ValuePattern<List<String>> {
    override val placeholder = "{entityType}"
    override val description = "type of event target"

    override fun matcher(value: String): ValueMatcher<List<String>> {
        val entityTypes = daoContainer.getEntityTypes(value).toList()
        // An empty lookup result counts as no match, though the empty list is still passed to the
        // matcher.
        return ValueMatcher(entityTypes.isNotEmpty(), entityTypes)
    }


    /**
     * Suggestions keep the apiTypes entries that start with the typed text, ignoring case.
     * asIterable keeps this lazy, so the filter reruns on each iteration.
     */
    override fun suggest(matchedText: String): Iterable<NameOption> =
        daoContainer.apiTypes.asSequence()
            .filter { it.startsWith(matchedText, true) }
            .map { NameOption(it, null, 0, "Entity Types", null) }
            .asIterable()
}

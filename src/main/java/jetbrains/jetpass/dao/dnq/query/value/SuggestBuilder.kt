/*
 * Turns typed text into name suggestions from entities whose registered string properties start
 * with that text. Callers add properties with byProperty and may set the description, group, icon,
 * distinct, sort and readability hooks before calling suggest. Each property, in registration
 * order, yields its own query results as NameOption values, and these sequences are concatenated.
 */
package jetbrains.jetpass.dao.dnq.query.value

import java.util.ArrayList
import jetbrains.gap.filter.query.context.NameOption
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.startsWith
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

class SuggestBuilder<T : XdEntity>(entityType: XdEntityType<T>, val getOptionEntities: () -> XdQuery<T>) {
    val entityType: XdEntityType<T> = entityType
    val properties = ArrayList<KProperty1<T, String?>>()
    fun byProperty(property: KProperty1<T, String?>) {
        properties.add(property)
    }

    var description: String? = null
    var group: String? = null
    var getIcon: (T.() -> String?)? = null
    var distinct = false
    var sort: (XdQuery<T>.() -> XdQuery<T>)? = null
    var filterIsReadable: (XdQuery<T>.() -> XdQuery<T>)? = null

    // Collects name options for every registered property, matching its values by prefix
    fun suggest(matchedText: String): Iterable<NameOption> {
        // Empty matchedText matches every entity whose property is non-null, and the readability
        // filter runs before sort; with no registered properties the result is empty.
        return properties.fold<KProperty1<T, String?>, Sequence<NameOption>>(emptySequence(), { acc, property ->
            acc + (
                    query(getOptionEntities(), if (matchedText.isNotEmpty()) startsWith(getDBName(property, entityType), matchedText) else ne(getDBName(property, entityType), null))
                            .let { filterIsReadable?.invoke(it) ?: it }
                            .let { sort?.invoke(it) ?: it }
                    ).let { result ->
                        if (distinct && getIcon == null)
                            // Deduplication applies only without an icon hook, since icons come
                            // from individual entities; it works per property, so equal values
                            // from two properties both appear.
                            result.asSequence().map { property.get(it) }.distinct().filterNotNull().map {
                                NameOption(it, description ?: property.name, 0, group, null)
                            }
                        else
                            result.asSequence().map {
                                // Description falls back to the property name, and a null value
                                // becomes an empty label.
                                NameOption(property.get(it) ?: "", description ?: property.name, 0, group, getIcon?.invoke(it))
                            }
                    }
        }).asIterable()
    }
}

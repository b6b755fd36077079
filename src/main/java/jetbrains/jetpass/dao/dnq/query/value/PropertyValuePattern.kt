/*
 * Adapts one string property of an entity type to the ValuePattern interface used by query
 * filters. Matching reports whether any option entity has exactly the given value, and suggestions
 * list distinct values of that property, sorted by it and labelled with the group. The private
 * helpers infer the entity type from a reified parameter, and loginPattern adds a filter that
 * empties the options unless the user DAO allows reading all users.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValuePattern
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.sortedBy
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.getEntityType

class PropertyValuePattern<E : XdEntity>(
  override val placeholder: String,
  val group: String,
  entityType: XdEntityType<out E>,
  val property: KProperty1<E, String?>,
  val initSuggest: SuggestBuilder<E>.() -> Unit,
  getOptionEntities: () -> XdQuery<out E> = { entityType.all() }
) : ValuePattern<String> {
  // The unchecked casts drop the out projection so the type and query fit match and suggest, which
  // expect E exactly; generics are erased, so nothing is checked at runtime.
  @Suppress("UNCHECKED_CAST")
  val entityType = entityType as XdEntityType<E>
  @Suppress("UNCHECKED_CAST")
  val getOptionEntities = getOptionEntities as () -> XdQuery<E>

  // Strips one trailing "s", e.g. group "users" gives "user"; a group without that suffix is
  // returned unchanged.
  override val description: String
    get() = group.removeSuffix("s")

  override fun matcher(value: String) = entityType.match(value, property, getOptionEntities)

  // Defaults are set first and initSuggest runs last, so a caller's block can override group, sort
  // or readability, or add further lookups.
  override fun suggest(matchedText: String): Iterable<NameOption> = entityType.suggest(matchedText, getOptionEntities) {
    this.group = this@PropertyValuePattern.group
    distinct = true
    sort = { sortedBy(property) }
    byProperty(property)
    initSuggest()
  }
}

/**
 * Where property is text property that used as value to match query specified by name pattern.
 */
private inline fun <reified T : XdEntity> KProperty1<T, String?>.pattern(
        placeholder: String,
        group: String,
        noinline initSuggest: SuggestBuilder<T>.() -> Unit = {}): PropertyValuePattern<T> =
        PropertyValuePattern(placeholder, group, T::class.getEntityType(), this, initSuggest)

/**
 * The custom option query limits both matching and suggestions, since PropertyValuePattern passes
 * it to match and to suggest.
 */
private inline fun <reified T : XdEntity> KProperty1<T, String?>.pattern(
        placeholder: String,
        group: String,
        noinline getOptionEntities: () -> XdQuery<T>,
        noinline initSuggest: SuggestBuilder<T>.() -> Unit = {}): PropertyValuePattern<T> =
        PropertyValuePattern(placeholder, group, T::class.getEntityType(), this, initSuggest, getOptionEntities)

private inline fun <reified T : XdBaseUserDetails> KProperty1<T, String?>.loginPattern(
        placeholder: String,
        group: String): PropertyValuePattern<T> =
        PropertyValuePattern(placeholder, group, T::class.getEntityType(), this, {
            // The permission check runs when the filter is applied, not when the pattern is built.
            filterIsReadable = {
                if (daoContainer.jetPassUserDAO.security.canReadAll())
                    this
                else
                    T::class.getEntityType().emptyQuery()
            }
        })

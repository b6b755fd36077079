/*
 * Builds value matchers and suggestion lists for query filter values over DNQ entity types. The
 * entity-returning match runs the caller's init block to collect lookup lambdas in a
 * ValueMatcherBuilder, then tries them in registration order and wraps the first entity found. The
 * string-returning match only checks whether some option entity has the property equal to the
 * value. suggest prepares a SuggestBuilder, sets a readability filter from the DAO registered for
 * the type, then applies the caller's block.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

val daoContainer by bean<JetPassDAOContainer>()
val urlDAO by bean<UrlDAO>()

// Tries the registered lookup methods in order and matches the first entity found.
fun <E : XdEntity, T : XdEntityType<out E>> T.match(value: String, init: ValueMatcherBuilder<E, T>.() -> Unit): ValueMatcher<E> {
  val builder = ValueMatcherBuilder<E, T>().apply(init)

  // The sequence is lazy, so a later lookup runs only when every earlier one returned null; with
  // no registered methods or no hit the result is NO_MATCH.
  return builder.methods.asSequence().map { resolve -> resolve(this, value) }.filterNotNull().firstOrNull()
    ?.let { ValueMatcher(true, it) }
    ?: ValueMatcher.NO_MATCH
}

fun <T : XdUUIDObject, E : XdUUIDObjectNaturalEntityType<T>> ValueMatcherBuilder<T, E>.byResolve() {
  methods += { value -> resolve(value) }
}

fun <T : XdEntity, E : XdEntityType<out T>> ValueMatcherBuilder<T, E>.byProperty(property: KProperty1<T, String?>) {
  // Exact equality on the property's database name among all entities of the type; if several
  // share the value, whichever the query yields first wins.
  methods += { value -> all().firstOrNull(eq(property.getDBName(this), value)) }
}

fun <T : XdEntity, ET : XdEntityType<out T>, S : T> ValueMatcherBuilder<T, ET>.byProperty(subEntityType: XdEntityType<out S>, property: KProperty1<S, String?>) {
  // Searches a subtype's entities instead, so a property declared only on S can still yield a T.
  methods += { value -> subEntityType.all().firstOrNull(eq(property.getDBName(subEntityType), value)) }
}

fun <E : XdEntity> XdEntityType<out E>.match(value: String, property: KProperty1<E, String?>, getOptionEntities: () -> XdQuery<out E> = { all() }): ValueMatcher<String> {
  // The returned value is always the input string; only the flag reflects whether any option
  // entity matched.
  val matches = getOptionEntities().any(eq(property.getDBName(this), value))
  return ValueMatcher(matches, value)
}

fun <XD : XdEntity> XdEntityType<out XD>.suggest(matchedText: String, getOptionEntities: () -> XdQuery<out XD> = { all() }, init: SuggestBuilder<XD>.() -> Unit): Iterable<NameOption> {
  val builder = SuggestBuilder(this, getOptionEntities)
  // The filter is set before init runs, so init can still replace it; without a DAO for the type
  // the builder's own default is kept.
  daoContainer.getDAOByType(this)?.let { dao ->
    builder.filterIsReadable = { dao.security.filter(this) }
  }
  return builder.apply(init).suggest(matchedText)
}

fun SuggestBuilder<XdBaseUser>.withUserIcon() {
  // The icon is computed from each suggested user's uuid through UrlDAO.
  getIcon = { urlDAO.getUserAvatarLink(uuid, 16, null) }
}

// Options are visible only to those who may read all users.
private inline fun <reified E : XdEntity> SuggestBuilder<E>.filterReadableIfCanReadUser() {
  filterIsReadable = {
    if (daoContainer.jetPassUserDAO.security.canReadAll()) {
      this
    } else {
      // Returning an empty query of E's entity type hides every option for callers without
      // read-all rights.
      E::class.java.entityType.emptyQuery()
    }
  }
}

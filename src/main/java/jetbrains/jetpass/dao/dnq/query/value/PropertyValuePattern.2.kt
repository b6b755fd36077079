package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.getEntityType
import kotlin.reflect.KProperty1

/**
 * Where property is text property that used as value to match query specified by name pattern.
 */
private inline fun <reified T : XdEntity> KProperty1<T, String?>.pattern(
        placeholder: String,
        group: String,
        noinline initSuggest: SuggestBuilder<T>.() -> Unit = {}): PropertyValuePattern<T> =
        PropertyValuePattern(placeholder, group, T::class.getEntityType(), this, initSuggest)

/**
 * Same as the overload above, but also passes getOptionEntities, the query that suggestions are
 * drawn from.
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
            // Logins are offered only to callers who can read all users; for anyone else the query
            // is replaced by an empty one, so no names are listed.
            filterIsReadable = {
                if (getDaoContainer().jetPassUserDAO.security.canReadAll())
                    this
                else
                    T::class.getEntityType().emptyQuery()
            }
        })

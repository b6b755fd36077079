/*
 * Resolves a user query value with XdBaseUser.match and completes it with XdBaseUser.suggest; both
 * paths rely on login as the one text attribute.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.sortedBy

object userQueryFieldValuePattern : ValuePattern<XdBaseUser> {
    override val placeholder: String = "{user}"
    override val description: String = "user id or login"

    /**
     * The id is tried first, then the login.
     */
    override fun matcher(value: String): ValueMatcher<XdBaseUser> {
        return XdBaseUser.match(value) {
            byResolve()
            byProperty(XdBaseUser::login)
        }
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdBaseUser.suggest(matchedText) {
            group = "Users"
            // Shows each suggested login with the user's avatar; options are logins sorted by
            // login, so the text shown and the order agree.
            withUserIcon()
            sort = { sortedBy(XdBaseUser::login) }
            byProperty(XdBaseUser::login)
        }
    }
}

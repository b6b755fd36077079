package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.query.startsWith

/**
 * Returns an [XdQuery] with all the [XdBaseUser]s
 * whose login starts with the passed text.
 */
val loginStartsWith: (String) -> XdQuery<XdBaseUser> = { query: String ->
    XdBaseUser.all().query(XdBaseUser::login startsWith query)
}

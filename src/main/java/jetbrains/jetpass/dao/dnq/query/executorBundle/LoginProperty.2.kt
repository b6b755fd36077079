package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * A property reference to login, passed as a whole rather than read per user.
 */
val LoginProperty = XdBaseUser::login

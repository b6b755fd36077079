/*
 * Points at the user property holding the last access time.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

val LastAccessTimeProperty = XdBaseUser::lastAccessTime

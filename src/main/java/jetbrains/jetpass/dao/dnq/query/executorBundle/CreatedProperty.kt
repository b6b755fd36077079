/*
 * Points at the user property holding the creation time.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

val CreatedProperty = XdBaseUser::created

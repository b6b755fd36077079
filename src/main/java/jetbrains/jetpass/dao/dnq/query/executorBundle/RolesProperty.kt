/*
 * Holds a reference to the roles property of a base user.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal val rolesProperty = XdBaseUser::roles

/*
 * Holds a reference to the groups property of a base user.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal val groupsProperty = XdBaseUser::groups

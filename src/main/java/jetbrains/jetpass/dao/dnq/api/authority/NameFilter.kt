/*
 * Function reference that maps a user entity to its visible name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal val NameFilter = XdBaseUser::visibleName

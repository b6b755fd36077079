/*
 * Keeps a property reference to XdBaseUser's visible name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

private val baseUserVisibleName = XdBaseUser::visibleName

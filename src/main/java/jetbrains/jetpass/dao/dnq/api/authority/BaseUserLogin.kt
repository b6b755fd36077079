/*
 * Keeps a property reference to XdBaseUser's login.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

private val baseUserLogin = XdBaseUser::login

/*
 * Keeps a property reference to XdBaseUser's ban reason.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

private val baseUserBanReason = XdBaseUser::banReason

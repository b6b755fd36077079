/*
 * Exposes the profile property of XdUser as a reusable property reference.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal val userProfile = XdUser::profile

/*
 * Holds a reference to the user property of base user details.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails

internal val userProperty = XdBaseUserDetails::user

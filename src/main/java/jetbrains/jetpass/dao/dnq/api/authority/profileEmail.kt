/*
 * Exposes the email property of XdProfile as a reusable property reference.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

internal val profileEmail = XdProfile::email

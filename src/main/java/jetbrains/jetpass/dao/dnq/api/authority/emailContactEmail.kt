/*
 * Exposes the email property of XdEmailContact as a reusable property reference.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

internal val emailContactEmail = XdEmailContact::email

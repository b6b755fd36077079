/*
 * Supplies a no-argument function that builds a query over every guest user entity.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import kotlinx.dnq.query.XdQuery

internal val allGuestUsers: () -> XdQuery<XdGuestUser> = {
        XdGuestUser.all()
    }

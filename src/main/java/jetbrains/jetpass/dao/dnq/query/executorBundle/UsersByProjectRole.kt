/*
 * Finds users who hold a given role: select project-role assignments whose role matches, map each
 * to its holder, drop duplicates, then keep only holders that are users.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

/**
 * mapDistinct collapses repeats, so a user holding the role in three projects appears once.
 */
internal val usersByProjectRole: (XdRole) -> XdQuery<XdBaseUser> = { role ->
    XdProjectRole.all().query(
            XdProjectRole::role eq role
        ).mapDistinct(
            XdProjectRole::holder
        // holders of a role are not necessarily users; keep only the users
        ).filterIsInstance(XdBaseUser)
}

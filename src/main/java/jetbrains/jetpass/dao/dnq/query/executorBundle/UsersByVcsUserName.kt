/*
 * Finds users by VCS user name: name records that equal the string exactly are mapped to their
 * users, with duplicates removed.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

/**
 * Two matching records owned by one user yield that user once.
 */
internal val usersByVcsUserName: (String) -> XdQuery<XdBaseUser> = {
    XdVCSUserName.all().query(
            XdVCSUserName::name eq it
        ).mapDistinct(
            XdVCSUserName::user
        )
}

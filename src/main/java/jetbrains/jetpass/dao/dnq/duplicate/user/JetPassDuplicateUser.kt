package jetbrains.jetpass.dao.dnq.duplicate.user

import jetbrains.jetpass.dao.duplicate.user.DuplicateUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.UserDuplicateCluster

/**
 * A user of a duplicate cluster and why it is there: the values it shares with the others. Read
 * once at construction, inside the search's transaction.
 */
class JetPassDuplicateUser(user: XdUser, entries: Set<UserDuplicateCluster.Entry>) : DuplicateUser {
    override val userId: String = user.uuid

    val login: String = user.login

    val reasons: List<String> = entries.map { it.reason }.distinct()
}

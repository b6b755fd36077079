/*
 * Merges user accounts into one kept account in a single store session, after resolving each API
 * user to a non-guest XdUser. The first non-null of userToStay and then usersToMerge is kept, and
 * the rest are folded into it with optional new login, name, email, jabber and ban values. Ban
 * rules are checked before merging, and when public settings require email verification, the
 * emails involved must be verified on some account in the set.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings

internal class MergeTransaction(val dao: JetPassUserDAO,
                               private val userToStay: User?,
                               private val usersToMerge: Iterable<User>,
                               private val banned: Boolean?,
                               private val email: String?,
                               private val login: String?,
                               private val name: String?,
                               private val jabber: String?) : (TransientStoreSession) -> JetPassUser {
    override fun invoke(session: TransientStoreSession): JetPassUser {
        // A null userToStay is dropped, so the first merge user becomes the one kept; a user
        // without an id throws EmptyFieldException here.
        val xdUsers = (listOf(userToStay) + usersToMerge)
                .asSequence()
                .filterNotNull()
                .map(ResolveXdUser(this))
                .toList()

        // Your own account may not take part in a merge that results in a banned user
        if (banned == true) {
            if (xdUsers.any { dao.security.isSelf(it) }) {
                throw DataWriteException("It is not allowed to merge own account with a banned one")
            }
        }
        // Setting the ban flag passes the same licence checks as an update.
        banned?.let { dao.checkBanLicense(it) }

        return xdUsers.firstOrNull().let {
            val xdUserToStay = it ?: throw DataAccessException("User to stay should not be null")

            // At least two resolved users are needed: one to stay and one or more to merge.
            val xdUsersToMerge = xdUsers.drop(1)
            if (xdUsersToMerge.none()) {
                throw DataAccessException("Can't merge empty list of users")
            }

            val emailVerificationRequired = XdPublicSettings.getInstance().emailVerificationRequired
            val isVerifiedEmail = EmailVerifiedCheck(xdUsers)

            // Null when no new email is given; otherwise whether some account in the set,
            // including the one staying, already has it verified.
            val emailVerified = email?.let { isVerifiedEmail(it) }
            if (emailVerificationRequired) {
                // Each merged account's email must be verified on its own profile or on another
                // account in the set; accounts without an email pass.
                val verify = xdUsersToMerge.mapNotNull { it.profile.email }.all { it.verified || isVerifiedEmail(it.email) }
                if (verify) {
                    if (emailVerified == true) {
                        xdUserToStay.merge(xdUsersToMerge, login, name, email, emailVerified, jabber, banned)
                        dao.wrapEntity(xdUserToStay)
                    } else {
                        val stayEmail = xdUserToStay.profile.email
                        // Without a verified new email, the staying account's own email must be
                        // absent or verified.
                        if (stayEmail == null || stayEmail.verified || isVerifiedEmail(stayEmail.email)) {
                            xdUserToStay.merge(xdUsersToMerge, login, name, email, emailVerified, jabber, banned)
                            dao.wrapEntity(xdUserToStay)
                        } else {
                            throw SecurityViolationException("Can't merge users with unverified email addresses")
                        }
                    }
                } else {
                    throw SecurityViolationException("Can't merge users with unverified email addresses")
                }
            } else {
                xdUserToStay.merge(xdUsersToMerge, login, name, email, emailVerified, jabber, banned)
                dao.wrapEntity(xdUserToStay)
            }
        }
    }
}

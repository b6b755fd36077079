package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.security.Project

/**
 * A user as a member of a project team.
 */
interface ProjectTeamMember : User {
    /** Whether the user is a direct member of the team rather than one through a group. */
    val isTeamOwnUser: Boolean
}

/**
 * The members of a project: users and groups, and the roles they hold there.
 */
interface ProjectTeam : AuthorityHolder {
    val groups: Iterable<UserGroup>

    /** The users added to the team directly. */
    val ownUsers: Iterable<User>

    /** The direct users and the users of the team's groups. */
    val users: Iterable<User>

    val userCount: Int?

    val project: Project?
}

/**
 * A group of users; groups nest, and a group can belong to a project.
 */
interface UserGroup : AuthorityHolder {
    val parent: UserGroup?

    /** Whether new users join this group automatically. */
    val isAutoJoin: Boolean?

    /** Whether this is the group every user belongs to. */
    val isAllUsers: Boolean

    /** The users of this group and of its subgroups. */
    val users: Iterable<User>

    val userCount: Int?

    val description: String?

    val iconUrl: String?

    val subgroups: Iterable<UserGroup>

    val project: Project?

    /** The users added to this group directly. */
    val ownUsers: Iterable<User>

    /** The teams that include this group. */
    val teams: Iterable<ProjectTeam>
}

/**
 * A public key the user logs in with over SSH, given as [data] or in OpenSSH form.
 */
interface SshPublicKey {
    val data: String?

    val openSshKey: String?
}

/**
 * A user's consent to a version of the end user agreement.
 */
interface EndUserAgreementConsent {
    val majorVersion: Int

    val minorVersion: Int
}

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/**
 * The team of a project: its own users plus the users of the groups it includes. Every project
 * has exactly one, made and deleted with the project.
 */
class XdProjectTeam(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdProjectTeam>() {
        private const val LEGACY_SUFFIX = "_team"

        /** Also accepts the `<uuid>_team` ids under which teams are shown to clients that know only groups. */
        override fun resolve(uuid: String): XdProjectTeam? =
                super.resolve(uuid) ?: uuid.takeIf { it.endsWith(LEGACY_SUFFIX) }?.let { super.resolve(it.removeSuffix(LEGACY_SUFFIX)) }
    }

    var project: XdProject by xdParent(XdProject::team)

    override val name: String get() = "${project.name} Team"

    /** The users added to the team directly. */
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser::teams)

    /** The groups included in the team. */
    val groups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::teams)

    /** The own users and the users of the included groups and their subgroups. */
    val transitiveUsers: XdQuery<XdBaseUser>
        get() = XdBaseUser.queryOf(*(users.toList() + groups.toList().flatMap { it.transitiveUsers.toList() }).distinct().toTypedArray())

    /** The team holds [role] in its project. */
    fun hasRole(role: XdRole): Boolean = roles.asSequence().any { it.role == role && it.project == project }

    /**
     * Takes [groups] into the team: the roles they hold in the team's project pass to the team;
     * with [absorbMembers] their users become direct members of the team, otherwise the groups
     * are included in the team. With [deleteGroups] the groups are deleted afterwards.
     */
    fun absorb(groups: List<XdUserGroup>, absorbMembers: Boolean, deleteGroups: Boolean) {
        groups.forEach { group ->
            group.roles.toList().filter { it.project == project }.forEach {
                addRole(project, it.role)
                it.delete()
            }
            if (absorbMembers) {
                group.transitiveUsers.toList().forEach { users.add(it) }
            } else {
                this.groups.add(group)
            }
            if (deleteGroups) group.delete()
        }
    }
}

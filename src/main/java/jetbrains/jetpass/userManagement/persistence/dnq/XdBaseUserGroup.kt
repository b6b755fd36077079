package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import jetbrains.jetpass.userManagement.persistence.toDataURI

/**
 * A group of users: an ordinary group ([XdUserGroup]) or the All Users group
 * ([XdAllUsersGroup]). Groups form a tree through [parent]; members of a subgroup are members of
 * every ancestor. Group permissions are evaluated in the group's [project].
 */
abstract class XdBaseUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserGroup>() {
        /** The All Users groups. */
        fun queryIsAllUsers(): XdQuery<XdBaseUserGroup> = all().query(XdBaseUserGroup::isAllUsers eq true)

        /** The groups new users join automatically. */
        fun queryAutoJoinGroups(): XdQuery<XdBaseUserGroup> = all().query(XdBaseUserGroup::autoJoin eq true)
    }

    override var name by xdRequiredStringProp()

    var description by xdStringProp()

    /** New users join the group automatically. */
    var autoJoin by xdBooleanProp()

    var icon: XdFile? by xdLink0_1(XdFile)

    /** The icon as a data URI. */
    val iconURL: String? get() = icon?.toDataURI()

    /** The users added to the group directly. */
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser::groups)

    val subGroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::parent)

    /** The same link as [subGroups]. */
    val subgroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::parent, dbName = "subGroups")

    var parent: XdBaseUserGroup? by xdLink0_1(XdBaseUserGroup::subGroups)

    /** The same link as [parent]. */
    var parentGroup: XdBaseUserGroup? by xdLink0_1(XdBaseUserGroup::subGroups, dbName = "parent")

    /** The project teams that include the group. */
    val teams: XdMutableQuery<XdProjectTeam> by xdLink0_N(XdProjectTeam::groups)

    /** The resource that places the group in its project. */
    var resource: XdResource? by xdLink0_1(XdResource, dbName = "resource")

    /** The project the group belongs to; the global project when none was set. */
    var project: XdProject
        get() = resource?.project ?: XdRoots.globalProject
        set(value) {
            val groupResource = resource ?: XdResource.new {
                key = "group-$uuid"
                name = "group-$uuid"
                service = XdRoots.rootService
            }.also { resource = it }
            groupResource.project = value
        }

    val isAllUsers: Boolean get() = this is XdAllUsersGroup

    /** The roles given to the group directly, in any project. */
    val ownRoles: XdQuery<XdRole> get() = roles.mapDistinct(XdProjectRole::role)

    /** The users of the group and of all its subgroups. */
    open val transitiveUsers: XdQuery<XdBaseUser>
        get() = XdBaseUser.queryOf(*selfAndDescendants().flatMap { it.users.toList() }.distinct().toTypedArray())

    /** The teams that include the group or one of its ancestors. */
    val transitiveTeams: XdQuery<XdProjectTeam>
        get() = XdProjectTeam.queryOf(*selfAndAncestors().flatMap { it.teams.toList() }.distinct().toTypedArray())

    /** This group and its ancestors, nearest first; stops at a loop. */
    fun selfAndAncestors(): List<XdBaseUserGroup> {
        val result = LinkedHashSet<XdBaseUserGroup>()
        var group: XdBaseUserGroup? = this
        while (group != null && result.add(group)) group = group.parent
        return result.toList()
    }

    /** This group and all groups below it; stops at loops. */
    fun selfAndDescendants(): List<XdBaseUserGroup> {
        val result = LinkedHashSet<XdBaseUserGroup>()
        val queue = ArrayDeque(listOf(this))
        while (queue.isNotEmpty()) {
            val group = queue.removeFirst()
            if (result.add(group)) queue.addAll(group.subGroups.toList())
        }
        return result.toList()
    }

    fun addUser(user: XdBaseUser) = users.add(user)

    fun removeUser(user: XdBaseUser) = users.remove(user)

    fun addSubGroup(child: XdBaseUserGroup) = subGroups.add(child)

    fun removeSubGroup(child: XdBaseUserGroup) = subGroups.remove(child)

    /**
     * Into a team (merge or delete), members and subgroups join the team. On a merge into a
     * group, members, subgroups and team, licence and module memberships move to it.
     */
    override fun moveTo(successor: XdUUIDObject, action: XdMergeAction) {
        super.moveTo(successor, action)
        if (successor is XdProjectTeam) {
            users.toList().forEach { successor.users.add(it) }
            subGroups.toList().forEach { successor.groups.add(it) }
        } else if (successor is XdBaseUserGroup && action == XdMergeAction.MERGE) {
            users.toList().forEach { successor.addUser(it) }
            subGroups.toList().filter { it != successor }.forEach { it.parent = successor }
            teams.toList().forEach { it.groups.add(successor) }
            XdLicenseSettings.all().toList().forEach { it.autoJoinGroups.replace(this, successor) }
            if (this is XdUserGroup && successor is XdUserGroup) {
                XdAuthModule.all().toList().forEach { it.autoJoinGroups.replace(this, successor) }
            }
        }
    }

    /** Deletes the group with the resource that places it in its project. */
    override fun delete() {
        val groupResource = resource
        super.delete()
        groupResource?.delete()
    }
}

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdTextProp
import org.joda.time.DateTime

/**
 * A project: a scope in which roles are granted, with its resources and its team. Permissions
 * granted in the global project ([XdGlobalProject]) apply in every project.
 */
open class XdProject(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdProject>() {
        /**
         * A new project with its team; [id] becomes its uuid when given. A null key or name is left
         * unset for the caller to fill in.
         */
        fun new(id: String?, key: String?, name: String?): XdProject = new {
            id?.takeIf { it.isNotBlank() }?.let { uuid = it }
            key?.let { this.key = it }
            name?.let { this.name = it }
            initProject()
        }
    }

    var key by xdRequiredStringProp(unique = true)
    var name by xdRequiredStringProp()
    var description by xdTextProp()
    var icon by xdLink0_1(XdFile)
    val iconURI: String? get() = icon?.let { toDataURI(it) }
    var archived by xdBooleanProp()

    /** The project's dashboard configuration (JSON) as the client stores it. */
    var dashboard by xdTextProp()
    var created by xdRequiredDateTimeProp()
    var owner by xdLink0_1(XdUser)
    val resources: XdMutableQuery<XdResource> by xdLink0_N(XdResource::projectLink)
    var team: XdProjectTeam by xdChild1(XdProjectTeam::project)

    /** The roles granted in this project. */
    val roles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole::project)

    /** The roles that apply in this project: its own and those of the global project. */
    val transitiveProjectRoles: XdQuery<XdProjectRole>
        get() = XdGlobalProject.instance.let { global -> if (this == global) roles else roles union global.roles }

    /** Sets what every new project has: its creation time and its team, holding the developer role. */
    internal fun initProject() {
        created = DateTime.now()
        team = XdProjectTeam.new()
        XdRole.developerRole?.let { team.addRole(this, it) }
    }

    /** The holders of [role] (of any role when null) in this project, the team included when null. */
    private fun holders(role: XdRole?): XdQuery<XdAuthorityHolder> =
            (if (role == null) roles else roles.query(XdProjectRole::role eq role)).mapDistinct(XdProjectRole::holder)
                    .let { if (role == null) it union team else it }

    /** The users holding [role] in this project, directly or through groups and teams; the whole team when null. */
    fun getTeamUsers(role: XdRole?): XdQuery<out XdBaseUser> {
        val holders = holders(role)
        var users: XdQuery<XdBaseUser> = holders.filterIsInstance(XdBaseUser)
        holders.filterIsInstance(XdBaseUserGroup).asSequence().forEach { users = users union it.transitiveUsers }
        holders.filterIsInstance(XdProjectTeam).asSequence().forEach { users = users union it.transitiveUsers }
        return users
    }

    /** The groups holding [role] in this project, directly or as members of a team holding it; all of them when null. */
    fun getTeamGroups(role: XdRole?): XdQuery<out XdBaseUserGroup> {
        val holders = holders(role)
        var groups: XdQuery<XdBaseUserGroup> = holders.filterIsInstance(XdBaseUserGroup)
        holders.filterIsInstance(XdProjectTeam).asSequence().forEach { groups = groups union it.groups }
        return groups
    }

    /**
     * Folds [toGo] into this project: resources, role grants, team members and favourites move
     * here, then the projects are deleted, leaving their ids as aliases of this one. Non-null
     * values are applied afterwards; an empty description clears it.
     */
    fun merge(toGo: List<XdProject>, key: String?, name: String?, description: String?, archived: Boolean?, owner: XdUser?) {
        toGo.filter { it != this }.forEach { it.delete(this, XdMergeAction.MERGE) }
        key?.let { this.key = it }
        name?.let { this.name = it }
        description?.let { this.description = it.ifEmpty { null } }
        archived?.let { this.archived = it }
        owner?.let { this.owner = it }
    }

    /**
     * Moves what this project holds to [successor], a project: resources and the users'
     * favourites; on a merge also the role grants of its holders (the team's go to the successor's
     * team) and team members, which a delete removes with the project.
     */
    override fun moveTo(successor: XdUUIDObject, action: XdMergeAction) {
        super.moveTo(successor, action)
        val target = successor as? XdProject ?: return
        resources.toList().forEach { target.resources.add(it) }
        XdUser.all().asSequence().filter { it.favoriteProjects.contains(this) }.forEach { it.favoriteProjects.add(target) }
        if (action != XdMergeAction.MERGE) return
        roles.toList().forEach { grant ->
            val holder = if (grant.holder == team) target.team else grant.holder
            if (target.roles.asSequence().any { it.holder == holder && it.role == grant.role }) grant.delete() else {
                grant.project = target
                grant.holder = holder
            }
        }
        team.users.toList().forEach { target.team.users.add(it) }
        team.groups.toList().forEach { target.team.groups.add(it) }
    }
}

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N

/**
 * Something that can hold roles in projects: users, groups, project teams and services.
 */
abstract class XdAuthorityHolder(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthorityHolder>()

    abstract val name: String

    override val presentation: String get() = name

    /** The id of the stored entity (audit events name their author by it). */
    val entityId: EntityId get() = entity.id

    /** The roles this holder has, one assignment per project and role. */
    val roles: XdMutableQuery<XdProjectRole> by xdLink0_N(XdProjectRole::holder)

    /** The dashboards shared with this holder. */
    val sharedDashboards: XdMutableQuery<XdDashboardPermission> by xdLink0_N(XdDashboardPermission::principal)

    /** Gives this holder [role] in [project]; an existing assignment is returned as it is. */
    fun addRole(project: XdProject, role: XdRole): XdProjectRole {
        val holder = this
        return roles.filter { (it.project eq project) and (it.role eq role) }.firstOrNull()
                ?: XdProjectRole.new {
                    this.holder = holder
                    this.project = project
                    this.role = role
                }
    }

    /**
     * On a merge, moves the role assignments, shared dashboards and the places this holder is
     * listed in (service viewers, feature scopes) to [successor]. Role assignments the successor
     * already has are dropped.
     */
    override fun moveTo(successor: XdUUIDObject, action: XdMergeAction) {
        super.moveTo(successor, action)
        if (successor !is XdAuthorityHolder || action != XdMergeAction.MERGE) return
        roles.toList().forEach { projectRole ->
            if (successor.roles.filter { (it.project eq projectRole.project) and (it.role eq projectRole.role) }.firstOrNull() == null) {
                projectRole.holder = successor
            } else {
                projectRole.delete()
            }
        }
        sharedDashboards.toList().forEach { it.principal = successor }
        XdService.all().toList().forEach { it.viewers.replace(this, successor) }
        XdHubFeature.all().toList().forEach { it.scopes.replace(this, successor) }
    }
}

/** Replaces [old] by [new] in this link, when [old] is in it. */
internal fun <T : XdEntity> XdMutableQuery<T>.replace(old: T, new: T) {
    if (contains(old)) {
        remove(old)
        add(new)
    }
}

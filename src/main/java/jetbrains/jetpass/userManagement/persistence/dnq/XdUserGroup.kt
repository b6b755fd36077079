package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.HubConstraintValidationException

/** An ordinary user group. */
class XdUserGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserGroup>() {
        /** A new group in the global project; a null [name] must be set before the flush. */
        fun new(name: String?): XdUserGroup = new {
            name?.let { this.name = it }
            project = XdRoots.globalProject
        }
    }

    /**
     * Merges [groups] into this group: their members, subgroups, roles and memberships move here
     * and they are deleted, their ids kept as aliases. The given non-null values are applied.
     */
    fun merge(groups: Iterable<XdUserGroup>, name: String?, description: String?, autoJoin: Boolean?, project: XdProject?, parent: XdBaseUserGroup?) {
        groups.distinct().filter { it != this }.forEach { it.delete(this, XdMergeAction.MERGE) }
        name?.let { this.name = it }
        description?.let { this.description = it.ifEmpty { null } }
        autoJoin?.let { this.autoJoin = it }
        project?.let { this.project = it }
        parent?.let { this.parent = it }
        assertNoSubGroupsCyclesWereIntroduced()
    }

    /** Throws when the chain of parents above this group comes back to a group it passed. */
    fun assertNoSubGroupsCyclesWereIntroduced() {
        val seen = HashSet<XdBaseUserGroup>()
        var group: XdBaseUserGroup? = this
        while (group != null) {
            if (!seen.add(group)) {
                throw HubConstraintValidationException("group-cycle", "Group ${group.name} would become its own subgroup", mapOf("group" to group.name))
            }
            group = group.parent
        }
    }
}

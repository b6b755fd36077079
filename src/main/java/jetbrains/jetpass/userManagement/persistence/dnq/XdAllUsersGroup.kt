package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery

/** The group every user belongs to. There is one; it has no members of its own. */
class XdAllUsersGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdUUIDSingletonEntityType<XdAllUsersGroup>() {
        override fun XdAllUsersGroup.initSingleton() {
            name = "All Users"
            description = "All users of the server"
            autoJoin = false
            project = XdRoots.globalProject
        }
    }

    override val transitiveUsers: XdQuery<XdBaseUser> get() = XdBaseUser.all()

    /** Merges other All Users groups into this one (only when several exist). */
    fun merge(groups: Iterable<XdAllUsersGroup>, name: String?, description: String?, project: XdProject?) {
        groups.distinct().filter { it != this }.forEach { it.delete(this, XdMergeAction.MERGE) }
        name?.let { this.name = it }
        description?.let { this.description = it.ifEmpty { null } }
        project?.let { this.project = it }
    }
}

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList

/**
 * A role of the server. [XdDefaultRole], the role a service suggests, is a kind of it.
 */
open class XdRole(entity: Entity) : XdCustomRole(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdRole>() {
        /** Key of the role a project's team holds in its project (see [XdProject.new]). */
        const val DEVELOPER_ROLE_KEY = "developer"

        /** Keys of the roles that stay when roles are merged; at most one may take part in a merge. */
        val PROTECTED_TEAM_ROLE_KEYS: Collection<String> = setOf(DEVELOPER_ROLE_KEY)

        /** The developer role, when it exists. */
        val developerRole: XdRole?
            get() = all().asSequence().firstOrNull { it !is XdDefaultRole && it.key == DEVELOPER_ROLE_KEY }

        /** A new role; a null or blank key or name is left unset for the caller to fill in. */
        fun new(key: String?, name: String?): XdRole = new {
            key?.takeIf { it.isNotBlank() }?.let { this.key = it }
            name?.takeIf { it.isNotBlank() }?.let { this.name = it }
        }
    }

    /** True when the role holds permissions and all of them are global. */
    val global: Boolean get() = permissions.isNotEmpty && permissions.asSequence().all { it.global }

    /**
     * Folds [rolesToGo] into this role: their permissions and project roles move here (an
     * assignment this role already has is dropped), then they are deleted, leaving their ids as
     * aliases of this role. A non-null [key], [name] or [description] is applied.
     */
    fun merge(rolesToGo: List<XdRole>, key: String?, name: String?, description: String?) {
        for (other in rolesToGo.filter { it != this }) {
            other.permissions.asSequence().forEach { permissions.add(it) }
            XdProjectRole.all().asSequence().filter { it.role == other }.toList().forEach { projectRole ->
                val duplicate = XdProjectRole.all().asSequence().any {
                    it.role == this && it.project == projectRole.project && it.holder == projectRole.holder
                }
                if (duplicate) projectRole.delete() else projectRole.role = this
            }
            other.delete(this, XdMergeAction.MERGE)
        }
        key?.let { this.key = it }
        name?.let { this.name = it }
        description?.let { this.description = it.ifEmpty { null } }
    }
}

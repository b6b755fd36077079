/*
 * Provides data access for user groups, running each operation inside container.daoTransaction,
 * resolving IDs to entities, changing them and returning wrapped API objects. merge folds the
 * chosen groups through GroupMeasures to pick the surviving group and hands the rest to the
 * entity's own merge. updateEntity copies each non-null field of an API item onto an entity. It
 * rejects, via assertNotAllUsers, changes that the All Users group does not allow.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.api.security.JetPassUserGroupSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.eq
import kotlinx.dnq.util.isDefined

class JetPassUserGroupDAO(container: JetPassDAOContainer) :
        JetPassAuthorityHolderMutableDAO<UserGroup, XdBaseUserGroup>(container), UserGroupDAO {

    override val entityType = XdBaseUserGroup
    override val apiType = UserGroup::class.java
    override val security = JetPassUserGroupSecurity()
    /**
     * Kotlin initialises properties in declaration order, so entityType and security must stay
     * above this line to be set when the executor is built.
     */
    override val queryExecutor = QueryExecutor(entityType, security)

    override fun wrapEntity(xd: XdBaseUserGroup): JetPassUserGroup = JetPassUserGroup(xd, container)

    override fun nameFilter(name: String): NodeBase = XdBaseUserGroup::name eq name

    /**
     * Returns the wrapped user that was added, not the group.
     */
    override fun addUser(groupID: String, userID: String): JetPassUser = container.daoTransaction {
        val xdGroup = resolve(groupID, true, true)
        val xdMember = container.jetPassUserDAO.resolve(userID, true)
        xdGroup.addUser(xdMember)
        container.jetPassUserDAO.wrapEntity(xdMember)
    }

    override fun removeUser(groupID: String, userID: String) {
        container.daoTransaction {
            val xdGroup = resolve(groupID, true, true)
            val xdMember = container.jetPassUserDAO.resolve(userID, true)
            xdGroup.removeUser(xdMember)
        }
    }

    /**
     * Returns the wrapped child group, not the parent.
     */
    override fun addSubgroup(parentId: String, childId: String): JetPassUserGroup = container.daoTransaction {
        val parent = resolve(parentId, true, true)
        val child = resolve(childId, true, true)
        parent.addSubGroup(child)
        wrapEntity(child)
    }

    override fun removeSubgroup(parentId: String, childId: String) {
        container.daoTransaction {
            val parent = resolve(parentId, true, true)
            val child = resolve(childId, true, true)
            parent.removeSubGroup(child)
        }
    }

    override fun getRootUserGroup() = container.daoTransaction {
        // Readability of the root group is checked within this transaction before it is wrapped.
        XdRoots.rootUserGroup.checkReadable(this).wrap(this)
    }

    override fun merge(groups: Iterable<UserGroup>?,
                       name: String?,
                       description: String?,
                       autoJoin: Boolean?,
                       projectUUID: String?,
                       parentGroupUUID: String?): JetPassUserGroup = container.daoTransaction {
        // Groups that do not resolve, and a null groups argument, simply drop out; an empty result
        // later fails with DataAccessException.
        val xdGroups = groups
                ?.mapNotNull { resolveOrNull(it)?.checkUpdatable(this) }
                ?: emptyList<XdBaseUserGroup>()
        // The -1 counts are never compared, because toStay starts null and the first group always
        // becomes the survivor.
        val folded = xdGroups.fold(GroupMeasures(null, emptySequence(), -1, -1, false, false), GroupMeasures::withGroup)
        val toStay = folded.toStay
        val toDie = folded.toDie

        // Mixing regular groups with the All Users group is rejected before anything is merged.
        if (folded.hasNonAllGroup && folded.hasAllGroup) {
            throw DataWriteException("Unable to merge All Users group")
        }
        when {
            toStay == null -> throw DataAccessException("Can't merge empty list of groups")
            // With a single resolved group there is nothing to merge, so name, description and the
            // other arguments are ignored and that group is returned unchanged.
            toDie.any() -> {
                val xdProject = projectUUID?.let { container.jetPassProjectDAO.resolve(it, true, true) }
                val xdParent = parentGroupUUID?.let { resolve(it, true, true) }
                // After the mixing check, toDie holds only groups of the survivor's own kind. The
                // All Users variant receives no autoJoin or parent.
                when (toStay) {
                    is XdUserGroup -> toStay.merge(toDie.filterIsInstance<XdUserGroup>().asIterable(), name, description, autoJoin, xdProject, xdParent)
                    is XdAllUsersGroup -> toStay.merge(toDie.filterIsInstance<XdAllUsersGroup>().asIterable(), name, description, xdProject)
                }
            }
        }
        // toStay cannot be null here, since the null case threw above.
        wrapEntity(toStay!!)
    }

    override fun resolveOrNull(id: String) = entityType.resolve(id)

    override fun canCreate(item: UserGroup?) = security.canCreate(item?.project?.resolveOrNull(container.jetPassProjectDAO))

    override fun createEntity(item: UserGroup) = XdUserGroup.new(item.name)

    override fun updateEntity(xd: XdBaseUserGroup, item: UserGroup) {
        val isAllUsers = xd is XdAllUsersGroup

        // Each field is written only when it is not yet defined or its value changes
        item.name?.let {
            // Comparing against the stored value avoids writing an unchanged name, and isDefined
            // covers entities whose name was never set.
            if (!xd.isDefined(XdBaseUserGroup::class.java, XdBaseUserGroup::name) || it != xd.name) {
                xd.name = it
            }
        }
        item.description?.let {
            if (!xd.isDefined(XdBaseUserGroup::class.java, XdBaseUserGroup::description) || it != xd.description) {
                // An empty description is stored as null, which clears it.
                xd.description = if (it.isNotEmpty()) it else null
            }
        }
        item.isAutoJoin?.let {
            if (!xd.isDefined(XdBaseUserGroup::class.java, XdBaseUserGroup::autoJoin) || it != xd.autoJoin) {
                // The All Users check runs only when autoJoin would actually change, so resending
                // its current value passes.
                assertNotAllUsers(isAllUsers)
                xd.autoJoin = it
            }
        }

        // A non-empty iconUrl is parsed as a data URI, and input that does not parse leaves the
        // icon untouched. Non-SVG images are resized to 128×128 before comparison.
        item.iconUrl?.takeUnless { it.isEmpty() }?.run {
            val icon = fromDataURI()
            if (icon != null) {
                if (icon.mimeType != "image/svg+xml") {
                    icon.resize(128, 128)
                }
                val oldIcon = if (xd.isDefined(XdBaseUserGroup::class.java, XdBaseUserGroup::icon)) xd.icon else null
                val oldURI = oldIcon?.toDataURI()
                val newURI = icon.toDataURI()
                // Identical re-encoded content means the new icon is deleted and the stored one
                // kept.
                if (oldURI != null && oldURI == newURI) {
                    icon.delete()
                } else {
                    xd.icon = icon
                }
            }
        }
        // An empty iconUrl removes the icon.
        item.iconUrl?.takeIf { it.isEmpty() }?.run {
            xd.icon = null
        }
        item.parent?.let {
            assertNotAllUsers(isAllUsers)
            // A parent that does not resolve sets the parent to null.
            xd.parent = it.resolveOrNull(this)
        }

        val teamDAO = container.jetPassProjectTeamDAO
        // Teams are only added to, never removed from, and unresolvable teams are skipped.
        item.teams
                ?.asSequence()
                ?.filterNotNull()
                ?.mapNotNull { teamDAO.resolveOrNull(it) }
                ?.forEach { it.groups.add(xd) }
        super.updateEntity(xd, item)
        val userDAO = container.jetPassUserDAO
        // Users from both users and ownUsers are only added. The All Users check runs per element,
        // so an empty list passes.
        item.users?.forEach {
            assertNotAllUsers(isAllUsers)
            it?.resolveOrNull(userDAO)?.let(xd::addUser)
        }
        item.ownUsers?.forEach {
            assertNotAllUsers(isAllUsers)
            it?.resolveOrNull(userDAO)?.let(xd::addUser)
        }

        // Subgroups are only added, and unresolvable ones are skipped.
        item.subgroups
                ?.forEach { it?.resolveOrNull(this)?.also { group -> xd.addSubGroup(group) } }
        // A project without an id is ignored. Otherwise it must resolve, and it is rejected for
        // All Users.
        item.project
                ?.takeIf { it.id != null }
                ?.also { assertNotAllUsers(isAllUsers) }
                ?.run { xd.project = container.jetPassProjectDAO.resolve(id ?: throw EmptyFieldException(Project::class.java.simpleName, "id"), true, true) }
    }

    /**
     * The root user group is the default successor.
     */
    override fun getDefaultSuccessor() = XdRoots.rootUserGroup

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.group(authorityHolderId)

    /**
     * Throws DataWriteException for any change the All Users group does not allow.
     */
    private fun assertNotAllUsers(isAllUsers: Boolean) {
        if (isAllUsers) {
            throw DataWriteException("All Users group is not updatable")
        }
    }
}

/*
 * Lightweight implementations of the API interfaces that the tests pass to the DAOs as input. Each
 * item holds only the fields given to its constructor and answers null, false or a fixed value for
 * everything else. List fields go through seq on each call, and a list that was not given stays
 * null rather than becoming an empty sequence. The two free functions build a ProjectRole pojo
 * from a project and a role, and read an XdUUIDObject's uuid inside TestServer.transaction.
 */
package jetbrains.jetpass

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.IterableSequence
import java.util.Calendar

/**
 * Wraps the list in a new IterableSequence on every call; a null list gives null, so an unset
 * field and an empty list stay distinct.
 */
private fun <T> seq(items: List<T>?): Sequence<T>? = items?.let { IterableSequence(it) }

/** A service item as an API client sends it: only the fields given are set. */
class ServiceItem(
        private val itemId: String = "", private val serviceKey: String? = null, private val serviceName: String? = null,
        private val serviceSecret: String? = null, private val vendorName: String? = null, private val trustedFlag: Boolean? = null,
        private val permissionItems: List<Permission>? = null, private val resourceItems: List<Resource>? = null,
        private val viewerItems: List<AuthorityHolder>? = null
) : Service {
    override val id get() = itemId
    override fun getName() = serviceName
    override fun getProjectRoles() = null
    override fun getKey() = serviceKey
    override fun getSecret() = serviceSecret
    override fun getVersion() = null
    override fun getVendor() = vendorName
    override fun getApplicationName() = null
    override fun getReleaseDate(): Calendar? = null
    override fun getHomeUrl() = null
    override fun getBaseUrls() = null
    override fun getUserUriPattern() = null
    override fun getGroupUriPattern() = null
    override fun getIconUrl() = null
    override fun getRedirectUris() = null
    override fun getResources() = seq(resourceItems)
    override fun getPermissions() = seq(permissionItems)
    override fun getDefaultRoles() = null
    override fun getHeaderVisibleGroups() = null
    /**
     * Viewers are handed back as the plain list, unlike resources and permissions, which are
     * wrapped as sequences.
     */
    override fun getViewers() = viewerItems
    override fun isVerified() = null
    /**
     * Nullable on purpose of the interface: null when the caller gave no trust flag, otherwise the
     * given value.
     */
    override fun isTrusted() = trustedFlag
    override fun getLicenseSettings() = null
}

/**
 * The name defaults to the key, so PermissionItem("j12-a") has key and name "j12-a"; it is global
 * unless told otherwise.
 */
class PermissionItem(override val key: String, override val name: String = key, override val service: Service? = null,
                     override val id: String = "", override val isGlobal: Boolean = true) : Permission {
    override val entityType: String? get() = null
    override val description: String? get() = null
    override val operation: String? get() = null
}

/**
 * The key may be null, which the role tests use for updates such as RoleItem(null, permissionItems
 * = ...) that carry only a permission list; the name defaults to the key.
 */
class RoleItem(private val roleKey: String?, private val roleName: String? = roleKey, private val itemId: String = "",
               private val permissionItems: List<Permission>? = null) : Role {
    override val id get() = itemId
    override fun getName() = roleName
    override fun getKey() = roleKey
    override fun getDescription() = null
    override fun isTeamRole() = false
    override fun getPermissions() = seq(permissionItems)
}

/**
 * As with roles, the name falls back to the key, and a null key leaves the key for the DAO to
 * fill.
 */
class ResourceItem(private val resourceKey: String?, private val resourceName: String? = resourceKey, private val itemId: String = "",
                   private val resourceService: Service? = null, private val resourceProject: Project? = null,
                   private val resourceType: String? = null) : Resource {
    override val id get() = itemId
    override fun getName() = resourceName
    override fun getKey() = resourceKey
    override fun getType() = resourceType
    override fun getHomeUrl() = null
    override fun getService() = resourceService
    override fun getProject() = resourceProject
}

/**
 * Every parameter has a default, so ProjectItem(archived = true) carries only the archive flag,
 * with key and name both null.
 */
class ProjectItem(private val projectKey: String? = null, private val projectName: String? = projectKey, private val itemId: String = "",
                  private val archived: Boolean? = null, private val projectOwner: User? = null) : Project {
    override val id get() = itemId
    override fun getName() = projectName
    override fun getKey() = projectKey
    override fun getDescription() = null
    override fun getIconUrl() = null
    override fun getIcon() = null
    override fun isDefaultIcon() = true
    override fun getResources() = null
    override fun isArchived() = archived
    override fun getProjectRoles() = null
    override fun getTransitiveProjectRoles() = null
    override fun getTeam(): ProjectTeam? = null
    override fun getOwner() = projectOwner
    override fun isMyFavorite() = null
    override fun isGlobal() = false
    override fun getDashboard() = null
}

/**
 * Stands for a per-role project team: one role plus optional user and group lists.
 */
class TeamItem(private val teamRole: Role?, private val userItems: List<User>? = null, private val groupItems: List<UserGroup>? = null) : Team {
    override fun getRole() = teamRole
    override fun getUsers() = seq(userItems)
    override fun getGroups() = seq(groupItems)
    /**
     * Totals come from the list sizes and are 0 when a list was not given; one user and no groups
     * give 1 and 0.
     */
    override fun getUsersTotal() = userItems?.size ?: 0
    override fun getGroupsTotal() = groupItems?.size ?: 0
}

/**
 * Builds the pojo through apply, setting only project and role; it carries no id of its own.
 */
fun projectRole(project: Project, role: Role): ProjectRole = jetbrains.jetpass.pojo.api.security.ProjectRoleImpl().apply {
    this.project = project
    this.role = role
}

/**
 * Reads the uuid of the persistent entity inside a TestServer transaction and returns it as a
 * plain string.
 */
fun uuid(xd: jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject): String = TestServer.transaction { xd.uuid }

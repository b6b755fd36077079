package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/** Built-in permissions whose grant applies in the projects it is granted in, not everywhere. */
private val PROJECT_SCOPED = listOf("project-", "group-")

/**
 * Creates, in one transaction of the store ([XdModel.store]), what [XdRoots] and the singletons
 * need, skipping what already exists, so running it again changes nothing: the root service, the
 * settings, the server's licence (with no key), the All Users group, the guest, the global project
 * with its team, the built-in permissions ([BuiltinPermission]) of the root service, the role
 * [adminRoleKey] holding all of them, the developer role (read permissions) and the user
 * [adminLogin] holding the admin role in the global project; [homeUrl], the server's address, becomes the
 * root service's home URL when that is unset. Returns the admin user; the start
 * gives it its credentials.
 */
fun initRoots(adminLogin: String = "admin", adminRoleKey: String = "system-admin", homeUrl: String? = null): XdUser = XdModel.store.transactional {
    val root = XdService.resolve(XdRoots.ROOT_SERVICE_ID) ?: XdService.new(XdRoots.ROOT_SERVICE_ID, "Root service").apply {
        uuid = XdRoots.ROOT_SERVICE_ID
        trusted = true
        logger.info { "Root service created" }
    }
    if (root.homeUrl == null) homeUrl?.let { root.homeUrl = it }
    XdRoots.hubLicense
    listOf(XdPublicSettings, XdInternalSettings, XdSMTPSettings, XdJabberSettings, XdBackupSettings, XdImportSettings,
            XdThrottlingSettings, XdClientCertAuthSettings, XdMetrics).forEach { it.getInstance() }
    XdAllUsersGroup.instance
    XdGuestUser.instance
    // Before the developer role exists, so the global project's team does not get it.
    val globalProject = XdGlobalProject.instance

    val builtins = BuiltinPermission.all.map { (key, name) ->
        root.permissions.firstOrNull(XdPermission::key eq key) ?: XdPermission.new {
            this.key = key
            this.name = name
            global = PROJECT_SCOPED.none { key.removePrefix("jetbrains.jetpass.").startsWith(it) }
            root.permissions.add(this)
        }
    }
    fun role(key: String, name: String, grants: List<XdPermission>) =
            (XdRole.all().firstOrNull(XdRole::key eq key) ?: XdRole.new(key, name)).apply { grants.forEach { permissions.add(it) } }

    val adminRole = role(adminRoleKey, "System Admin", builtins)
    role(XdRole.DEVELOPER_ROLE_KEY, "Developer", builtins.filter { it.key.contains("-read") })

    val admin = XdUser.query(XdUser::login eq adminLogin).firstOrNull() ?: XdUser.new(adminLogin).also {
        logger.info { "Admin user $adminLogin created" }
    }
    if (admin.roles.query(XdProjectRole::project eq globalProject).firstOrNull(XdProjectRole::role eq adminRole) == null) {
        admin.addRole(globalProject, adminRole)
    }
    admin
}

/*
 * Persists Service API objects as XdService entities. Creation runs doCreate, then createEntity,
 * then updateEntity, then sets or generates the secret, flushes the session and wraps the entity
 * together with that secret. updateEntity copies only the fields the item actually carries. Some
 * of those writes are gated by the shared security object. Nested permissions, resources and
 * default roles are merged through small DAO subclasses bound to the one service, and the license
 * is handled the same way. The public add/remove methods each open a container.daoTransaction and
 * delegate to those subclasses or to updateServiceViewers, which edits the service's viewers
 * collection.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import java.util.UUID
import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.HeaderItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.core.lang.joinNotNull
import jetbrains.jetpass.core.net.UriDecoder
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolderMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.CreateGlobalSecurity
import jetbrains.jetpass.dao.dnq.api.security.JetPassAllowAllSecurity
import jetbrains.jetpass.dao.dnq.api.security.JetPassBaseRoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassPermissionDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassPermissionSecurity
import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceSecurity
import jetbrains.jetpass.dao.dnq.api.security.JetPassServiceSecurity
import jetbrains.jetpass.dao.dnq.api.settings.JetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined
import mu.KLogging
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTime

/**
 * Main application bean; supplies the apriory verified ids, the master service id and the
 * hosted-instance flag read during key handling and doCreate.
 */
internal val jetPass by bean<JetPassMainApp>()

/**
 * Backs getPermissionQuery.
 */
internal val permissionCache by bean<PermissionCache>()

internal val hubPrincipalManager by bean<HubPrincipalManager>()

class JetPassServiceDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<Service, XdService>(container), ServiceDAO {
    override val entityType = XdService
    override val apiType = Service::class.java
    // One security instance serves the query executor, canCreate, the trusted-flag gate in
    // updateEntity and assertSelfOrRootAndNotNew.
    override val security = JetPassServiceSecurity()
    override val queryExecutor = QueryExecutor(XdService, security)

    override fun resolveOrNull(id: String): XdService? = XdService.resolve(id)

    // A null item reaches the security check as a null id and a null key.
    override fun canCreate(item: Service?): Boolean = security.canCreate(item?.id, item?.key)

    override fun createEntity(item: Service) = XdService.new(item.key, item.name)

    // Null item fields leave the stored value alone, and a field is written only when it differs.
    // Vendor, applicationName, version and releaseDate changes on an existing service must come
    // from the service itself or root; new entities skip that check.
    override fun updateEntity(xd: XdService, item: Service) {
        fun assertSelfOrRoot() {
            assertSelfOrRootAndNotNew(xd)
        }

        item.name?.run {
            if (!xd.isDefined(XdService::name) || xd.name != this) xd.name = this
        }
        item.applicationName?.run {
            if (xd.applicationName != this) {
                assertSelfOrRoot()
                xd.applicationName = this.nullIfEmpty()
            }
        }
        item.vendor?.run {
            if (xd.vendor != this) {
                assertSelfOrRoot()
                xd.vendor = this.nullIfEmpty()
            }
        }
        item.version?.run {
            if (xd.version != this) {
                assertSelfOrRoot()
                xd.version = this.nullIfEmpty()
            }
        }
        // Compared by epoch millis, so a Calendar that differs only in its time zone from the
        // stored DateTime counts as unchanged and triggers no permission check.
        item.releaseDate?.run {
            val releaseDate = this.timeInMillis
            if (xd.releaseDate == null || xd.releaseDate?.millis != releaseDate) {
                assertSelfOrRoot()
                xd.releaseDate = DateTime(releaseDate)
            }
        }
        item.homeUrl?.run {
            if (xd.homeUrl != this) {
                xd.homeUrl = this.nullIfEmpty()
            }
        }
        // UriDecoder converts the collection into the stored string form; a null result skips the
        // update entirely.
        item.baseUrls?.run {
            val baseUrls = UriDecoder.toString(this)
            if (baseUrls != null && xd.baseUrls != baseUrls) {
                xd.baseUrls = baseUrls.nullIfEmpty()
            }
        }
        item.userUriPattern?.run {
            if (xd.userUriPattern != this) {
                xd.userUriPattern = this.nullIfEmpty()
            }
        }
        item.groupUriPattern?.run {
            if (xd.groupUriPattern != this) {
                xd.groupUriPattern = this.nullIfEmpty()
            }
        }
        // An empty string clears the icon. A data URI that fails to parse leaves the icon
        // untouched.
        item.iconUrl?.run {
            if (this.isNotEmpty()) {
                this.fromDataURI()
                        ?.also {
                            // SVG icons are kept as they are, raster icons are scaled down
                            if (it.mimeType != "image/svg+xml") {
                                it.resize(128, 128)
                            }
                        }?.run {
                            // If the decoded icon encodes to the same data URI as the stored one,
                            // the new blob is deleted instead of replacing the old one.
                            if (xd.icon == null || xd.icon?.toDataURI() != this.toDataURI()) {
                                xd.icon = this
                            } else this.delete()
                        }
            } else {
                xd.icon = null
            }
        }
        // Only callers that pass the general update check may change trust; isTrusted wins, and
        // isVerified is used only when isTrusted is null.
        if (security.canUpdate(null)) {
            (item.isTrusted ?: item.isVerified)?.run {
                if (xd.trusted != this) {
                    xd.trusted = this
                }
            }
        }
        item.redirectUris?.run {
            val redirectUris = UriDecoder.toString(this)
            if (redirectUris != null && xd.redirectUris != redirectUris) {
                xd.redirectUris = redirectUris.nullIfEmpty()
            }
        }
        // An empty secret is ignored, so an update can never blank the secret.
        item.secret?.run {
            if (this.isNotEmpty()) {
                xd.setSecret(this)
            }
        }
        // Each merge runs through an updater bound to this service. Permissions go first, because
        // default roles look up their permissions in service.permissions by id and then by key.
        xd.permissions.merge(PermissionUpdater(xd, container), item.permissions)
        xd.resources.merge(ResourceUpdater(xd, container), item.resources)
        xd.defaultRoles.merge(DefaultRoleUpdater(xd, container), item.defaultRoles)

        // Viewers and header-visible groups feed one list. A team or a group is resolved, and any
        // other type aborts with DataWriteException.
        val serviceViewers = joinNotNull(item.viewers, item.headerVisibleGroups).filterNotNull()
                .map { authorityHolder ->
                    when (authorityHolder) {
                        is ProjectTeam -> container.projectTeamDAO.resolve(authorityHolder.id, true)
                        is UserGroup -> container.userGroupDAO.resolve(authorityHolder.id, true)
                        else -> throwUnsupportedServiceViewers(authorityHolder::class.java)
                    }
                }
        // Listed viewers are only added here; viewers missing from the item are not removed.
        serviceViewers.forEach {
            updateServiceViewers(xd.uuid, it, true)
        }
        // Only a new entity gets a derived key; for an existing one a null item key keeps the
        // stored key.
        val key = if (xd.isNew) createKeyAndApplyForNewService(item, xd) else item.key
        key?.run {
            if (!xd.isDefined(XdService::key) || xd.key != this) xd.key = this
        }

        // Updates the existing license or creates one attached to this service, with allow-all
        // security.
        item.licenseSettings?.also {
            val licenseUpdater = LicenseUpdater(xd, container, JetPassAllowAllSecurity())
            licenseUpdater.updateEntity(xd.license ?: licenseUpdater.createEntity(it), it)
        }

        // Runs after the service-specific fields, so the inherited authority-holder handling sees
        // the key and the other fields already set.
        super.updateEntity(xd, item)
    }

    private fun throwUnsupportedServiceViewers(javaClass: Class<*>): Nothing {
        throw DataWriteException("Service viewers are allowed to contain groups and teams only. Type [${javaClass.simpleName}] is not supported.")
    }

    // Re-resolves the service by uuid and adds or removes the holder in its viewers collection.
    private fun updateServiceViewers(serviceId: String, authorityHolder: XdAuthorityHolder, add: Boolean) {
        val xdService = resolve(serviceId, true, true)
        if (add) {
            xdService.viewers.add(authorityHolder)
        } else {
            xdService.viewers.remove(authorityHolder)
        }
    }

    // Trims id and key. For example, id " abc " with an empty key sets uuid and key to "abc" after
    // a warning. When both are blank, a key is generated and applyKeyForNewService is not called,
    // so that key gets neither trust nor host-service handling.
    private fun createKeyAndApplyForNewService(item: Service, xdService: XdService): String {
        val id = StringUtils.trimToNull(item.id)
        var key = StringUtils.trimToNull(item.key)
        if (key == null && id != null) {
            logger.warn { "Service key is empty, using id as key" }
            xdService.uuid = id
            key = id
        }
        return if (key == null) {
            generateKey(id, StringUtils.trimToNull(item.name))
                    .also {
                        logger.info { "Generated key for new service: $it" }
                    }
        } else {
            applyKeyForNewService(key, xdService)
            key
        }
    }

    // Keys in the apriory verified list make the service trusted. The master key makes this
    // service the root's host service.
    private fun applyKeyForNewService(key: String, xdService: XdService) {
        if (key in jetPass.aprioryVerifiedServiceIds) {
            xdService.trusted = true
        }
        if (key == jetPass.masterServiceID) {
            val currentHostService = XdRoots.rootService.hostService
            // delete current service license if hostService is changed
            if (currentHostService != xdService) {
                // The previous host's license is deleted only when hosting actually moves to
                // another service.
                currentHostService.license?.delete(null, XdMergeAction.DELETE)
            }
            XdRoots.rootService.hostService = xdService
        }
    }

    // Name "My Service" gives "my-service". If a service already has the name "my-service", the
    // result becomes "my-service-" plus the id, or a random UUID when there is no id. With no
    // name, the key is just the id or the UUID.
    private fun generateKey(trimmedID: String?, trimmedName: String?): String {
        val nameBasedKey = trimmedName?.toLowerCase()?.replace(' ', '-')
        val id = trimmedID ?: UUID.randomUUID().toString()
        return if (nameBasedKey == null) {
            id
        } else if (XdService.query(XdService::name eq nameBasedKey).any()) {
            "$nameBasedKey-$id"
        } else {
            nameBasedKey
        }
    }

    // Name lookups match the exact stored name.
    override fun nameFilter(name: String): NodeBase = XdService::name eq name

    override fun wrapEntity(xd: XdService) = JetPassService(xd, container)

    // The entity is fully populated by updateEntity before the hosted-instance checks and the
    // secret step run.
    override fun doCreate(item: Service): Service {
        val xd = createEntity(item)
        updateEntity(xd, item)

        // The hub default service is exempt. For any other service on a hosted instance,
        // verification compares both id and key with the apriory list.
        if (jetPass.isHostedInstance && JetPassMainApp.HUB_DEFAULT_SERVICE_ID != item.id) {
            logger.info { "Creating hosted service ${item.key}" }
            val aprioryVerifiedServiceIds = jetPass.aprioryVerifiedServiceIds
            if (aprioryVerifiedServiceIds.isNotEmpty()) {
                logger.info { "Apriory verified service ids: $aprioryVerifiedServiceIds" }
            }
            val verified = aprioryVerifiedServiceIds.contains(item.id) || aprioryVerifiedServiceIds.contains(item.key)
            if (!verified) {
                // An unverified service is only logged with a stack trace; creation still
                // continues.
                logger.error(Exception()) { "Service is not verified" }
            } else {
                logger.info { "Service is verified" }
            }
        }

        // A supplied non-empty secret is stored; otherwise a new one is generated. In both cases
        // the value is kept for the returned wrapper.
        val secret = if (!item.secret.isNullOrEmpty()) {
            xd.setSecret(item.secret!!)
            item.secret
        } else xd.generateSecret()
        // Writes the pending changes before the wrapper holding the secret is returned.
        DnqUtils.getCurrentTransientSession().flush()
        return JetPassService(xd, container, secret)
    }

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.service(authorityHolderId)

    // This method and the five below each run in their own transaction and act only on the named
    // service through its updater.
    fun addResource(serviceID: String, resource: Resource): Resource {
        return container.daoTransaction {
            ResourceUpdater(resolve(serviceID, true), container).create(resource)
        }
    }

    fun removeResource(serviceID: String, resourceId: String) {
        container.daoTransaction {
            ResourceUpdater(resolve(serviceID, true), container).delete(resourceId)
        }
    }

    fun addPermission(serviceID: String, permission: Permission): Permission {
        return container.daoTransaction {
            PermissionUpdater(resolve(serviceID, true), container).create(permission)
        }
    }

    fun removePermission(serviceID: String, permissionId: String) {
        container.daoTransaction {
            PermissionUpdater(resolve(serviceID, true), container).delete(permissionId)
        }
    }

    fun addDefaultRole(serviceID: String, defaultRole: Role): Role {
        return container.daoTransaction {
            DefaultRoleUpdater(resolve(serviceID, true), container).create(defaultRole)
        }
    }

    fun removeDefaultRole(serviceID: String, defaultRoleId: String) {
        container.daoTransaction {
            DefaultRoleUpdater(resolve(serviceID, true), container).delete(defaultRoleId)
        }
    }

    // Header-visible groups live in the same viewers collection, so adding one here also makes it
    // a service viewer, and removing it drops it as a viewer.
    fun addHeaderVisibleGroup(serviceID: String, groupId: String): UserGroup {
        return updateHeaderVisibleGroups(serviceID, groupId, true)
    }

    fun removeHeaderVisibleGroup(serviceID: String, groupId: String) {
        updateHeaderVisibleGroups(serviceID, groupId, false)
    }

    // Accepts project teams and user groups only, and returns the holder wrapped by the DAO that
    // resolved it.
    fun addServiceViewer(serviceId: String, authorityHolder: AuthorityHolder): AuthorityHolder {
        return container.daoTransaction {
            val (xdEntity, apiItem) = when (authorityHolder) {
                is ProjectTeam -> container.jetPassProjectTeamDAO
                        .resolve(authorityHolder, true).let { it to container.jetPassProjectTeamDAO.wrapEntity(it) }
                is UserGroup -> container.jetPassUserGroupDelegatingDAO
                        .resolve(authorityHolder.id, true).let { it to container.jetPassUserGroupDelegatingDAO.wrapEntityAsGroup(it) }
                else -> throwUnsupportedServiceViewers(authorityHolder::class.java)
            }
            updateServiceViewers(serviceId, xdEntity, true)
            apiItem
        }
    }

    // Rejects other holder types with the same DataWriteException that addServiceViewer throws.
    fun removeServiceViewer(serviceId: String, authorityHolder: AuthorityHolder) {
        container.daoTransaction {
            val xdEntity = when (authorityHolder) {
                is ProjectTeam -> container.jetPassProjectTeamDAO.resolve(authorityHolder, true)
                is UserGroup -> container.jetPassUserGroupDelegatingDAO.resolve(authorityHolder.id, true)
                else -> throwUnsupportedServiceViewers(authorityHolder::class.java)
            }
            updateServiceViewers(serviceId, xdEntity, false)
        }
    }

    // Returns the group wrapped as a UserGroup after the change, also for removals.
    private fun updateHeaderVisibleGroups(serviceID: String, authorityID: String, addGroup: Boolean): UserGroup {
        return container.daoTransaction {
            val groupDAO = container.jetPassUserGroupDelegatingDAO
            val authority = groupDAO.resolve(authorityID, true)
            updateServiceViewers(serviceID, authority, addGroup)

            groupDAO.wrapEntityAsGroup(authority)
        }
    }

    // Builds the header items inside a DAO transaction, passing its argument to GetHeaderItems.
    @Throws(DataAccessException::class)
    fun getHeaderItems(): Sequence<HeaderItem> {
        return container.daoTransaction {
            GetHeaderItems(this@JetPassServiceDAO)(it)
        }
    }

    // This method and the next two resolve the service and pass only the redirect URI details to
    // the entity.
    fun addUntrustedRedirectURI(service: Service, untrustedRedirectURI: UntrustedRedirectURI): UntrustedRedirectURI {
        return container.daoTransaction {
            val xdService = resolve(service, true, true)
            xdService.addUntrustedRedirectUri(untrustedRedirectURI.redirectURI, untrustedRedirectURI.triedFrom, untrustedRedirectURI.triedAt)
        }
    }

    fun acceptUntrustedRedirectURI(service: Service, untrustedRedirectURI: UntrustedRedirectURI) {
        container.daoTransaction {
            val xdService = resolve(service, true, true)
            xdService.acceptUntrustedRedirectUri(untrustedRedirectURI.redirectURI)
        }
    }

    fun rejectUntrustedRedirectURI(service: Service, untrustedRedirectURI: UntrustedRedirectURI) {
        container.daoTransaction {
            val xdService = resolve(service, true, true)
            xdService.rejectUntrustedRedirectUri(untrustedRedirectURI.redirectURI)
        }
    }

    // Backs the gated fields in updateEntity; any other caller on an existing service gets
    // SecurityViolationException.
    private fun assertSelfOrRootAndNotNew(xd: XdService) {
        if (xd.isNew) return
        if (!security.isSelf(xd) && !security.byRoot()) {
            throw SecurityViolationException("Only service itself can update its vendor, applicationName, version, and releaseDate")
        }
    }

    // Scopes permission DAO operations to one service. Deleting a permission that belongs to
    // another service reports it as not found.
    private inner class PermissionUpdater(
            private val service: XdService, container: JetPassDAOContainer
    ) : JetPassPermissionDAO(container, JetPassPermissionSecurity(service)), JetPassUpdatable<Permission, XdPermission> {

        override fun resolveService(permission: Permission?): XdService = service

        override fun deleteEntity(xd: XdPermission, successor: XdPermission?) {
            if (xd.service != service) throw ItemNotFoundException(apiType.simpleName, xd.uuid)
            super.deleteEntity(xd, successor)
        }
    }

    // Same service scoping for resources, with JetPassResourceSecurity built for that service.
    private class ResourceUpdater(
            private val service: XdService, container: JetPassDAOContainer
    ) : JetPassResourceDAO(container, JetPassResourceSecurity(service)) {

        override fun resolveService(resource: Resource): XdService = service

        override fun deleteEntity(xd: XdResource, successor: XdResource?) {
            if (xd.service != service) throw ItemNotFoundException(apiType.simpleName, xd.uuid)
            super.deleteEntity(xd, successor)
        }
    }

    companion object : KLogging()

    // Default-role DAO confined to one service's defaultRoles, using allow-all security.
    private class DefaultRoleUpdater(private val service: XdService, container: JetPassDAOContainer)
        : JetPassBaseRoleDAO<XdDefaultRole>(container) {
        override val entityType = XdDefaultRole
        override val security = JetPassAllowAllSecurity<XdDefaultRole>()
        override val queryExecutor = QueryExecutor(XdDefaultRole, security)
        override fun resolveOrNull(id: String): XdDefaultRole? = XdDefaultRole.resolve(id)

        /**
         * Matches within this service by id, then key, then name, so an item without an id can
         * still hit an existing role.
         */
        override fun resolveOrNull(item: Role): XdDefaultRole? = service.defaultRoles.firstOrNull(XdDefaultRole::id eq item.id)
                ?: service.defaultRoles.firstOrNull(XdDefaultRole::key eq item.key)
                ?: service.defaultRoles.firstOrNull(XdDefaultRole::name eq item.name)

        override fun canCreate(item: Role?) = security.canCreate()

        /**
         * Permissions for a role resolve only among this service's permissions, by id and then by
         * key.
         */
        override fun resolvePermission(permission: Permission): XdPermission? {
            return service.permissions.firstOrNull(XdPermission::id eq permission.id)
                    ?: service.permissions.firstOrNull(XdPermission::key eq permission.key)
        }

        override fun createEntity(item: Role) = XdDefaultRole.new(service, item.key, item.name)

        override fun deleteEntity(xd: XdDefaultRole, successor: XdDefaultRole?) {
            if (xd.service != service) throw ItemNotFoundException(apiType.simpleName, xd.uuid)
            super.deleteEntity(xd, successor)
        }
    }

    // Settings DAO that treats the service's license as the single settings entity.
    class LicenseUpdater(private val service: XdService, container: JetPassDAOContainer, security: CreateGlobalSecurity<XdSettings>)
        : JetPassSettingsDAO(container, security) {
        /**
         * Ignores the item and returns the service's current license, or null so that one gets
         * created.
         */
        override fun resolveOrNull(item: Settings): XdLicenseSettings? = service.license
        override fun createEntity(item: Settings) = XdLicenseSettings.new().apply { this.service = this@LicenseUpdater.service }
    }
}

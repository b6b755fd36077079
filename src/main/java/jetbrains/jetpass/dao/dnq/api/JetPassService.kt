/*
 * Exposes a stored service entity through the Service API. Nearly every getter runs inside a
 * legacyTransactional block and reads one field of the wrapped xd entity. Collection-valued
 * properties become API sequences through the DAOs that container holds. Viewers merge user groups
 * and project teams into one union, which getHeaderVisibleGroups then turns into a plain list of
 * user groups. The secret comes from the constructor, not the entity, and license settings are
 * built with the file-level licenseCache.
 */
package jetbrains.jetpass.dao.dnq.api

import java.util.Calendar
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolder
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProjectTeam
import jetbrains.jetpass.dao.dnq.api.authority.toTeamGroup
import jetbrains.jetpass.dao.dnq.api.security.JetPassRole
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dao.dnq.api.settings.JetPassLicenseSettings
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.filterIsInstance
import org.joda.time.DateTimeZone
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

/**
 * secret defaults to null and is kept only in memory; it is never written to xd.
 */
class JetPassService(
    xd: XdService, container: JetPassDAOContainer, private val secret: String? = null
) : JetPassAuthorityHolder<XdService>(xd, container), Service {

    override fun getVersion(): String? = legacyTransactional { xd.version }
    override fun getVendor(): String? = legacyTransactional { xd.vendor }
    override fun getApplicationName(): String? = legacyTransactional { xd.applicationName }
    /**
     * The release date is shifted to UTC before becoming a Calendar; a missing date gives null.
     */
    override fun getReleaseDate(): Calendar? = legacyTransactional { xd.releaseDate?.withZone(DateTimeZone.UTC)?.toCalendar() }
    override fun getHomeUrl(): String? = legacyTransactional { xd.homeUrl }
    override fun getBaseUrls(): Iterable<String> = legacyTransactional { xd.baseURLs }
    override fun getUserUriPattern(): String? = legacyTransactional { xd.userUriPattern }
    override fun getGroupUriPattern(): String? = legacyTransactional { xd.groupUriPattern }
    override fun getIconUrl(): String? = legacyTransactional { xd.iconURI }
    override fun getRedirectUris(): Iterable<String> = legacyTransactional { xd.redirectURIs }
    fun getUntrustedRedirectUris(): Iterable<UntrustedRedirectURI> =
        legacyTransactional { xd.untrustedRedirectURIs }

    override fun getResources(): Sequence<Resource> = legacyTransactional {
        xd.resources.toSequence(container.jetPassResourceDAO)
    }

    override fun getPermissions(): Sequence<Permission> = legacyTransactional {
        xd.permissions.toSequence(container.jetPassPermissionDAO)
    }

    override fun getDefaultRoles(): Sequence<Role> = legacyTransactional {
        xd.defaultRoles.toSequence(container.jetPassRoleDAO)
    }

    // Project teams are shown as their team groups
    override fun getHeaderVisibleGroups(): List<UserGroup> = legacyTransactional {
        // Any viewer that is not a project team is cast to UserGroup, which relies on getViewers
        // only yielding items built from XdBaseUserGroup and XdProjectTeam entities.
        getViewers().map { if (it is JetPassProjectTeam) it.toTeamGroup() else it as UserGroup }.toList()
    }

    override fun getViewers(): Iterable<AuthorityHolder> = legacyTransactional {
        // Viewers are split by entity type so each part is wrapped by its own DAO; viewers of any
        // other type are dropped.
        UnionSequence(
            xd.viewers.filterIsInstance(XdBaseUserGroup).toSequence(container.jetPassUserGroupDAO),
            xd.viewers.filterIsInstance(XdProjectTeam).toSequence(container.jetPassProjectTeamDAO)
        )
    }

    /**
     * isVerified and isTrusted both report the same trusted flag.
     */
    override fun isVerified(): Boolean? = isTrustedInternal()

    override fun isTrusted(): Boolean? = isTrustedInternal()

    private fun isTrustedInternal(): Boolean = legacyTransactional { xd.trusted }

    override fun getLicenseSettings(): JetPassLicenseSettings? = legacyTransactional {
        // With no license on the entity this returns null; otherwise the license is wrapped
        // together with the shared cache.
        xd.license?.let { jetlicense -> JetPassLicenseSettings(jetlicense, container, licenseCache) }
    }

    override fun getKey(): String = legacyTransactional { xd.key }

    /**
     * Read outside a transaction, since the value never touches the store.
     */
    override fun getSecret(): String? = secret
}

/**
 * Top-level property resolved through the bean delegate, used by every JetPassService in
 * getLicenseSettings.
 */
internal val licenseCache by bean<HubLicenseCache>()

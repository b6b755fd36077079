package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import kotlinx.dnq.RequiredPropertyUndefinedException

/**
 * Every getter reads the entity inside its own legacyTransactional block; the verdict on the
 * licence comes from the licence cache.
 */
class JetPassLicenseSettings(
    xd: XdLicenseSettings, container: JetPassDAOContainer, private val licenseCache: HubLicenseCache
) : JetPassSettings<XdLicenseSettings>(xd, container), LicenseSettings {

    override val licenseKey: String? get() = legacyTransactional { xd.licenseKey }

    override val licenseName: String? get() = legacyTransactional { xd.licenseName }

    override val users: Iterable<User> get() = legacyTransactional { xd.users.toSequence(container.jetPassUserDAO) }

    override val autoJoinGroups: Iterable<UserGroup> get() = legacyTransactional { xd.autoJoinGroups.toSequence(container.jetPassUserGroupDAO) }

    /**
     * Null for a licence without a service, such as the server's own one, and for a service the
     * caller may not read.
     */
    override val service: Service?
        get() = legacyTransactional {
            try {
                xd.service.wrapIfCanReadOrNull(container.jetPassServiceDAO)
            } catch (e: RequiredPropertyUndefinedException) {
                null
            }
        }

    /**
     * Why the licence library refuses the licence; null when it accepts it.
     */
    val validationError: String? get() = legacyTransactional { licenseCache.getLicense(xd).refusal.message }
}

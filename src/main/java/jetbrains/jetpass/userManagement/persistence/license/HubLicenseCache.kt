package jetbrains.jetpass.userManagement.persistence.license

import javax.inject.Named
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.LicenseValidator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.size
import mu.KLogging
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The licence library's verdict on the licence issued to [name] with [key]. The library answers
 * only with refusals ([refusal] says why) and gives no licence data beyond that.
 */
class HubLicense(val name: String?, val key: String?, val refusal: InvalidLicenseException)

/** The number of users the licence covers: a refused licence covers none. */
val HubLicense.totalUserCount: Int get() = 0

/**
 * Validates licences with the licence library and keeps the last verdict per name and key. The
 * server's own licence is XdRoots.hubLicense; [hostLicenseChecker] checks what it allows.
 */
@Named
class HubLicenseCache {
    @Volatile
    private var last: HubLicense? = null

    /** Checks of the server's own licence; each throws InvalidLicenseException when refused. */
    @get:JvmName("hostLicenseCheckerValue")
    val hostLicenseChecker = HostLicenseChecker()

    fun getHostLicenseChecker(): HostLicenseChecker = hostLicenseChecker

    fun isHubLicenseValid(): Boolean = try {
        hostLicenseChecker.checkBasicValidity()
        true
    } catch (e: InvalidLicenseException) {
        false
    }

    /** Asks the licence library about the licence stored in [settings]. */
    fun getLicense(settings: XdLicenseSettings): HubLicense = validate(settings.licenseName, settings.licenseKey)

    /** Throws InvalidLicenseException when the licence in [settings] is refused. */
    fun checkLicense(settings: XdLicenseSettings) {
        throw getLicense(settings).refusal
    }

    /**
     * Brings the users of [settings] in line with the licence: users of its auto-join groups join
     * it while the licence has seats left.
     */
    fun applyConstraints(settings: XdLicenseSettings) {
        var seats = getLicense(settings).totalUserCount - settings.users.size()
        settings.autoJoinGroups.asSequence().forEach { group ->
            group.transitiveUsers.exclude(settings.users).asSequence().forEach { user ->
                if (seats > 0) {
                    settings.users.add(user)
                    seats--
                }
            }
        }
        if (seats <= 0) logger.info { "License ${settings.licenseName} has no seats left for auto-join users" }
    }

    private fun hubLicense(): HubLicense = legacyTransactional { getLicense(XdRoots.hubLicense) }

    private fun validate(name: String?, key: String?): HubLicense {
        last?.takeIf { it.name == name && it.key == key }?.let { return it }
        // The library throws to refuse; it has no other answer.
        val refusal = try {
            LicenseValidator.validate(name, key)
        } catch (e: InvalidLicenseException) {
            e
        }
        return HubLicense(name, key, refusal).also { last = it }
    }

    inner class HostLicenseChecker {
        /** Throws when the server's licence is refused. */
        fun checkBasicValidity() {
            throw InvalidLicenseException("License is not valid: ${hubLicense().refusal.message}")
        }

        /** Throws unless one more user fits in the licence. */
        fun checkAllowsMoreUsers() = checkUsers("No more users can be created")

        /** Throws when there are more users than the licence allows. */
        fun checkUsersLimitNotExceeded() = checkUsers("The number of users is not covered by the license")

        /** Throws when the licence does not allow banning the guest ([isGuest]) or a user. */
        fun checkCanBan(isGuest: Boolean) {
            throw InvalidLicenseException("${if (isGuest) "Guest" else "User"} cannot be banned: ${hubLicense().refusal.message}")
        }

        private fun checkUsers(message: String) {
            val license = hubLicense()
            val count = legacyTransactional { XdUser.all().asSequence().count { !it.banned } }
            throw InvalidLicenseException("$message: $count active user(s), license ${license.name ?: "<none>"} " +
                    "covers ${license.totalUserCount}: ${license.refusal.message}")
        }
    }

    companion object : KLogging()
}

/** A permission of the server itself, known by [key]. */
private class BuiltinPermissionItem(override val key: String, override val name: String) : Permission {
    override val id: String get() = key
    override val service: Service? get() = null
    override val isGlobal: Boolean get() = false
    override val entityType: String? get() = null
    override val description: String? get() = name
    override val operation: String? get() = null
}

@Configuration(proxyBeanMethods = false)
class LicensePermissionBeans {
    /**
     * The server's own permissions, one per BuiltinPermission key: without a valid licence only
     * these stay allowed, so the server can still be administered.
     */
    @Bean(name = ["adminPermissions"])
    fun adminPermissions(): Collection<Permission> = BuiltinPermission.all.map { (key, name) -> BuiltinPermissionItem(key, name) }
}

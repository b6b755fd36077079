package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.service.api.JetPassMainApp
import kotlinx.dnq.query.firstOrNull

/**
 * The entities every store has from its start (made by [initRoots]): the server's own service,
 * the settings, the server's licence, the All Users group, the guest and the global project.
 */
object XdRoots {
    /** The uuid and key of the root service. */
    const val ROOT_SERVICE_ID = JetPassMainApp.HUB_DEFAULT_SERVICE_ID

    /** The server itself. */
    val rootService: XdService
        get() = XdService.resolve(ROOT_SERVICE_ID) ?: throw IllegalStateException("The root service does not exist; initRoots() was not run")

    /** The licence the server runs under: the host service's, else the root service's (made when missing). */
    val hubLicense: XdLicenseSettings
        get() = rootService.let { root -> root.hostService.license ?: root.license ?: XdLicenseSettings.new { service = root } }

    val publicSettings: XdPublicSettings get() = XdPublicSettings.instance
    val internalSettings: XdInternalSettings get() = XdInternalSettings.instance
    val smtpSettings: XdSMTPSettings get() = XdSMTPSettings.instance
    val jabberSettings: XdJabberSettings get() = XdJabberSettings.instance
    val backupSettings: XdBackupSettings get() = XdBackupSettings.instance
    val importSettings: XdImportSettings get() = XdImportSettings.instance
    val throttlingSettings: XdThrottlingSettings get() = XdThrottlingSettings.instance
    val clientCertAuthSettings: XdClientCertAuthSettings get() = XdClientCertAuthSettings.instance

    /** The All Users group. */
    val rootUserGroup: XdBaseUserGroup get() = XdAllUsersGroup.instance

    val globalProject: XdProject get() = XdGlobalProject.instance

    /** The guest user, when it exists. */
    val guest: XdGuestUser? get() = XdGuestUser.all().firstOrNull()
}

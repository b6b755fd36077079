/*
 * Maps the generic Settings API onto persisted settings entities, most of which are single root
 * objects reached through XdRoots. resolveOrNull finds an entity by id or by type key, and
 * getUpdaterFor picks a SettingsUpdater for it. That updater both wraps the entity into its API
 * object (createItem) and copies an incoming API object onto it (updateEntity). The typed getters
 * wrap the root entities inside container.daoTransaction. Across the updaters, a null field in the
 * incoming item leaves the stored value unchanged, and for many string fields an empty string
 * clears the stored value to null.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.ClientCertAuthSettings
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPMessage
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.settings.UpdateStatus
import jetbrains.jetpass.core.lang.strippedName
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.settings.SettingsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.CreateGlobalSecurity
import jetbrains.jetpass.dao.dnq.api.security.JetPassSettingsSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.dnq.throttling.UsernameRateLimiter
import jetbrains.jetpass.dao.dnq.throttling.applyStoredSettings
import jetbrains.jetpass.dao.dnq.throttling.resetSettings
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdClientCertAuthSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.setSSLKeyStoreIfNotEmpty
import jetbrains.jetpass.dao.dnq.api.evalWithLock
import kotlin.reflect.KCallable
import kotlinx.dnq.RequiredPropertyUndefinedException
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined
import org.joda.time.DateTime

/**
 * The suppression covers the unchecked casts in getUpdaterFor and in
 * ThrottlingSettingsUpdater.runIfNotHosted, where a property reference is invoked as a function.
 */
@Suppress("unchecked_cast")
open class JetPassSettingsDAO(
        container: JetPassDAOContainer,
        final override val security: CreateGlobalSecurity<XdSettings> = JetPassSettingsSecurity()
) : JetPassMutableDAO<Settings, XdSettings>(container), SettingsDAO {

    override val entityType = XdSettings

    override val apiType = Settings::class.java

    /**
     * Queries use the same security object that canCreate and sendSMTPMessage consult.
     */
    override val queryExecutor = QueryExecutor(XdSettings, security)

    /**
     * The collaborators below come from bean delegates with required = false, and each is used
     * only by the operations that need it. For example, logFileService is used by internal
     * settings, loginThrottler by throttling, and persistentEntityStore by the backup readonly
     * switch.
     */
    private val localeManager by bean<LocaleContainer>(required = false)

    /**
     * Internal rather than private, because LicenseSettingsUpdater uses it both to build
     * JetPassLicenseSettings and to validate the license.
     */
    internal val licenseCache by bean<HubLicenseCache>(required = false)

    private val jetPass by bean<JetPassMainApp>(required = false)

    private val persistentEntityStore by bean<PersistentEntityStoreImpl>(required = false)

    private val updateCheckerService by bean<UpdateCheckerServiceImpl>(required = false)

    private val loginThrottler by bean<UsernameRateLimiter>(required = false)

    private val hubPrincipalManager by bean<HubPrincipalManager>(required = false)

    private val logFileService by bean<LogFileService>(required = false)

    /**
     * Tries a regular lookup first; if that finds nothing, the id is treated as a settings type
     * key. For example, an id equal to XdSMTPSettings.TYPE yields XdRoots.smtpSettings. Any id
     * that neither resolves nor matches a listed key gives null.
     */
    override fun resolveOrNull(id: String): XdSettings? =
            with(entityType) {
                resolve(id) ?: when (id) {
                    XdLicenseSettings.TYPE -> XdRoots.hubLicense
                    XdInternalSettings.TYPE -> XdRoots.internalSettings
                    XdSMTPSettings.TYPE -> XdRoots.smtpSettings
                    XdJabberSettings.TYPE -> XdRoots.jabberSettings
                    XdBackupSettings.TYPE -> XdRoots.backupSettings
                    XdImportSettings.TYPE -> XdRoots.importSettings
                    XdPublicSettings.TYPE -> XdRoots.publicSettings
                    XdThrottlingSettings.TYPE -> XdRoots.throttlingSettings
                    XdClientCertAuthSettings.TYPE -> XdRoots.clientCertAuthSettings
                    else -> null
                }
            }

    /**
     * The item is ignored; the decision rests entirely on security.canCreate().
     */
    override fun canCreate(item: Settings?): Boolean = security.canCreate()

    /**
     * Only a LicenseSettings item produces a new entity. Every other settings type can only be
     * reached as an existing root object via resolveOrNull, so creating one throws.
     */
    override fun createEntity(item: Settings): XdSettings = when (item) {
        is LicenseSettings -> XdLicenseSettings.new()
        else -> throw UnsupportedOperationException()
    }

    /**
     * Only LicenseSettingsUpdater overrides deleteEntity; for any other settings type the base
     * updater throws UnsupportedOperationException.
     */
    override fun deleteEntity(xd: XdSettings, successor: XdSettings?) =
            getUpdaterFor(xd).deleteEntity(successor)

    /**
     * The item must be of the API type that belongs to the entity's updater, because the updater
     * cast in getUpdaterFor is unchecked.
     */
    override fun updateEntity(xd: XdSettings, item: Settings) =
            getUpdaterFor(xd).updateEntity(item)

    /**
     * Unlike the other getters, this one goes through the updater's createItem and casts, so the
     * license cache is passed into the wrapper.
     */
    fun getLicenseSettings(): LicenseSettings = container.daoTransaction {
        getUpdaterFor(XdRoots.hubLicense).createItem() as LicenseSettings
    }

    fun getPublicSettings(): PublicSettings = container.daoTransaction {
        JetPassPublicSettings(XdRoots.publicSettings, container)
    }

    fun getInternalSettings(): InternalSettings = container.daoTransaction {
        // Internal settings also receive logFileService, and throttling settings receive
        // loginThrottler, because their wrappers work with those services.
        JetPassInternalSettings(XdRoots.internalSettings, container, logFileService)
    }

    fun getSMTPSettings(): SMTPSettings = container.daoTransaction {
        JetPassSMTPSettings(XdRoots.smtpSettings, container)
    }

    fun getJabberSettings(): JabberSettings = container.daoTransaction {
        JetPassJabberSettings(XdRoots.jabberSettings, container)
    }

    fun getBackupSettings(): BackupSettings = container.daoTransaction {
        JetPassBackupSettings(XdRoots.backupSettings, container)
    }

    fun getImportSettings(): ImportSettings = container.daoTransaction {
        JetPassImportSettings(XdRoots.importSettings, container)
    }

    fun getThrottlingSettings(): ThrottlingSettings = container.daoTransaction {
        JetPassThrottlingSettings(XdRoots.throttlingSettings, container, loginThrottler)
    }

    fun getClientCertAuthSettings(): ClientCertAuthSettings = container.daoTransaction {
        JetPassClientCertAuthSettings(XdRoots.clientCertAuthSettings, container)
    }

    /**
     * Both test methods hand the work to an action object that container.daoTransaction evaluates.
     */
    fun testEmail(email: String) =
            container.daoTransaction(eval = TestEmailAction(email))

    fun testJabber(jabber: String) =
            container.daoTransaction(eval = TestJabberAction(jabber))

    /**
     * The recipient must resolve to an XdUser with an email address. If requireEmailVerification
     * is true, that address must also be verified. Subject and htmlText are required and raise
     * EmptyFieldException when null. The unsubscribe URL is passed through as given.
     */
    fun sendSMTPMessage(message: SMTPMessage, requireEmailVerification: Boolean) = container.daoTransaction {
        //check that current user can send messages for other users
        security.canUpdate(null)
        (container.userDAO.resolve(message.to) as? XdUser)?.let { user ->
            user.profile.email?.let { email ->
                if (!requireEmailVerification || email.verified) {
                    XdSMTPSettings.instance.send(user, email.email, message.subject
                            ?: throw EmptyFieldException(SMTPMessage::class.simpleName, SMTPMessage::subject.name),
                            message.htmlText ?: throw EmptyFieldException(SMTPMessage::class.simpleName, SMTPMessage::htmlText.name),
                            message.unsubscribeURL)
                } else {
                    throw DataAccessException("Cannot send message to user ${user.login} [${user.uuid}] because email is not verified")
                }
            } ?: throw DataAccessException("Cannot send message to user ${user.login} [${user.uuid}] because email is not defined")
            // Leaves the transaction block after a successful send. The anonymous-user exception
            // below is therefore reached only when message.to does not resolve to an XdUser.
            return@daoTransaction
        }
        throw DataAccessException("Cannot send message to anonymous user")
    }

    /**
     * The backup root passes through checkUpdatable before backup(targetVersion) is called on it.
     * The returned status is built from that same entity after the backup call.
     */
    fun backup(targetVersion: String?): BackupSettings.Status = container.daoTransaction {
        checkUpdatable(XdRoots.backupSettings, this@JetPassSettingsDAO).apply {
            backup(targetVersion)
        }.let {
            BackupStatus(it)
        }
    }

    /**
     * After an entity's own reset(), throttling settings also need the limiter's in-memory key map
     * cleared and the stored values re-applied, so the running limiter matches the reset entity.
     */
    fun reset(settingID: String): Settings = container.daoTransaction {
        resolve(settingID, true, true).apply {
            reset()
            if (this is XdThrottlingSettings) {
                loginThrottler.keyMap.resetSettings()
                loginThrottler.applyStoredSettings(this)
            }
        }.let {
            wrapEntity(it)
        }
    }

    /**
     * A fresh updater is created on each call and only used to build the API object.
     */
    override fun wrapEntity(xd: XdSettings): Settings = getUpdaterFor(xd).createItem()

    /**
     * Each settings subtype maps to exactly one updater, and a new updater is built per call. The
     * throttling updater captures jetPass.isHostedInstance at creation. An unlisted subtype fails
     * with its type in the message.
     */
    private fun getUpdaterFor(settings: XdSettings): SettingsUpdater<Settings, XdSettings> =
            when (settings) {
                is XdLicenseSettings -> LicenseSettingsUpdater(settings, jetPass)
                is XdPublicSettings -> PublicSettingsUpdater(settings)
                is XdInternalSettings -> InternalSettingsUpdater(settings)
                is XdSMTPSettings -> SMTPSettingsUpdater(settings)
                is XdJabberSettings -> JabberSettingsUpdater(settings)
                is XdBackupSettings -> BackupSettingsUpdater(settings)
                is XdImportSettings -> ImportSettingsUpdater(settings)
                is XdThrottlingSettings -> ThrottlingSettingsUpdater(settings, jetPass.isHostedInstance, loginThrottler)
                is XdClientCertAuthSettings -> AuthSettingsUpdater(settings)
                else -> throw UnsupportedOperationException("No updater for ${settings.type}")
            } as SettingsUpdater<Settings, XdSettings>

    /**
     * Copies the available locales into a list, so callers get a snapshot rather than the
     * manager's iterable.
     */
    fun getAvailableLocales(): Iterable<Locale> = localeManager.availableLocales.toList()

    fun getUpdateStatus(): UpdateStatus = updateCheckerService.recentStatus

    /**
     * Adding and removing auto-join groups both run through license.evalWithLock with an action
     * object that receives this DAO.
     */
    fun addAutoJoinGroup(license: LicenseSettings, group: UserGroup): UserGroup =
            license.evalWithLock(AddAutoJoinGroupAction(this, license, group))

    /**
     * This two-argument form passes keepUsers = false.
     */
    fun removeAutoJoinGroup(license: LicenseSettings, group: UserGroup) {
        removeAutoJoinGroup(license, group, false)
    }

    fun removeAutoJoinGroup(license: LicenseSettings, group: UserGroup, keepUsers: Boolean) {
        license.evalWithLock(RemoveAutoJoinGroupAction(this, license, group, keepUsers))
    }

    /**
     * Returning Nothing lets this serve as the fallback block of resolveOrThrowIfTeam when a group
     * id turns out to be a team.
     */
    internal fun throwTeamsInAutoJoinGroupsNotSupported(teamName: String): Nothing =
            throw DataWriteException("Using the team [$teamName] as a group in the license's auto-join groups is not supported")

    /**
     * Updaters are inner classes, so they use the DAO's container and beans directly. dao exposes
     * the outer DAO to action objects that receive an updater, such as the SMTP checks and the
     * throttling setters.
     */
    internal abstract inner class SettingsUpdater<I : Settings, E : XdSettings>(internal val settings: E) {
        val dao get() = this@JetPassSettingsDAO

        abstract fun createItem(): I

        abstract fun updateEntity(item: I)

        open fun deleteEntity(successor: E?) {
            throw UnsupportedOperationException()
        }
    }

    /**
     * The jetPass constructor parameter shadows the DAO's jetPass bean inside this updater.
     */
    internal inner class LicenseSettingsUpdater(license: XdLicenseSettings, val jetPass: JetPassMainApp) : SettingsUpdater<LicenseSettings, XdLicenseSettings>(license) {

        override fun createItem(): LicenseSettings = JetPassLicenseSettings(settings, container, licenseCache)

        override fun updateEntity(item: LicenseSettings) {
            val key = item.licenseKey
            val name = item.licenseName
            // On a hosted instance the name must equal one of three configured names. A null or
            // blank name is always rejected there, even when only users or groups are being
            // changed.
            if (jetPass.isHostedInstance) {
                val allowedLicenseNames = setOf(jetPass.hostedInstanceDomain, jetPass.hostedLicenseName, jetPass.freeHostedLicenseName)
                if (name.isNullOrBlank() || !allowedLicenseNames.contains(name)) {
                    throw DataWriteException("License update is prohibited InCloud unless license name is ${allowedLicenseNames.joinToString(", or ") { "\"$it\"" }}")
                }
            }
            // Only the combination of key and name decides. Key "K" with name "" stores K and
            // clears the name to null. Key null with name "" changes nothing. A non-empty key
            // never clears a stored key.
            if (key.isNullOrEmpty() && name.isNullOrEmpty()) {
                // neither key nor name given: current values are kept
            } else {
                if (!key.isNullOrEmpty()) {
                    settings.licenseKey = key
                }
                if (name != null) {
                    settings.licenseName = name.ifEmpty { null }
                }
            }
            // Users are only added, never removed, here. Ids that do not resolve are skipped
            // without error.
            item.users?.let { users ->
                val userDAO = container.jetPassUserDAO
                users.forEach {
                    userDAO.resolveOrNull(it)?.let { user ->
                        settings.users.add(user)
                    }
                }
            }
            // Groups are also only added. An id that turns out to be a team aborts the whole
            // update with DataWriteException.
            item.autoJoinGroups?.let { autoJoinGroups ->
                autoJoinGroups.forEach {
                    val group = container.jetPassUserGroupDelegatingDAO.resolveOrThrowIfTeam(it.id) {
                        throwTeamsInAutoJoinGroupsNotSupported(it.name)
                    }
                    settings.autoJoinGroups.add(group)
                }
            }
            // The service is replaced only when the given reference resolves; otherwise the
            // current service stays.
            item.service?.let { service ->
                resolveOrNull(service, container.jetPassServiceDAO)?.let {
                    settings.service = it
                }
            }
            // Reading the service forces the required-property check, so a license that ends up
            // with no service fails here with a DataAccessException.
            checkRequiredProperty("Cannot resolve service the license is associated with") { settings.service }
            val rootService = XdRoots.rootService
            // If the root service has handed hosting to another service but this license now
            // belongs to the root, the root becomes its own host again.
            if (rootService.hostService != rootService) {
                if (settings.service == rootService) {
                    rootService.hostService = rootService
                }
            }
            // If the license was on the host service and moved elsewhere, hosting follows it. For
            // example, with host A, a move from A to B makes B the host. A move from A to the root
            // is already handled by the block above, after which this test no longer matches.
            if (settings.getOldValue(XdLicenseSettings::service) == rootService.hostService &&
                    settings.service != rootService.hostService) {
                rootService.hostService = settings.service
            }

            // An invalid license is tolerated only for an existing entity whose key and name are
            // unchanged. That way edits to users, groups or service do not fail on an already
            // stored invalid license.
            try {
                licenseCache.checkLicense(settings)
            } catch (ex: InvalidLicenseException) {
                if (settings.isNew || settings.hasChanges(XdLicenseSettings::licenseKey) || settings.hasChanges(XdLicenseSettings::licenseName)) {
                    throw ex
                }
            }

            // Pending changes are flushed before LicenseConstraintsApplier runs as root.
            DnqUtils.getCurrentTransientSession().flush()

            // Runs after the flush above, so the constraints applier, executed as root, works on
            // the updated license state.
            hubPrincipalManager.runAsRoot(LicenseConstraintsApplier(this))
        }

        override fun deleteEntity(successor: XdLicenseSettings?) {
            val rootService = XdRoots.rootService
            // Only when the root hosts itself and this license belongs to the root does deletion
            // hand hosting on. If exactly one other service has a license, that service becomes
            // host. With none or two or more, the host stays unchanged.
            if (rootService.hostService == rootService && settings.service == rootService) {
                // if exactly one other service has a license, it becomes the host service
                val iterator = XdService.query(XdService::license ne null).exclude(rootService).asSequence().iterator()
                if (iterator.hasNext()) {
                    val firstServiceWithLicense = iterator.next()
                    if (!iterator.hasNext()) {
                        rootService.hostService = firstServiceWithLicense
                    }
                }
            }
            // The entity is deleted with XdMergeAction.DELETE, passing along the successor given
            // by the caller.
            settings.delete(successor, XdMergeAction.DELETE)
        }

        /**
         * The getter's value is discarded; the only purpose of the call is to turn
         * RequiredPropertyUndefinedException into a DataAccessException carrying errorMessage.
         */
        private fun <T> checkRequiredProperty(errorMessage: String, propertyGetter: () -> T) {
            try {
                propertyGetter()
            } catch (ex: RequiredPropertyUndefinedException) {
                throw DataAccessException(errorMessage)
            }
        }
    }

    internal inner class PublicSettingsUpdater(settings: XdPublicSettings) : SettingsUpdater<PublicSettings, XdPublicSettings>(settings) {

        fun createItem(entity: XdPublicSettings, container: JetPassDAOContainer): PublicSettings =
                JetPassPublicSettings(entity, container)

        override fun createItem(): PublicSettings = createItem(settings, container)

        override fun updateEntity(item: PublicSettings) {
            item.locale?.let {
                settings.locale = it
            }
            // The text, enabled and requiredForREST fields are assigned first, so the hasChanges
            // checks below see this request's changes.
            item.endUserAgreement?.let { agreement ->
                val xdAgreement = settings.endUserAgreement
                agreement.isEnabled?.let {
                    xdAgreement.enabled = it
                }
                agreement.isRequiredForREST?.let {
                    xdAgreement.requiredForREST = it
                }
                agreement.text?.let {
                    xdAgreement.text = it
                }
                val oldMajorVersion = xdAgreement.majorVersion
                // The major version is the requested one, or old + 1 when the text changed, and is
                // capped at old + 1. With old 3: request 7 gives 4 and minor 0. Request 3 with
                // changed text bumps the minor. Request 3 without a change keeps the minor.
                // Request 2 throws. No request and no text change leaves both versions alone.
                val newMajorVersion = (agreement.majorVersion
                        ?: (oldMajorVersion + 1).takeIf { xdAgreement.hasChanges(XdEndUserAgreement::text) })
                        ?.coerceAtMost(oldMajorVersion + 1)
                newMajorVersion?.let {
                    val newMinorVersion = when {
                        it == oldMajorVersion && xdAgreement.hasChanges(XdEndUserAgreement::text) -> xdAgreement.minorVersion + 1
                        it == oldMajorVersion -> xdAgreement.minorVersion
                        it < oldMajorVersion -> throw DataAccessException("Major version of end-user agreement cannot be decreased")
                        else -> 0
                    }
                    xdAgreement.majorVersion = it
                    xdAgreement.minorVersion = newMinorVersion
                }
                // updateTime moves only when one of the three stored agreement fields actually
                // changed, not when only the versions were set.
                if ((xdAgreement.hasChanges(XdEndUserAgreement::text) || xdAgreement.hasChanges(XdEndUserAgreement::enabled))
                        || xdAgreement.hasChanges(XdEndUserAgreement::requiredForREST)) {
                    xdAgreement.updateTime = DateTime.now()
                }
            }
            // An empty string removes the logo. A non-empty value that does not decode as a data
            // URI is ignored.
            item.companyLogo?.let {
                if (it.isNotEmpty()) {
                    it.fromDataURI()?.let { icon ->
                        if (icon.mimeType != "image/svg+xml") {
                            // SVG logos keep their size; any other type is resized to 250 by 50
                            // before comparison.
                            icon.resize(250, 50)
                        }
                        val oldIcon = settings.companyLogo
                        // If the decoded logo has the same data URI as the stored one, the stored
                        // icon is kept and the new one is deleted.
                        if (oldIcon == null || oldIcon.toDataURI() != icon.toDataURI()) {
                            settings.companyLogo = icon
                        } else {
                            icon.delete()
                        }
                    }
                } else {
                    settings.companyLogo = null
                }
            }
            item.isHubMottoHidden?.let {
                settings.hubMottoHidden = it
            }
            item.loginMessage?.let {
                settings.loginMessage = it.ifEmpty { null }
            }

            item.isEmailVerificationRequired?.let {
                // The SMTP check runs only when the flag is first defined or actually changes, and
                // it runs before the new value is stored.
                if (!settings.isDefined(XdPublicSettings::emailVerificationRequired) || settings.emailVerificationRequired != it) {
                    PublicSettingsSmtpEnabledCheck(this, item).invoke()
                    settings.emailVerificationRequired = it
                }
            }
        }
    }

    private inner class InternalSettingsUpdater(settings: XdInternalSettings) : SettingsUpdater<InternalSettings, XdInternalSettings>(settings) {

        fun createItem(entity: XdInternalSettings, container: JetPassDAOContainer): InternalSettings =
                JetPassInternalSettings(entity, container, logFileService)

        override fun createItem(): InternalSettings = createItem(settings, container)

        /**
         * Session and remember-me intervals are stored as given, with no range check here.
         */
        override fun updateEntity(item: InternalSettings) {
            item.sessionInterval?.let {
                settings.sessionInterval = it
            }
            item.rememberMeInterval?.let {
                settings.rememberMeInterval = it
            }

            item.isHashAnonymization?.let {
                settings.hashAnonymization = it
            }

            // Empty captcha keys clear the stored value to null.
            item.captchaPublicKey?.let {
                settings.captchaPublicKey = it.ifEmpty { null }
            }
            item.captchaPrivateKey?.let {
                settings.captchaPrivateKey = it.ifEmpty { null }
            }

            // Debug categories go straight to logFileService and are not stored on the settings
            // entity.
            item.debugCategories?.let {
                logFileService.setDebugCategories(it.toList())
            }
        }
    }

    internal inner class SMTPSettingsUpdater(settings: XdSMTPSettings) : SettingsUpdater<SMTPSettings, XdSMTPSettings>(settings) {

        override fun createItem(): SMTPSettings = JetPassSMTPSettings(settings, container)

        override fun updateEntity(item: SMTPSettings) {
            item.isEnabled?.let {
                // As with email verification, SmtpSettingsVerificationCheck runs on the first definition or a
                // real change, before enabled is assigned.
                if (!settings.isDefined(XdSMTPSettings::enabled) || settings.enabled != it) {
                    // The verification check runs before enabled is assigned, so a failing check
                    // leaves the stored flag as it was.
                    SmtpSettingsVerificationCheck(this, item).invoke()
                    settings.enabled = it
                }
            }
            item.host?.let {
                settings.host = it.ifEmpty { null }
            }
            item.port?.let {
                settings.port = it
            }
            item.protocol?.let {
                settings.protocol = it
            }
            item.from?.let {
                settings.from = it.ifEmpty { null }
            }
            item.login?.let {
                settings.login = it.ifEmpty { null }
            }
            item.password?.let {
                settings.password = it.ifEmpty { null }
            }

            // The keystore is handed to setSSLKeyStoreIfNotEmpty together with the property
            // reference and the container, and this happens whether or not any other field
            // changed.
            settings.setSSLKeyStoreIfNotEmpty(XdSMTPSettings::sslKeyStore, item.keyStore, container)
        }
    }

    private inner class JabberSettingsUpdater(settings: XdJabberSettings) : SettingsUpdater<JabberSettings, XdJabberSettings>(settings) {

        override fun createItem(): JabberSettings = JetPassJabberSettings(settings, container)

        /**
         * Jabber fields follow the same null and empty-string rules as SMTP, but enabling has no
         * verification check.
         */
        override fun updateEntity(item: JabberSettings) {

            item.isEnabled?.let {
                settings.enabled = it
            }
            item.host?.let {
                settings.host = it.ifEmpty { null }
            }
            item.port?.let {
                settings.port = it
            }
            item.serviceName?.let {
                settings.serviceName = it.ifEmpty { null }
            }

            item.isSASLEnabled?.let {
                settings.saslEnabled = it
            }
            item.login?.let {
                settings.login = it.ifEmpty { null }
            }
            item.password?.let {
                settings.password = it.ifEmpty { null }
            }
        }
    }

    private inner class BackupSettingsUpdater(settings: XdBackupSettings) : SettingsUpdater<BackupSettings, XdBackupSettings>(settings) {

        override fun createItem(): BackupSettings = JetPassBackupSettings(settings, container)

        override fun updateEntity(item: BackupSettings) {

            item.archiveType?.let {
                settings.archiveType = it.ifEmpty { null }
            }
            // On hosted instances a given backup folder is silently ignored rather than rejected.
            item.backupFolder?.let {
                if (!jetPass.isHostedInstance) {
                    settings.backupFolder = it
                }
            }
            item.namePrefix?.let {
                settings.namePrefix = it.ifEmpty { null }
            }
            item.cronExpression?.let {
                settings.cronExpression = it.ifEmpty { null }
            }
            calculateCountToKeep(item)?.let {
                settings.countToKeep = it
            }

            // The readonly flag changes the live store environment instead of the entity. Any
            // failure is rethrown as a DataAccessException.
            item.isDatabaseReadonly?.let {
                try {
                    setDatabaseReadonly(it)
                } catch (e: Exception) {
                    throw DataAccessException(e)
                }
            }
        }

        private fun setDatabaseReadonly(isReadonly: Boolean) {
            // The flag is set on the environment config of persistentEntityStore and then logged
            // with ReadonlyModeMessage.
            persistentEntityStore.environment.environmentConfig.envIsReadonly = isReadonly
            logger.info(ReadonlyModeMessage(isReadonly))
        }

        // hosted instances always keep a single backup
        private fun calculateCountToKeep(item: BackupSettings): Int? {
            // Hosted with 5 gives 1. Not hosted with 5 gives 5. Null gives null, which leaves
            // countToKeep unchanged.
            return item.countToKeep?.let {
                if (it != 1 && jetPass.isHostedInstance) {
                    1
                } else {
                    it
                }
            }
        }
    }

    private inner class ImportSettingsUpdater(settings: XdImportSettings) : SettingsUpdater<ImportSettings, XdImportSettings>(settings) {

        override fun createItem(): ImportSettings = JetPassImportSettings(settings, container)

        override fun updateEntity(item: ImportSettings) {
            item.importFolder?.let {
                settings.importFolder = it
            }
        }
    }

    internal inner class ThrottlingSettingsUpdater(settings: XdThrottlingSettings, val isHosted: Boolean, val throttler: UsernameRateLimiter) : SettingsUpdater<ThrottlingSettings, XdThrottlingSettings>(settings) {

        /**
         * Wraps the root throttling entity through getThrottlingSettings rather than the settings
         * field.
         */
        override fun createItem(): ThrottlingSettings = getThrottlingSettings()

        override fun updateEntity(item: ThrottlingSettings) {

            item.isEnabled?.let {
                settings.enabled = it
            }

            // The given list replaces the stored one: the white list is cleared, then each key is
            // trusted again. An empty list leaves it cleared.
            item.whiteList?.let {
                settings.whiteList = null
                trustThoseKeys(it)
            }

            (item::maxFailuresPerKey).runIfNotHosted(ThrottlingSettingsMaxFailuresPerKeySetter(this))
            (item::maxTrackingKeys).runIfNotHosted(ThrottlingSettingsMaxKeyMapSizeSetter(this))
            (item::cooldownValue).runIfNotHosted(CooldownValueSetter(this))
            (item::cooldownPeriodSec).runIfNotHosted(CooldownPeriodSecSetter(this))
            // Runs after every field is written, so the in-memory limiter picks up the new stored
            // values.
            throttler.applyStoredSettings(settings)
        }

        private fun trustThoseKeys(keys: Iterable<String>) {
            keys.forEach {
                settings.trust(it)
            }
        }

        // a given value is applied only on non-hosted instances, otherwise the field is reported as readonly
        private fun <T : Any> KCallable<T?>.runIfNotHosted(action: (T) -> Unit) {
            (this as () -> T?).invoke()?.let {
                // The bound property is read by invoking it, and null means no change, even on
                // hosted instances. A non-null value on a hosted instance raises FieldException
                // naming the property. For example, maxFailuresPerKey = 5 on a hosted instance
                // gives "is readonly".
                if (isHosted) {
                    throw FieldException("is readonly", ThrottlingSettings::class.java.simpleName, this.strippedName)
                }
                action(it)
            }
        }
    }

    private inner class AuthSettingsUpdater(settings: XdClientCertAuthSettings) : SettingsUpdater<ClientCertAuthSettings, XdClientCertAuthSettings>(settings) {

        /**
         * Like throttling, this wraps the root entity via getClientCertAuthSettings instead of the
         * settings field.
         */
        override fun createItem(): ClientCertAuthSettings = getClientCertAuthSettings()

        override fun updateEntity(item: ClientCertAuthSettings) {
            item.certificateHeader?.let {
                settings.certificateHeader = it
            }
        }
    }
}

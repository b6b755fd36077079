/*
 * Maps API User objects onto stored XdBaseUser entities and adds user-specific operations on top
 * of JetPassAuthorityHolderMutableDAO. createEntity, onEntityCreated and updateEntity override
 * hooks of that base. Most other public methods open container.daoTransaction, resolve the user
 * inside it and wrap the result back into an API object. Sibling DAOs from the container (groups,
 * teams, settings, details, projects, services) are entered with with or run, so their
 * resolveOrNull, checkUpdatable and wrap calls bind to them. Host licence checks go through the
 * Spring-provided licence cache when users are created, invited, banned or un-banned.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassPermanentToken
import jetbrains.jetpass.dao.dnq.api.security.JetPassUserSecurity
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.evalWithLock
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.ssh.PublicKeyParseException
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.isDefined
import kotlin.reflect.KClass

/**
 * A Spring bean reached through a property delegate. Each licence check in this file asks it for
 * the host licence checker at the moment of the check.
 */
private val licenseCache: HubLicenseCache by SpringUtils.bean<HubLicenseCache>()


/**
 * Internal rather than private, so the top-level revokeEndUserAgreementConsent lambda in this
 * package can find the current principal through it.
 */
internal val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean<HubPrincipalManager>()

/**
 * The overrides below bind the base DAO to users: XdBaseUser is the entity type, User is the API
 * type, and the query executor shares this DAO's security object.
 */
class JetPassUserDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<User, XdBaseUser>(container), UserDAO {

    override val entityType: XdBaseUser.Companion = XdBaseUser

    override val apiType: Class<User> = User::class.java

    override val security: JetPassUserSecurity = JetPassUserSecurity()

    override val queryExecutor: QueryExecutor<XdBaseUser> = QueryExecutor(entityType, security)

    override fun wrapEntity(xd: XdBaseUser): JetPassUser = JetPassUser(xd, container)

    // Returns the guest root only when the caller may read it. A missing guest and an unreadable
    // one both come back as null.
    override fun getGuest(): User? = legacyTransactional {
        val guest = XdRoots.guest
        if (guest != null) guest.wrapIfCanReadOrNull(this) else null
    }

    override fun resolveOrNull(id: String): XdBaseUser? = entityType.resolve(id)

    override fun canCreate(item: User?): Boolean = security.canCreate()

    // A missing login is derived from the name by LoginUtils.fix, so a User that carries only a
    // name still gets a login.
    override fun createEntity(item: User): XdUser {
        val login = item.login ?: LoginUtils.fix(item.name)
        return XdUser.new(login)
    }

    // Runs once the new entity exists, so the users-limit check already counts the user being
    // created.
    override fun onEntityCreated(xd: XdBaseUser) {
        checkUsersLimitNotExceeded()
    }

    // Copies each non-null field of the API user onto the entity; a null field means leave it as
    // it is. Scalar fields are written only when unset or different, so resending unchanged values
    // never trips the guest or self-ban guards.
    override fun updateEntity(xd: XdBaseUser, item: User) {
        val isSelf: Boolean = security.isSelf(xd)

        // The guards are lambdas so they run only when a ban field really changes. For example,
        // users saving their own profile with isBanned equal to the stored value pass, while
        // flipping it throws.
        val assertNotSelf: () -> Unit = { if (isSelf) throw SecurityViolationException("User cannot change own ban state") }
        val assertNotGuest: () -> Unit = { assertNotGuest(xd) }

        // Renaming is refused for the guest, but only when the login actually changes.
        item.login?.let { value ->
            if (!xd.isDefined(XdBaseUser::login) || value != xd.login) {
                assertNotGuest()
                xd.login = value
            }
        }
        item.name?.let { value ->
            if (!xd.isDefined(XdBaseUser::name) || value != xd.name) {
                xd.name = value
            }
        }
        // This licence check runs before the change test below, so it fires for every request with
        // isBanned true, even when the user is already banned. The flag tells the checker whether
        // the target is the guest.
        item.isBanned?.let {
            if (it) licenseCache.getHostLicenseChecker().checkCanBan(xd is XdGuestUser)
        }

        item.isBanned?.let { value ->
            if (!xd.isDefined(XdBaseUser::isBanned) || value != xd.isBanned) {
                assertNotSelf()
                xd.isBanned = value
            }
        }
        item.banReason?.let { value ->
            if (!xd.isDefined(XdBaseUser::banReason) || value != xd.banReason) {
                assertNotSelf()
                // An empty reason is stored as null, so clearing the text and removing the reason
                // have the same effect.
                xd.banReason = value.ifEmpty { null }
            }
        }
        // Any request with isBanned false rechecks the users limit, because an un-banned user
        // counts again. This also happens when the user was never banned.
        if (item.isBanned == false) {
            checkUsersLimitNotExceeded()
        }

        // Group and team lists only add memberships and never remove them. Team references that
        // don't resolve are dropped without error.
        with(container.jetPassUserGroupDelegatingDAO) {
            item.groups?.asSequence()?.filterNotNull()?.forEach { uniformlyAddUser(it.id, xd) }
        }
        with(container.jetPassProjectTeamDAO) {
            item.teams?.asSequence()?.filterNotNull()?.mapNotNull { resolveOrNull(it) }?.forEach { it.users.add(xd) }
        }

        // Makes the stored VCS names equal the requested set by difference: current {a, b} with
        // new {b, c} deletes a, keeps b and creates c. Only XdUser carries them, so a guest's list
        // is ignored.
        if (item.vcsUserNames != null && xd is XdUser) {
            val curNames = xd.vcsUserNames.asSequence().associateByTo(mutableMapOf(), XdVCSUserName::name)
            val newNames = item.vcsUserNames.asSequence().map { it.name }.toSet()

            val namesToRemove = curNames.filterKeys { it !in newNames }
            namesToRemove.values.forEach { it.delete() }

            val namesToAdd = newNames.filter { it !in curNames }
            namesToAdd.forEach { vcsUserName -> XdVCSUserName.findOrCreate(xd, vcsUserName) }
        }

        // SSH keys are only added. An entry with neither data nor openSshKey is skipped, and a key
        // that fails to parse aborts the update with DataWriteException.
        item.sshPublicKeys
                ?.asSequence()
                ?.mapNotNull { it.getData() }
                ?.forEach { addSshPublicKey(xd, it) }

        // A licence is attached only when its id resolves, checkUpdatable returns it and it is an
        // XdLicenseSettings. Anything else is skipped silently.
        with(container.jetPassSettingsDAO) {
            item.licenses?.forEach { license ->
                resolveOrNull(license)?.checkUpdatable(this)?.let { it as? XdLicenseSettings }?.let { xd.licenses.add(it) }
            }
        }

        // Details, profile and favourite projects exist only on XdUser, so they are ignored for
        // the guest.
        if (xd is XdUser) {
            with(container.jetPassUserDetailsDAO) {
                // A detail whose id finds an existing record is updated in place. A detail with no
                // id, or with an id that finds nothing, is persisted as new and attached to this
                // user.
                item.details?.forEach { detail ->
                    if (detail.id != null && get(detail.id) != null) {
                        update(detail.id, detail)
                    } else {
                        xd.details.add(persist(detail, xd))
                    }
                }
            }
            item.profile?.let { profile ->
                profile.email?.let { xd.profile.setEmail(it.email, it.isVerified.takeIf { !isSelf }) }
                profile.unverifiedEmail?.let { unverifiedEmail ->
                    if (unverifiedEmail.email.isNullOrEmpty()) {
                        xd.profile.unverifiedEmail?.delete()
                    }
                }
                profile.jabber?.let { jabber ->
                    xd.profile.setJabber(jabber.jabber, jabber.isVerified.takeIf { !isSelf })
                    // The verified flag is also written straight onto the stored jabber contact,
                    // again only when the edit is not of oneself and the flag is present.
                    with(jabber.isVerified) { if (!isSelf && this != null) xd.profile.jabber?.verified = this }
                }
                if (profile.avatar != null) {
                    xd.profile.setAvatar(profile.avatar)
                }
                if (profile.locale != null) {
                    xd.profile.locale = profile.locale
                }
            }
            // Favourite projects are only added; ids that don't resolve are skipped.
            with(container.jetPassProjectDAO) {
                item.favoriteProjects?.let { projects ->
                    projects.mapNotNull { resolveOrNull(it) }.forEach { xd.favoriteProjects.add(it) }
                }
            }
        }

        // The base update runs last, after every user-specific field and check above.
        super.updateEntity(xd, item)
    }

    // The guest root serves as the default successor and is null when no guest exists.
    override fun getDefaultSuccessor(): XdGuestUser? = XdRoots.guest

    override fun nameFilter(name: String): NodeBase = XdBaseUser::name eq name

    // For a guest nothing is stored and the input comes back unchanged. Details with a null or
    // empty id are persisted as new; otherwise the existing record is resolved. Either way the
    // record is attached to this user and returned wrapped.
    override fun addUserDetails(userID: String, userDetails: UserDetails): UserDetails = container.daoTransaction {
        val xdUser = resolve(userID, true, true)
        if (xdUser is XdUser) {
            val xdUserDetails = if (userDetails.id.isNullOrEmpty()) {
                container.jetPassUserDetailsDAO.persist(userDetails, xdUser)
            } else {
                container.jetPassUserDetailsDAO.resolve(userDetails) as XdBaseUserDetails
            }
            xdUser.details.add(xdUserDetails)
            container.jetPassUserDetailsDAO.wrapEntity(xdUserDetails)
        } else {
            userDetails
        }
    }

    // Deletes the details only when they belong to this XdUser. For a guest, or for details owned
    // by someone else, nothing changes and no error is raised.
    override fun removeUserDetails(userID: String, userDetailsID: String) = container.daoTransaction {
        val xdUser = resolve(userID, true, true)
        val userDetails = container.jetPassUserDetailsDAO.resolve(userDetailsID, true) as XdBaseUserDetails
        if (xdUser is XdUser && xdUser.details.contains(userDetails)) userDetails.delete()
    }

    // The transaction runs inside license.evalWithLock, and removeLicense below goes through the
    // same call on the licence.
    override fun addLicense(user: User, license: LicenseSettings): LicenseSettings = license.evalWithLock {
        container.daoTransaction {
            val settingsDAO = container.jetPassSettingsDAO
            val xdLicense = settingsDAO.resolve(license, true, true) as XdLicenseSettings
            resolve(user, true, true).licenses.add(xdLicense)
            xdLicense.wrap(settingsDAO) as LicenseSettings
        }
    }

    override fun removeLicense(user: User, license: LicenseSettings) {
        license.evalWithLock {
            container.daoTransaction {
                val xdLicense = container.jetPassSettingsDAO.resolve(license, true, true) as XdLicenseSettings
                resolve(user, true, true).licenses.remove(xdLicense)
            }
        }
    }

    // The checks run before anything is created: the right to create, then the base URL, then the
    // licence. Pending session changes are flushed before the new user is wrapped and returned.
    override fun invite(email: String, baseUrl: String?): User = container.daoTransaction {
        assertCreatable(null)
        assertBaseUrl(baseUrl)
        // An invited user is a new user: the licence must allow one more before the mail goes out.
        licenseCache.getHostLicenseChecker().checkAllowsMoreUsers()
        val xdUser = XdUser.invite(email, baseUrl)
        DnqUtils.getCurrentTransientSession().flush()
        wrapEntity(xdUser)
    }

    override fun invite(email: String): User {
        return invite(email, null)
    }

    // Sorts by login, keeps the first user and merges the rest into it. For example, logins [zoe,
    // adam, mia] keep adam and merge mia and zoe. A null login sorts first, so a user with no
    // login would stay. An empty list is refused, and this overload always asks for a new
    // transaction.
    override fun merge(users: Iterable<User>, login: String?, name: String?, email: String?, jabber: String?, banned: Boolean?): User {
        if (users.none()) {
            throw DataAccessException("Users list should not be empty")
        }
        val usersSorted = users.sortedBy { it.login }

        return merge(usersSorted.firstOrNull(), usersSorted.drop(1), login, name, email, jabber, banned, true)
    }

    // createNewTransaction is handed to daoTransaction. MergeTransaction does the merge, invoked
    // with the session that the transaction supplies.
    fun merge(userToStay: User?, usersToMerge: Iterable<User>, login: String?, name: String?, email: String?, jabber: String?, banned: Boolean?, createNewTransaction: Boolean): User {
        return container.daoTransaction(createNewTransaction) {
            MergeTransaction(this, userToStay, usersToMerge, banned, email, login, name, jabber)(it)
        }
    }

    // Served from the permission cache by id, with no transaction or entity lookup.
    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery {
        return permissionCache.user(authorityHolderId)
    }

    // The guest is refused before the cast to XdUser. Each contact given is matched against the
    // stored one and sent a verification. Processing stops at the first failing contact, after the
    // earlier ones have already been sent.
    override fun verifyContact(userID: String, profile: Profile): JetPassProfile = container.daoTransaction {
        val xdUser = resolve(userID, true, true).apply {
            assertNotGuest(this)
        } as XdUser
        if (profile.email == null && profile.unverifiedEmail == null && profile.jabber == null) {
            throw UserNotificationException.contactsMissing(xdUser.login)
        }
        profile.email?.let { email ->
            sendVerification(email, xdUser.login, xdUser.profile.email, true)
        }
        profile.unverifiedEmail?.let { unverifiedEmail ->
            sendVerification(unverifiedEmail, xdUser.login, xdUser.profile.unverifiedEmail, false)
        }
        profile.jabber?.let { jabber ->
            sendVerification(jabber, xdUser.login, xdUser.profile.jabber)
        }
        JetPassProfile(xdUser.profile, container)
    }

    // Resolves the user inside a transaction and delegates to the private overload.
    override fun addSshPublicKey(userID: String, sshPublicKey: SshPublicKey) = container.daoTransaction {
        val user: XdBaseUser? = resolve(userID, true, true)
        addSshPublicKey(user, sshPublicKey.getData())
    }

    // Missing key text becomes EmptyFieldException. A key the parser rejects becomes
    // DataWriteException, carrying the parser's message and cause.
    private fun addSshPublicKey(user: XdBaseUser?, data: String?): JetPassSshPublicKey {
        if (data == null) throw EmptyFieldException(SshPublicKey::class.java.simpleName, "data")
        return try {
            val key = XdSshPublicKey.create(user, data)
            JetPassSshPublicKey(key)
        } catch (e: PublicKeyParseException) {
            throw DataWriteException(e.message, e)
        }
    }

    // Prefers data and falls back to openSshKey; the result is null only when both are null.
    private fun SshPublicKey.getData(): String? = data ?: openSshKey

    // An unknown fingerprint is a silent no-op, and only the first key matching it is deleted.
    override fun removeSshPublicKey(userID: String, fingerPrint: String) {
        container.daoTransaction {
            val user = resolve(userID, true, true)
            val sshKey = user.sshPublicKeys.firstOrNull(XdSshPublicKey::fingerPrint eq fingerPrint)
            sshKey?.delete()
        }
    }

    // Deletes the scope only when it belongs to the resolved user. A scope of another user gets
    // ItemNotFoundException, exactly like an unknown id.
    override fun removeApprovedScope(user: User, scope: ApprovedScope) {
        container.daoTransaction {
            val xdUser = resolveOrNull(user)?.checkUpdatable(this)
            val approvedScopeID = scope.id ?: throw EmptyFieldException(ApprovedScope::class.java.simpleName, "id")
            val approvedScope = resolveEntityID(approvedScopeID, ApprovedScope::class, XdApprovedScope)
            if (approvedScope.user == xdUser) {
                approvedScope.delete()
            } else {
                throw ItemNotFoundException(ApprovedScope::class.java.simpleName, approvedScopeID)
            }
        }
    }

    // Same ownership rule as removeApprovedScope: a refresh token of another user is reported as
    // not found.
    override fun removeRefreshToken(user: User, token: RefreshToken) {
        container.daoTransaction {
            val xdUser = resolveOrNull(user)?.checkUpdatable(this)
            val refreshTokenID = token.id ?: throw EmptyFieldException(RefreshToken::class.java.simpleName, "id")
            val refreshToken = resolveEntityID(refreshTokenID, RefreshToken::class, XdRefreshToken)
            if (refreshToken.user == xdUser) {
                refreshToken.delete()
            } else {
                throw ItemNotFoundException(RefreshToken::class.java.simpleName, refreshTokenID)
            }
        }
    }

    // Only users themselves may create a permanent token: the user's uuid must equal the current
    // principal's id. If both are null the first check passes and the second refuses, since null
    // is not an XdUser. Every requested scope must resolve to a service, else
    // ItemNotFoundException is thrown; a null scope list gives no scopes.
    override fun addPermanentToken(user: User, permanentToken: PermanentToken) = container.daoTransaction {
        val xdUser = resolveOrNull(user)?.checkUpdatable(this)
        if (xdUser?.uuid != hubPrincipalManager.currentPrincipal?.id) throw SecurityViolationException("Only user them selves can create permanent tokens")
        if (xdUser !is XdUser) throw SecurityViolationException("Cannot create permanent token for guest")

        val service = container.jetPassServiceDAO
        val xdScopes = permanentToken.scope?.map {
            service.resolveOrNull(it) ?: throw ItemNotFoundException(Service::class.java.simpleName, it.id)
        } ?: emptyList()
        val xdPermanentToken = XdPermanentToken.new(permanentToken.name, xdUser, xdScopes)
        // The encoded token carries the freshly generated secret
        val secret = xdPermanentToken.generateSecret()
        val token = com.intellij.hub.auth.oauth2.token.PermanentToken(xdPermanentToken.username, xdPermanentToken.name, secret)
        // The encoded token is built from the username, the name and the secret just generated,
        // and is handed to the wrapper next to the entity.
        JetPassPermanentToken(xdPermanentToken, container, token.encode())
    }

    // Same ownership rule as the two removals above.
    override fun removePermanentToken(user: User, permanentToken: PermanentToken) {
        container.daoTransaction {
            val xdUser = resolveOrNull(user)?.checkUpdatable(this)
            val permanentTokenID = permanentToken.id ?: throw EmptyFieldException(PermanentToken::class.java.simpleName, "id")
            val xdPermanentToken = resolveEntityID(permanentTokenID, PermanentToken::class, XdPermanentToken)
            if (xdPermanentToken.user == xdUser) {
                xdPermanentToken.delete()
            } else {
                throw ItemNotFoundException(PermanentToken::class.java.simpleName, permanentTokenID)
            }
        }
    }

    // Refused for the guest; otherwise the stored locale is cleared.
    override fun removeUserLocale(user: User) {
        container.daoTransaction {
            val xdUser = resolve(user, true, true)
            assertNotGuest(xdUser)
            xdUser.profile?.locale = null
        }
    }

    // false is passed where merge passes createNewTransaction. AcceptEndUserAgreementTransaction
    // does the work with the session.
    override fun acceptEndUserAgreement(): JetPassEndUserAgreementConsent = container.daoTransaction(false, AcceptEndUserAgreementTransaction)

    override fun revokeEndUserAgreementConsent() {
        container.daoTransaction(false, revokeEndUserAgreementConsent)
    }

    // Only XdUser has personal data. Users may always read their own. For another user, the caller
    // needs both read access to that user and the low-level admin read permission.
    // PersonalDataCall then collects the data under the root principal.
    override fun getPersonalData(user: User): List<List<String>> = container.daoTransaction {
        val xdUser = resolve(user)
        if (xdUser !is XdUser) throw DataAccessException("Anonymous user cannot request personal data")
        if (!security.isSelf(xdUser) && (!security.canRead(xdUser) || !hasPermission(BuiltinPermission.readLowLevelJetPassAdminPermissionKey)) ) {
            throw SecurityViolationException("Cannot read personal data of another user. Read User and Low-level Read Administration permissions are required.")
        }
        hubPrincipalManager.runAsRoot(PersonalDataCall(xdUser))
    }

    // Erasure happens only once: a set eraseTimestamp means it is done, and a second call is
    // refused. Users that are not XdUser are refused too. The hash anonymization setting comes
    // from the internal settings.
    override fun erasePersonalData(user: User): User = container.daoTransaction(false) { txn ->
        val xdUser = resolve(user, true, true) as? XdUser
                ?: throw DataAccessException("Cannot erase personal data of anonymous user")
        if (xdUser.eraseTimestamp != null) throw DataAccessException("User personal data is already erased")
        xdUser.erasePersonalData(txn, XdInternalSettings.getInstance().hashAnonymization)
        wrapEntity(xdUser)
    }

    // Turns a raw id into a typed entity. A malformed id and a failed lookup both become
    // ItemNotFoundException named after the API type, so callers see one error for any bad id.
    private fun <E : XdEntity> resolveEntityID(id: String, type: KClass<*>, entityType: XdEntityType<E>): E {
        val entityId = try {
            PersistentEntityId.toEntityId(id)
        } catch (e: IllegalArgumentException) {
            throw ItemNotFoundException(type.simpleName, id)
        }
        val entity = try {
            DnqUtils.fromPersistentId(entityId as PersistentEntityId)
        } catch (e: Exception) {
            throw ItemNotFoundException(type.simpleName, id)
        }
        return entityType.wrap(entity)
    }

    private fun checkUsersLimitNotExceeded() = licenseCache.getHostLicenseChecker().checkUsersLimitNotExceeded()

    /** The host-licence check [updateEntity] makes for a ban ([banned]) or an un-ban of a user. */
    internal fun checkBanLicense(banned: Boolean) = if (banned) licenseCache.getHostLicenseChecker().checkCanBan(false) else checkUsersLimitNotExceeded()

    // A null user passes; only XdGuestUser is refused.
    internal fun assertNotGuest(user: XdBaseUser?) {
        if (user is XdGuestUser) throw SecurityViolationException("Guest is not updatable")
    }

    // A null URL skips the check. Otherwise the URL must exactly equal one of the root service's
    // base URLs or its home URL, with null entries dropped first.
    private fun assertBaseUrl(baseUrl: String?) {
        if (baseUrl != null) {
            val rootService = XdRoots.rootService
            val baseUrls = (rootService.baseURLs + rootService.homeUrl).filterNotNull()
            if (!baseUrls.contains(baseUrl)) {
                throw DataAccessException("Provided baseUrl $baseUrl should be in the list of Hub's base urls or Hub's home url")
            }
        }
    }

    // A user that does not resolve, that checkUpdatable turns into null, or that is the guest all
    // end in the same SecurityViolationException. A project that does not resolve gives
    // ItemNotFoundException.
    override fun addFavoriteProject(user: User, project: Project): Project = container.daoTransaction {
        val xdUser: XdUser = resolveOrNull(user)?.checkUpdatable(this) as? XdUser
                ?: throw SecurityViolationException("Cannot add project to favorites of guest user")

        container.jetPassProjectDAO.run {
            val xdProject = resolveOrNull(project)
                    ?: throw ItemNotFoundException(Project::class.java.simpleName, project.id)
            xdUser.favoriteProjects.add(xdProject)
            xdProject.wrap(this)
        }
    }

    // Same user rules as addFavoriteProject, but an unknown project is ignored instead of raising
    // an error.
    override fun removeFavoriteProject(user: User, project: Project) {
        container.daoTransaction {
            val xdUser: XdUser = resolveOrNull(user)?.checkUpdatable(this) as? XdUser
                    ?: throw SecurityViolationException("Cannot remove project from favorites of guest user")

            container.jetPassProjectDAO.run {
                val xdProject = resolveOrNull(project)
                if (xdProject != null) {
                    xdUser.favoriteProjects.remove(xdProject)
                }
            }
        }
    }

    // The given jabber must match the stored one ignoring case; for example, stored Bob and given
    // bob match. A null on either side counts as unknown. An already verified contact is refused;
    // otherwise a verification is sent.
    private fun sendVerification(contact: JabberContact, login: String, xdContact: XdJabberContact?) {
        if (contact.jabber == null || xdContact?.jabber == null || !xdContact.jabber.equals(other = contact.jabber, ignoreCase = true)) {
            throw UserNotificationException.unknownProfileJabber(login, contact.jabber)
        } else if (xdContact.verified) {
            throw UserNotificationException.alreadyVerifiedJabber(login, xdContact.jabber)
        } else {
            xdContact.sendVerification()
        }
    }

    // checkVerified is true for the primary email and false for the unverified one. It chooses
    // which unknown-email error is thrown and turns on the already-verified refusal, which the
    // unverified email skips.
    private fun sendVerification(contact: EmailContact, login: String, xdContact: XdEmailContact?, checkVerified: Boolean) {
        if (contact.email == null || xdContact?.email == null || !xdContact.email.equals(other = contact.email, ignoreCase = true)) {
            throw if (checkVerified)
                UserNotificationException.unknownProfileEmail(login, contact.email)
            else
                UserNotificationException.unknownUnverifiedEmail(login, contact.email)
        } else if (checkVerified && xdContact.verified) {
            throw UserNotificationException.alreadyVerifiedEmail(login, xdContact.email)
        } else {
            xdContact.sendVerification()
        }
    }

}

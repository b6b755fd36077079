/*
 * Maps externally authenticated user details to Hub users, and creates new users when the module
 * allows it. tryResolve first looks for stored details that match the incoming ones and grants
 * access with the login context. If none match, it falls back to an existing user whose verified
 * email contact matches the verified email in the details. createNewUser checks the module
 * permission and then the host license, then builds, sets up, persists and flushes a new user
 * before granting access. Subclasses supply the login and setup steps for their detail type D.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.LicenseViolationException
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isNotEmpty

abstract class UserCreationAuthModuleProvider<I : UserCreationAuthModule, XdModule : XdUserCreationAuthModule, D : UserDetails> : BaseAuthModuleProvider<I, XdModule>() {

    /**
     * Returns UserDetails on a stored match and SimilarUser on a verified-email match. Returns
     * Empty when nothing matches or when loading the stored details fails.
     */
    override fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XdModule, details: UserDetails, data: LoginContext): ResolveResult {
        val resolvedDetails = dao.resolveUserDetails(details)
        return if (resolvedDetails != null) {
            logger.debug { "Auth module ${authSettings.name} resolved user [${resolvedDetails.user.login}]" }
            try {
                // access runs only after resolve succeeds. A DataAccessException from either call
                // is logged and turned into Empty rather than propagated.
                val xdResolvedDetails = dao.resolve(resolvedDetails)
                xdResolvedDetails.access(data)
                ResolveResult.UserDetails(xdResolvedDetails.entity)
            } catch (e: DataAccessException) {
                logger.warn(e) { "Auth module ${authSettings.name} failed to load user details for [${resolvedDetails.user.login}]" }
                ResolveResult.Empty
            }
        } else {
            // in case there are no user details, find existing user with matching verified email
            val similarUser = findSimilarUser(details)
            if (similarUser != null) {
                logger.debug { "Auth module ${authSettings.name} found existing Hub user ${similarUser.login}" }
                ResolveResult.SimilarUser(similarUser.entity)
            } else
                ResolveResult.Empty
        }
    }

    @Throws(AuthenticationException::class)
    fun createNewUser(dao: JetPassUserDetailsDAO, xdModule: XdModule, detail: D, data: LoginContext): XdBaseUserDetails {
        // When creation is not allowed, the body is skipped and control falls through to the
        // registrationDisabled error at the end.
        if (isCreateNewUserAllowed(xdModule, detail)) {
            // A null login becomes an empty string, which then goes to LoginUtils.fix and into the
            // log and exception messages.
            val login = getNewUserLogin(detail) ?: ""
            try {
                // The license is checked before any entity is created, so an exhausted license
                // creates no user. InvalidLicenseException is rethrown as
                // LicenseViolationException.
                licenseCache.hostLicenseChecker.checkAllowsMoreUsers()
            } catch (e: InvalidLicenseException) {
                throw LicenseViolationException(e)
            }
            val details: XdBaseUserDetails
            try {
                val effectiveLogin = LoginUtils.fix(login)
                val newUser = XdUser.new(effectiveLogin)
                setupNewUser(newUser, detail)
                val resolvedUserDetails = dao.persist(detail, newUser)
                // The flush sits inside the try, so a ReadonlyTransactionException raised while
                // creating, persisting or flushing is mapped to cantCreateUserReadonly.
                DnqUtils.getCurrentTransientSession().flush()
                logger.debug { "Auth module ${xdModule.name} created new user $effectiveLogin" }
                details = resolvedUserDetails
            } catch (e: ReadonlyTransactionException) {
                logger.warn(e) { "Auth module ${xdModule.name} authenticated user $login but cannot create a new user because of the read-only state" }
                throw AuthenticationException.cantCreateUserReadonly(login, e)
            }
            // access is granted only after the new user has been persisted and flushed.
            details.access(data)
            return details
        }
        val login = getNewUserLogin(detail) ?: ""
        logger.info { "Auth module ${xdModule.name} authenticated user [$login] but new user creation is disabled for the module, so the user cannot be authorized to Hub" }
        throw AuthenticationException.registrationDisabled(login, xdModule.name)
    }

    /**
     * By default the details are ignored and only the module's createNewUsers flag decides.
     * Subclasses may override this to decide per user.
     */
    protected open fun isCreateNewUserAllowed(xdModule: XdModule, @Suppress("UNUSED_PARAMETER") detail: D) = xdModule.createNewUsers

    protected abstract fun getNewUserLogin(detail: D): String?

    protected abstract fun setupNewUser(user: XdUser, detail: D)

    /**
     * Returns null when the details carry no verified email, or when no verified contact has that
     * exact address.
     */
    private fun findSimilarUser(details: UserDetails): XdUser? =
            details.takeIf { it.isEmailVerified() }?.findMatchingVerifiedEmailContact()?.user

    private fun UserDetails.isEmailVerified(): Boolean =
            (this.email?.isVerified == true).apply {
                if (!this) {
                    logger.info { "User details from [$authModuleName] contain no verified email data. Matching with an existing user by email is skipped" }
                }
            }

    private fun UserDetails.findMatchingVerifiedEmailContact(): XdEmailContact? {
        val externalEmail = this.email?.email ?: return null
        // The unfiltered query is kept so the code can tell "no contact with this address" apart
        // from "only unverified contacts".
        val sameEmailContacts = XdEmailContact.filter { it.email eq externalEmail }
        return sameEmailContacts
                .filter { it.verified eq true }
                .firstOrNull()
                .apply {
                    // Logs only when contacts with the address exist but none is verified. The
                    // firstOrNull result is returned unchanged.
                    if (this == null && sameEmailContacts.isNotEmpty) {
                        logger.info { "There is an existing user with matching email for external user details ${this@findMatchingVerifiedEmailContact.email?.email} [${this@findMatchingVerifiedEmailContact.authModuleName}] but the email of the user is not verified. Matching with an existing user by email is skipped" }
                    }
                }
    }
}

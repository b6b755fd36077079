/*
 * Supplies the shared storage logic for externally backed auth modules: finding a stored module,
 * copying an API item's settings onto its entity, and attaching an external user's details to an
 * existing Hub user. resolveAuthModule sits in the companion object, so it needs no provider
 * instance. updateEntity lets the superclass handle the base fields before it writes the
 * external-specific ones. mergeDetailsToUser works in the current DNQ transient session: it
 * persists, flushes, then records the login. A readonly database there becomes an
 * AuthenticationException.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.UserCreationAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined

abstract class ExternalAuthModuleProvider<I : ExternalAuthModule, XdModule : XdExternalAuthModule, D : UserDetails>
    : UserCreationAuthModuleProvider<I, XdModule, D>() {

    companion object {
        /** Finds already existing auth module in Hub by its id or, failing that, by its server url */
        fun <XdModule : XdExternalAuthModule> resolveAuthModule(
            module: AuthModule?,
            entityType: XdEntityType<out XdModule>
        ): XdModule? {
            // Any module that is not an ExternalAuthModule, null included, yields null without a
            // query.
            if (module !is ExternalAuthModule) {
                return null
            }

            // The id wins whenever it is non-empty: with id "" and a set serverUrl, the lookup
            // goes by url instead. A non-empty id that matches nothing still gives null and does
            // not fall back to the url.
            return if (!module.id.isNullOrEmpty()) {
                entityType.query(XdExternalAuthModule::uuid eq module.id).firstOrNull()
            } else if (!module.serverUrl.isNullOrEmpty()) {
                entityType.query(XdExternalAuthModule::url eq module.serverUrl).firstOrNull()
            } else {
                null
            }
        }
    }

    // Each value is written only when it is present and differs from the stored one
    override fun updateEntity(xd: XdModule, item: I) {
        // The superclass runs first, so the base fields are set before the external-specific ones
        // below.
        super.updateEntity(xd, item)
        item.serverUrl?.let {
            // When the property is not yet defined, the value is written without comparing, so the
            // first save always stores it.
            if (!xd.isDefined(XdExternalAuthModule::class.java, XdExternalAuthModule::url) || it != xd.url) {
                xd.url = it
            }
        }
        item.connectionTimeout?.let {
            if (!xd.isDefined(XdExternalAuthModule::class.java, XdExternalAuthModule::connectionTimeout) || it != xd.connectionTimeout) {
                xd.connectionTimeout = it
            }
        }
        item.readTimeout?.let {
            if (!xd.isDefined(XdExternalAuthModule::class.java, XdExternalAuthModule::readTimeout) || it != xd.readTimeout) {
                xd.readTimeout = it
            }
        }
        // A null flag on the item leaves the stored createNewUsers as it is.
        item.isAllowedCreateNewUsers?.let {
            if (!xd.isDefined(XdExternalAuthModule::class.java, XdExternalAuthModule::createNewUsers) || it != xd.createNewUsers) {
                xd.createNewUsers = it
            }
        }
    }

    @Throws(AuthenticationException::class)
    fun mergeDetailsToUser(
        dao: JetPassUserDetailsDAO,
        xdModule: XdModule,
        userDetails: D,
        similarUser: XdUser,
        data: LoginContext
    ): XdBaseUserDetails {
        try {
            val resolvedUserDetails = dao.persist(userDetails, similarUser)
            // The flush sits inside the try, so a readonly failure raised while writing is caught
            // below, just like one raised by persist.
            DnqUtils.getCurrentTransientSession().flush()
            logger.debug { "Auth module ${xdModule.name} found existing Hub user ${similarUser.login}" }
            // The login is recorded only after the details are saved and flushed.
            resolvedUserDetails.access(data)
            return resolvedUserDetails
        } catch (e: ReadonlyTransactionException) {
            logger.debug {
                "Auth module ${xdModule.name} found existing Hub user ${similarUser.login} for external " +
                        "user ${getNewUserLogin(userDetails)}, but cannot save new user details for the Hub user, " +
                        "because database is in readonly mode"
            }
            // The ReadonlyTransactionException is passed along as the cause.
            throw AuthenticationException.cantCreateUserDetailsReadonly(similarUser.login, xdModule.name, e)
        }
    }
}

/*
 * Applies an incoming external password auth module item to its stored entity: the base provider's
 * update runs first, then the password-specific fields. A null field in the item leaves the stored
 * value unchanged.
 */
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.dao.dnq.api.setSSLKeyStoreIfNotEmpty
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import kotlinx.dnq.util.isDefined

abstract class ExternalPasswordAuthModuleProvider<I : ExternalPasswordAuthModule, E : XdExternalPasswordAuthModule, D : UserDetails> : ExternalAuthModuleProvider<I, E, D>() {

    override fun updateEntity(xd: E, item: I) {
        super.updateEntity(xd, item)

        val savePassword = item.isAllowedToSavePassword
        if (savePassword != null) {
            // The flag is written only when it was never set or differs from the stored value, so
            // an unchanged flag causes no write.
            if (!xd.isDefined(XdExternalPasswordAuthModule::class.java, XdExternalPasswordAuthModule::savePassword) || savePassword != xd.savePassword) {
                xd.savePassword = savePassword
            }
        }

        val changePasswordUri = item.changePasswordUri
        if (changePasswordUri != null) {
            if (!xd.isDefined(XdExternalPasswordAuthModule::class.java, XdExternalPasswordAuthModule::changePasswordUri) || changePasswordUri != xd.changePasswordUri) {
                // an empty URI clears the stored value
                xd.changePasswordUri = changePasswordUri.ifEmpty { null }
            }
        }

        // The key store goes last, through the shared helper that also receives the DAO container.
        xd.setSSLKeyStoreIfNotEmpty(XdExternalPasswordAuthModule::key, item.keyStore, container)
    }
}

package jetbrains.jetpass.auth.module.rest.client.api

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.api.ssl.KeyStore

/**
 * An auth module that asks another server. A null value in an item means "leave unchanged".
 */
interface ExternalAuthModule : UserCreationAuthModule {
    val serverUrl: String?
    val connectionTimeout: Int?
    val readTimeout: Int?
}

/**
 * An external module the user logs in to by OAuth 2.
 */
interface ExternalOAuth2Module : ExternalAuthModule {
    val clientId: String?
    val clientSecret: String?
    val redirectUri: String
    val iconUrl: String
}

/**
 * An external module that checks passwords.
 */
interface ExternalPasswordAuthModule : ExternalAuthModule {
    val isAllowedToSavePassword: Boolean?
    val keyStore: KeyStore?
    val changePasswordUri: String?
}

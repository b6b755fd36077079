package jetbrains.jetpass.api

/**
 * A redirect URI that a client tried although its service does not list it.
 *
 * @property triedFrom the address the attempt came from
 * @property triedAt when it was tried, in milliseconds since the epoch
 */
data class UntrustedRedirectURI(val redirectURI: String, val triedFrom: String?, val triedAt: Long?)

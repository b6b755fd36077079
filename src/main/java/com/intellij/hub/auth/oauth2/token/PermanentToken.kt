package com.intellij.hub.auth.oauth2.token

import java.util.Base64

/**
 * A permanent token of a user: the token text a client presents, made of the user's login, the
 * token's name and its secret.
 */
class PermanentToken(val username: String, val name: String, val secret: String) {

    /**
     * `perm:<login>.<name>.<secret>`, login and name in URL-safe base64, so the text holds no
     * separators of its own and fits an HTTP header.
     */
    fun encode(): String = "perm:" + listOf(username, name).joinToString(".") {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray(Charsets.UTF_8))
    } + ".$secret"
}

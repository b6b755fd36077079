package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext

/**
 * A login name and password; [isReCaptchaVerified] tells that the client passed a captcha with
 * this attempt.
 */
class UsernamePasswordCredentials(
        val username: String,
        val password: String,
        context: LoginContext,
        val isReCaptchaVerified: Boolean = false
) : Credentials(context) {

    // The password never shows in logs
    override fun toString() = "UsernamePasswordCredentials(username=$username, context=$context)"
}

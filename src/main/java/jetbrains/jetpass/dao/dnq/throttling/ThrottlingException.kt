/*
 * Builds the coded authentication errors that the throttling code raises, each with a readable
 * message and a details map made from its name-value pairs. The companion's factory methods choose
 * the code: when a captcha public key is present they use the captcha variant and put the key into
 * the details. Delays arrive in milliseconds and are shown as whole minutes rounded down plus one.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import org.joda.time.Duration

class ThrottlingException(
        code: String,
        message: String,
        vararg params: Pair<String, String>) : AuthenticationException(
        code = code,
        message = message,
        details = params.toMap()) {


    companion object {
        const val RATE_EXCEEDED = "hub-throttling-rate-exceeded"
        const val RATE_EXCEEDED_WITH_CAPTCHA = "hub-throttling-rate-exceeded-captcha"
        const val TOO_MANY_REQUESTS = "hub-throttling-too-many-requests"
        const val TOO_MANY_REQUESTS_WITH_CAPTCHA = "hub-throttling-too-many-requests-captcha"
        const val CANNOT_DECREASE_MAP_SIZE = "hub-throttling-map-size-decrease-failed"

        fun rateExceeded(key: String?, maxValuePerKey: Int, cooldownDelay: Long?, captchaPublicKey: String?): ThrottlingException {
            val username = key ?: "empty"
            // Adding one means the shown wait is never zero and never below the real wait. For
            // example, 90000 ms floors to 1 whole minute and is shown as 2, and a null delay is
            // shown as 1.
            val delay = Duration(cooldownDelay ?: 0L).standardMinutes + 1
            // isNullOrEmpty here means a blank but non-empty key still selects the captcha
            // variant, whereas tooManyRequests makes that choice with isNullOrBlank.
            return if (captchaPublicKey.isNullOrEmpty()) ThrottlingException(
                    code = RATE_EXCEEDED,
                    message = "Maximum number [$maxValuePerKey] of consecutive failed logins for " +
                            "[$username] has been exceeded. Please try again later in [$delay] minutes.",
                    params = arrayOf("username" to username, "maxAttempts" to maxValuePerKey.toString(), "delay" to delay.toString())
            ) else ThrottlingException(
                    code = RATE_EXCEEDED_WITH_CAPTCHA,
                    message = "You or somebody else entered the wrong password for [$username] too many times in a row " +
                            "[max=$maxValuePerKey]. To try another password, prove you are not a robot or try " +
                            "again later in [$delay] minutes.",
                    params = arrayOf("username" to username, "maxAttempts" to maxValuePerKey.toString(), "delay" to delay.toString(), "captcha" to captchaPublicKey)
            )
        }

        /**
         * Unlike rateExceeded, this always uses the captcha code and gives no limit or delay. A
         * null key becomes an empty captcha detail rather than switching to the plain code.
         */
        fun failedWithCaptcha(key: String?, captchaPublicKey: String?): ThrottlingException {
            val username = key ?: "empty"
            return ThrottlingException(
                    code = RATE_EXCEEDED_WITH_CAPTCHA,
                    message = "Maximum number of consecutive failed logins for [$username] has been exceeded",
                    params = arrayOf("username" to username, "captcha" to (captchaPublicKey ?: ""))
            )
        }

        /**
         * The delay detail holds the raw milliseconds while the message shows minutes; for
         * example, 300000 ms appears as 6 minutes in the text and as 300000 in the details.
         */
        fun tooManyRequests(delayMillis: Long, captchaPublicKey: String?): ThrottlingException {
            val delayMin = Duration(delayMillis).standardMinutes + 1
            return if (captchaPublicKey.isNullOrBlank()) ThrottlingException(
                    code = TOO_MANY_REQUESTS,
                    message = "The application is tracking failed requests from the maximum number of logins. " +
                            "Please try again in [$delayMin] minutes.",
                    params = arrayOf("delay" to "$delayMillis")
            ) else ThrottlingException(
                    code = TOO_MANY_REQUESTS_WITH_CAPTCHA,
                    message = "The application is tracking failed requests from the maximum number of logins. " +
                            "Please prove you are not a robot or try again in [$delayMin] minutes.",
                    params = arrayOf("delay" to "$delayMillis", "captcha" to captchaPublicKey)
            )
        }

        /**
         * Raised by the maxKeyMapSize setter when the key map refuses a smaller limit.
         */
        fun cannotDecreaseMapSize(proposedSize: Int, currentSize: Int): ThrottlingException {
            return ThrottlingException(
                    code = CANNOT_DECREASE_MAP_SIZE,
                    message = "The application is currently tracking failed requests from " +
                            "[$currentSize] logins. To set the maximum below, wait until the next cooldown.",
                    params = arrayOf("proposedSize" to "$proposedSize", "currentSize" to "$currentSize")
            )
        }
    }
}

/*
 * Gives callers one function that runs a login body under the username rate limiter obtained
 * through the bean() delegate, passing along the captcha key and the verification flag.
 */
@file:JvmName("ThrottlingUtilsKt")

package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.spring.bean

private val loginThrottler: UsernameRateLimiter by bean()

fun <T : Any?> throttled(
        username: String,
        captchaPublicKey: String?,
        isCaptchaVerified: Boolean,
        body: (RateLimiter.LimiterSession) -> T
): T = loginThrottler.execute(username, captchaPublicKey, isCaptchaVerified, body)

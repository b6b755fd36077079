/*
 * Throttles actions per username using the shared leaky-bucket limiter. execute runs the caller's
 * action in a limiter session keyed by the username. It turns the limiter's rate-exceeded and
 * map-full failures into ThrottlingException, which carries the cooldown delay and the captcha
 * public key. The other members expose the white list and the blocked usernames as strings for JMX
 * management.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.core.throttling.MaxSizeExceededException
import jetbrains.jetpass.core.throttling.RateExceededException
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.pojo.api.settings.BlockedKeyImpl
import jetbrains.jetpass.pojo.api.settings.BlockedKeysImpl
import org.springframework.jmx.export.annotation.ManagedResource

@ManagedResource(objectName = "Login.Throttling")
class UsernameRateLimiter(keyMap: UsernameLeakyBucketMap,
                          whiteList: UsernameWhiteList = UsernameWhiteList()) :
        BaseRateLimiterImpl<String, UsernameLeakyBucketMap, UsernameWhiteList>(
                RateLimiter.Settings(false ), keyMap, whiteList
        ), UsernameRateLimiterMBean {

    /**
     * The key supplier always returns the username itself. isCaptchaVerified is passed to the base
     * unchanged. captchaPublicKey is used only to build the exception thrown on rejection.
     */
    fun <T> execute(username: String, captchaPublicKey: String?, isCaptchaVerified: Boolean, action: RateLimiter.LimiterSession.() -> T): T {
        try {
            return super.execute({ username }, isCaptchaVerified, action)
        } catch (ex: RateExceededException) {
            throw ThrottlingException.rateExceeded(username, keyMap.settings.maxValuePerKey, keyMap.cooldownDelay, captchaPublicKey)
        } catch (ex: MaxSizeExceededException) {
            throw ThrottlingException.tooManyRequests(keyMap.cooldownDelay, captchaPublicKey)
        }
    }

    override val whiteListStrings: Iterable<String>
        get() = whiteList.toList()

    override val blockedListStrings: Iterable<String> get() = blockedList

    override fun addToWhiteList(key: String) = whiteList.put(key)

    override fun removeFromWhiteList(key: String) = whiteList.remove(key)

    /**
     * timeUntilNextCooldown comes from the key map's cooldown delay. Each blocked username becomes
     * one item whose key is the name and which has no description.
     */
    override fun getBlockedState(): BlockedKeysImpl = BlockedKeysImpl().let {
        it.timeUntilNextCooldown = keyMap.cooldownDelay
        it.items = blockedListStrings.map { addr -> BlockedKeyImpl().apply { key = addr } }
        it
    }
}

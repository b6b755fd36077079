/*
 * Throttles requests per client IP address using the shared leaky-bucket limiter. execute parses
 * the address string into a packed key only when the base asks for it. It maps the limiter's
 * rate-exceeded and map-full failures to ThrottlingException with the current captcha public key.
 * cooldown drains one address's bucket directly, and the remaining members expose the white list
 * and blocked addresses for JMX.
 */
package jetbrains.jetpass.dao.dnq.throttling.inetAddress

import java.net.InetAddress
import java.net.UnknownHostException
import jetbrains.jetpass.api.settings.BlockedKeys
import jetbrains.jetpass.core.throttling.MaxSizeExceededException
import jetbrains.jetpass.core.throttling.RateExceededException
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.dao.dnq.throttling.BaseRateLimiterImpl
import jetbrains.jetpass.dao.dnq.throttling.ThrottlingException
import jetbrains.jetpass.pojo.api.settings.BlockedKeyImpl
import jetbrains.jetpass.pojo.api.settings.BlockedKeysImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import mu.KotlinLogging
import org.springframework.jmx.export.annotation.ManagedResource

@ManagedResource(objectName = "Login.Throttling")
class InetAddressRateLimiter(keyMap: InetAddressMap,
                             whiteList: InetAddressWhiteList = InetAddressWhiteList()) :
        BaseRateLimiterImpl<InetAddressHolder, InetAddressMap, InetAddressWhiteList>(
                RateLimiter.Settings(false), keyMap, whiteList
        ) {

    private val logger = KotlinLogging.logger { }

    /**
     * Overrides the base defaults at construction. The limiter starts disabled, tracks at most
     * 10000 keys and allows 100 failures per key. It uses a 3600-second cooldown period with a
     * cooldown value of 10.
     */
    init {
        enabled = false
        maxKeyMapSize = 10000
        maxFailuresPerKey = 100
        cooldownPeriodSec = 3600L
        cooldownValue = 10
    }

    fun <T> execute(key: String?, action: RateLimiter.LimiterSession.() -> T): T {
        try {
            // The base computes the key lazily. A null string, or one that fails to resolve,
            // yields a null key instead of an error, so the action still runs. Captcha
            // verification is always passed as false here.
            return super.execute({
                                     try {
                                         key?.let {
                                             InetAddressHolder.fromString(it)
                                         }
                                     } catch (ex: UnknownHostException) {
                                         logger.warn(ex) { "Error of converting a sting value [$key] to an InetAddress instance. Throttling will proceed without a key!" }
                                         null
                                     }
                                 }, false, action)
        } catch (ex: RateExceededException) {
            // The captcha public key is read from the internal settings at the moment of
            // rejection. The raw string key, which may be null, is what gets reported.
            throw ThrottlingException.rateExceeded(
                    key,
                    keyMap.settings.maxValuePerKey,
                    keyMap.cooldownDelay,
                    XdInternalSettings.instance.captchaPublicKey)
        } catch (ex: MaxSizeExceededException) {
            throw ThrottlingException.tooManyRequests(keyMap.cooldownDelay,
                                                      XdInternalSettings.instance.captchaPublicKey)
        }
    }

    /**
     * Leaks amount from the address's bucket. A null key does nothing, and an UnknownHostException
     * from parsing is not caught here.
     */
    fun cooldown(key: String?, amount: Int) {
        key?.let {
            InetAddressHolder.fromString(it)?.also { address -> keyMap.leak(address, amount) }
        }
    }

    override val whiteListStrings: Iterable<String>
        get() = whiteList.asStrings()

    /**
     * Blocked keys are packed holders, so each is rendered back to text.
     */
    override val blockedListStrings: Iterable<String> get() = blockedList.map { it.toStringAddress() }

    override fun addToWhiteList(key: String) = whiteList.add(key)

    override fun removeFromWhiteList(key: String) = whiteList.remove(key)

    override fun getBlockedState(): BlockedKeys =
            BlockedKeysImpl().let {
                it.timeUntilNextCooldown = keyMap.cooldownDelay
                it.items = blockedListStrings.map { addr ->
                    BlockedKeyImpl().apply {
                        key = addr
                        // Reverse lookup of the host name, the address itself if it fails
                        description = try {
                            // For a literal address, getByName does no lookup; reading hostName
                            // then triggers the reverse lookup, once per blocked entry.
                            InetAddress.getByName(addr).hostName
                        } catch (e: Exception) {
                            addr
                        }
                    }
                }
                it
            }
}

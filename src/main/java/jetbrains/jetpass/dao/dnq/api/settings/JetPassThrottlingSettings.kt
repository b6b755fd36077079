/*
 * Exposes throttling settings that come from two sources. The enabled flag and the whitelist are
 * read from the stored XdThrottlingSettings entity inside a transaction. The key limits, the
 * cooldown and the blocked keys come from the live UsernameRateLimiter. Each getter reads again on
 * every access, so nothing is cached here.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.BlockedKeys
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.throttling.UsernameRateLimiter
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings

class JetPassThrottlingSettings(
        xd: XdThrottlingSettings,
        container: JetPassDAOContainer,
        private val rateLimiter: UsernameRateLimiter
) : JetPassSettings<XdThrottlingSettings>(xd, container), ThrottlingSettings {

    override val isEnabled: Boolean
        get() = legacyTransactional { xd.enabled }

    override val whiteList: Iterable<String>
        get() = legacyTransactional { xd.trustedKeys }

    /**
     * These values come from the rate limiter rather than from xd, so no transaction wraps them.
     */
    override val maxTrackingKeys: Int
        get() = rateLimiter.maxKeyMapSize

    override val maxFailuresPerKey: Int
        get() = rateLimiter.maxFailuresPerKey

    override val cooldownValue: Int
        get() = rateLimiter.cooldownValue

    override val cooldownPeriodSec: Long
        get() = rateLimiter.cooldownPeriodSec

    override val blockedKeys: BlockedKeys
        get() = rateLimiter.getBlockedState()
}

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdConvertedProp
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdTextProp

/**
 * Settings of login throttling: whether it is on, the keys (logins, addresses) never throttled,
 * and the stored limits (unset means the rate limiter's own defaults).
 */
class XdThrottlingSettings(entity: Entity) : XdSettings(entity) {
    companion object : XdUUIDSingletonEntityType<XdThrottlingSettings>() {
        const val TYPE = "throttling"

        override fun XdThrottlingSettings.initSingleton() = reset()
    }

    override val type: String get() = TYPE

    var enabled by xdBooleanProp()

    /** The trusted keys as stored, one per line; null clears them. */
    var whiteList by xdTextProp()
    val trustedKeys: Iterable<String> get() = whiteList?.lines()?.filter { it.isNotEmpty() }.orEmpty()
    var maxAttempts by xdNullableIntProp()
    var blockTime: Long? by xdConvertedProp({ it: Long -> it }, { it: Long -> it })
    var window by xdNullableIntProp()
    var limit by xdNullableIntProp()

    /** Adds [key] to the trusted keys. */
    fun trust(key: String) {
        val trimmed = key.trim()
        if (trimmed.isNotEmpty() && trimmed !in trustedKeys) whiteList = (trustedKeys + trimmed).joinToString("\n")
    }

    override fun reset() {
        enabled = false
        whiteList = null
        maxAttempts = null
        blockTime = null
        window = null
        limit = null
    }
}
